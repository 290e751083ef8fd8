// Stand-in for Tracking, the usage tracking of HockeySDK (net.hockeyapp.android), which no registry
// serves. There is no HockeyApp service to report to, so nothing is tracked.
package net.hockeyapp.android;

import android.app.Activity;

public class Tracking {

    /**
     * The activity came to the front.
     */
    public static void startUsage(Activity activity) {
    }

    /**
     * The activity left the front.
     */
    public static void stopUsage(Activity activity) {
    }
}
