// Stand-in for an ad request of Google Mobile Ads, which no registry serves. No ad server ever
// receives it.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /**
         * The location for targeting; no request is sent, so it is not kept.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
