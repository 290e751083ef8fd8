// Stand-in for the restore listener of the in-app unlock SDK (renamed), which no registry serves.
package com.b.a;

import java.util.List;

public interface d_2 {

    /**
     * The features owned so far.
     */
    void a(List<k> features);

    /**
     * The restore failed for this reason.
     */
    void a(j reason);
}
