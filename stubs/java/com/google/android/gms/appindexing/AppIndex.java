// Stand-in for Google App Indexing (com.google.android.gms.appindexing), which no registry serves.
// There is no Play services process to report viewed content to, so start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    /**
     * The API handed to {@link GoogleApiClient.Builder#addApi(Object)}.
     */
    public static final Object API = new Object();

    private AppIndex() {
    }

    public static final class AppIndexApi {

        private AppIndexApi() {
        }

        /**
         * The user started viewing the action's content.
         */
        public static void start(GoogleApiClient client, Action action) {
        }

        /**
         * The user stopped viewing the action's content.
         */
        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
