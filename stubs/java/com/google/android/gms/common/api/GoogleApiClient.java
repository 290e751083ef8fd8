// Stand-in for the Google Play services API client (com.google.android.gms.common.api), which no
// registry serves. There is no Play services process to bind to, so the client never connects.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        /**
         * Adds an API such as AppIndex.API; none can be reached, so it is not kept.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
