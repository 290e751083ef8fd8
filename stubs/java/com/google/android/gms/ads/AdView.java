// Stand-in for the banner view of Google Mobile Ads (com.google.android.gms.ads), which no registry
// serves. No ad network is reached: a request is never filled, the view stays empty and the
// listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdView extends ViewGroup {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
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

    public void destroy() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // No ad content to place.
    }
}
