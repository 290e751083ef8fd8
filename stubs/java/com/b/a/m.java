// Stand-in for an offer of the in-app unlock SDK (renamed), which no registry serves.
package com.b.a;

import java.util.List;
import java.util.Map;

public interface m {

    /**
     * Extra values of the offer, for example "reward_message".
     */
    Map<String, ?> b();

    /**
     * The features the offer gives.
     */
    List<k> c();
}
