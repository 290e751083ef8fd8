// Stand-in for the entry class of the in-app unlock SDK (code redeem, restore, offers; names renamed
// by the decompiler), which no registry serves. It answers as a service that grants nothing: a
// redeem fails, a restore finds no privileges, and no offer ever arrives.
package com.b.a;

import android.app.Activity;
import android.content.Intent;

public class b_2 {

    /**
     * Session start. There is no unlock service to talk to, so nothing starts.
     */
    public static void a(Activity activity) {
    }

    /**
     * Session stop.
     */
    public static void b(Activity activity) {
    }

    /**
     * Session end.
     */
    public static void c(Activity activity) {
    }

    /**
     * A new intent may carry a redeem URL; no code from it is ever reported.
     */
    public static void a(Activity activity, Intent intent) {
    }

    /**
     * The unlock part of the SDK.
     */
    public static class a_2 {

        private static f ourUrlListener;
        private static e ourOfferListener;

        /**
         * Keeps the listener for codes found in URLs. It is never called: no code is ever found.
         */
        public static void a(f listener) {
            ourUrlListener = listener;
        }

        /**
         * Keeps the listener for automatic offers. It is never called: no offer is ever made.
         */
        public static void a(e listener) {
            ourOfferListener = listener;
        }

        /**
         * No code is known, so every code fails at once.
         */
        public static void a(String code, c_2 listener) {
            listener.a(code, j.X, null);
        }

        /**
         * Nothing was ever bought, so a restore fails at once.
         */
        public static void a(d_2 listener) {
            listener.a(j.X);
        }
    }
}
