// Stand-in for the automatic-offer listener of the in-app unlock SDK (renamed), which no registry
// serves.
package com.b.a;

public interface e {

    /**
     * An offer was given without a code.
     */
    void a(m offer);
}
