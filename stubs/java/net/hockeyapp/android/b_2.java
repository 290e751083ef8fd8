// Stand-in for the feedback screen of HockeySDK (renamed), which no registry serves. There is no
// HockeyApp service to send feedback to, so nothing is shown.
package net.hockeyapp.android;

import android.app.Activity;

public class b_2 {

    public static void a(Activity activity, String appId) {
    }
}
