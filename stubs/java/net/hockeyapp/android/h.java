// Stand-in for the usage tracking of HockeySDK (net.hockeyapp.android, renamed by the decompiler),
// which no registry serves. There is no HockeyApp service to report to, so nothing is tracked.
package net.hockeyapp.android;

import android.app.Activity;

public class h {

    /**
     * The activity came to the front.
     */
    public static void a(Activity activity) {
    }

    /**
     * The activity left the front.
     */
    public static void b(Activity activity) {
    }
}
