// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4, not on Maven Central):
// only the members the app calls. There is no analytics backend here, so hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
    private String myScreenName;

    public Tracker()
    {
    }

    public void setScreenName(String screenName)
    {
        myScreenName = screenName;
    }

    /**
     * Drops the hit.
     */
    public void send(Map<String, String> params)
    {
    }
}
