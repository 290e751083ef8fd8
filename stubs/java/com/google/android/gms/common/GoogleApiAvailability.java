// Stand-in for the Google Play services availability check, which no registry serves. It stands in
// for the device's services, which are there: the app's location code runs on Android's location
// manager.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability ourInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return ourInstance;
    }

    /**
     * @return {@link ConnectionResult#SUCCESS} if Play services can be used, else an error code;
     * here always {@link ConnectionResult#SUCCESS}.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
