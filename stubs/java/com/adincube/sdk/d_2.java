// Stand-in for the banner view of the AdinCube ad SDK (renamed), which no registry serves. The
// banner never loads, so the view stays empty.
package com.adincube.sdk;

import android.content.Context;
import android.view.View;

public class d_2 extends View {

    d_2(Context context) {
        super(context);
    }

    /**
     * Destroys the banner; there is nothing to free.
     */
    public void b() {
    }
}
