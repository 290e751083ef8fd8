// Stand-in for the entry class of the AdinCube ad SDK (names renamed by the decompiler), which no
// registry serves. No ad network is reached: a banner stays empty and an interstitial is never
// ready; no listener is ever called.
package com.adincube.sdk;

import android.app.Activity;
import android.content.Context;

public class a_2 {

    /**
     * Banners.
     */
    public static class a_3 {

        /**
         * Banner formats.
         */
        public enum a_4 {
            BANNER_AUTO,
            BANNER_320x50
        }

        /**
         * Creates an empty banner view.
         */
        public static d_2 a(Context context, a_4 format) {
            return new d_2(context);
        }

        /**
         * Loads the banner. Nothing is loaded, so it stays empty.
         */
        public static void a(d_2 banner) {
        }

        /**
         * Sets the banner listener (null clears it). It would never be called, so it is not kept.
         */
        public static void a(d_2 banner, com.adincube.sdk.b_2 listener) {
        }
    }

    /**
     * Interstitials.
     */
    public static class b_2 {

        /**
         * Starts fetching an interstitial. Nothing is fetched.
         */
        public static void a(Activity activity) {
        }

        /**
         * Sets the interstitial listener (null clears it). It would never be called, so it is not
         * kept.
         */
        public static void a(com.adincube.sdk.c_2 listener) {
        }

        /**
         * Whether an interstitial is ready to show: never.
         */
        public static boolean c(Activity activity) {
            return false;
        }

        /**
         * Shows the interstitial. None is ready, so nothing is shown.
         */
        public static void b(Activity activity) {
        }
    }

    /**
     * Targeting.
     */
    public static class c_2 {

        /**
         * The user's location for targeting; no request is made, so it is not kept.
         */
        public static void a(double latitude, double longitude) {
        }
    }
}
