// Stand-in for UpdateManager, the update check of HockeySDK, which no registry serves. There is no
// HockeyApp service to ask, so no update is ever offered.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

    public static void register(Activity activity, String appId) {
    }
}
