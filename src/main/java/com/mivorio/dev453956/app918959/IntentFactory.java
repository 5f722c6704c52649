package com.mivorio.dev453956.app918959;

import android.net.Uri;

public class IntentFactory {

    /** The link as the intent needs it; the code carries no meaning here. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** A link to open outside the app, its scheme in lower case since intent filters match it case-sensitively. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
