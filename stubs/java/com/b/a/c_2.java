// Stand-in for the redeem-code listener of the in-app unlock SDK (renamed), which no registry serves.
package com.b.a;

public interface c_2 {

    /**
     * The code was accepted and gives this offer.
     */
    void a(String code, m offer);

    /**
     * The code was refused for this reason.
     */
    void a(String code, j reason, g info);
}
