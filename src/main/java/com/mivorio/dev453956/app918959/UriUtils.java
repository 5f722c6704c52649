package com.mivorio.dev453956.app918959;

import android.net.Uri;

public class UriUtils {

    private static final int MAX_DISPLAY_LENGTH = 40;

    /** A mivorio:// link names a screen of this app. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Links the WebView loads itself: bundled files, about: pages and scripts. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme);
    }

    /** The tel: link reduced to its number, as the dialer takes it. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** The link as a user reads it (escapes decoded). */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long address for a toast, ending it with "...". */
    public static String shortenForDisplay(String url) {
        if (url.length() <= MAX_DISPLAY_LENGTH) {
            return url;
        }
        return url.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }
}
