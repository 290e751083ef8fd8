// Stand-in for the interstitial listener of the AdinCube ad SDK (renamed), which no registry serves.
package com.adincube.sdk;

public interface c_2 {

    /**
     * An interstitial was cached.
     */
    void a();

    /**
     * An error happened.
     */
    void a(String error);

    /**
     * The interstitial was shown.
     */
    void b();

    /**
     * The interstitial was clicked.
     */
    void c();

    /**
     * The interstitial was hidden.
     */
    void d();
}
