// Stand-in for App Indexing's android-app URI, which no registry serves. Its form is
// android-app://<package>/<scheme>/<host>/<path>.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri myUri;

    private AndroidAppUri(Uri uri) {
        myUri = uri;
    }

    /**
     * @throws IllegalArgumentException if the URI is not an android-app URI with a package.
     */
    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return myUri.getHost();
    }
}
