// Stand-in for the interstitial of Google Mobile Ads, which no registry serves. No ad network is
// reached: it is never loaded and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener would never be called, so it is not kept.
     */
    public void setAdListener(AdListener listener) {
    }

    /**
     * The request is never filled.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is loaded, so nothing is shown.
     */
    public void show() {
    }
}
