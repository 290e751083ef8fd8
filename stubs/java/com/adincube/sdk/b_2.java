// Stand-in for the banner listener of the AdinCube ad SDK (renamed), which no registry serves.
package com.adincube.sdk;

public interface b_2 {

    /**
     * The banner loaded.
     */
    void a(d_2 banner);

    /**
     * The banner failed to load.
     */
    void a(d_2 banner, String reason);

    /**
     * The banner was shown.
     */
    void b(d_2 banner);

    /**
     * The banner failed.
     */
    void b(d_2 banner, String reason);

    /**
     * The banner was clicked.
     */
    void c(d_2 banner);
}
