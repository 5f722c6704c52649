package com.mivorio.dev453956.app918959;

import android.net.Uri;

public class IntentFactory {

    /** The link as the intent needs it; the code carries no meaning here. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * A link to open outside the app: one without a scheme is taken as an http address, and the
     * scheme is put in lower case since intent filters match it case-sensitively.
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
