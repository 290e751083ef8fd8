// Stand-in for the connection result of Google Play services (com.google.android.gms.common), which
// no registry serves.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int myErrorCode;

    public ConnectionResult(int errorCode) {
        myErrorCode = errorCode;
    }

    /**
     * Whether the user can fix the failure in a screen of Play services. Without Play services
     * there is no such screen.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Opens the resolution screen; there is none, so nothing opens.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return myErrorCode;
    }
}
