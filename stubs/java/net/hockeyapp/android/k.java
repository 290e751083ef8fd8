// Stand-in for the update check of HockeySDK (renamed), which no registry serves. There is no
// HockeyApp service to ask, so no update is ever offered.
package net.hockeyapp.android;

import android.app.Activity;

public class k {

    public static void a(Activity activity, String appId) {
    }
}
