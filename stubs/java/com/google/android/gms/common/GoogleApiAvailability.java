// Stand-in for the Google Play services availability check, which no registry serves. Play services
// are never present here.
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
     * here always {@link ConnectionResult#SERVICE_MISSING}.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
