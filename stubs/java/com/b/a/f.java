// Stand-in for the URL-code listener of the in-app unlock SDK (renamed), which no registry serves.
package com.b.a;

public interface f {

    /**
     * A code was found in an opened URL.
     */
    void a(String code);

    /**
     * The code from the URL was accepted and gives this offer.
     */
    void a(String code, m offer);

    /**
     * The code from the URL was refused for this reason.
     */
    void a(String code, j reason, g info);
}
