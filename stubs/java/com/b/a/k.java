// Stand-in for an offered feature of the in-app unlock SDK (renamed), which no registry serves.
package com.b.a;

public interface k {

    /**
     * The feature value.
     */
    Object a();

    /**
     * The feature reference, for example "UNLIMITED".
     */
    String b();
}
