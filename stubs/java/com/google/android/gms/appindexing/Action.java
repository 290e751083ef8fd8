// Stand-in for an App Indexing action (what the user views, with its web and app addresses), which
// no registry serves. No index ever receives it, so its values are not kept.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private Action() {
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
