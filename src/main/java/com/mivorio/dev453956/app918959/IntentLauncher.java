package com.mivorio.dev453956.app918959;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

public class IntentLauncher {

    /**
     * Opens mivorio://<Class>[/<page>] as this app's screen Class when Class is listed in
     * R.array.activity_000_classes, passing /<page> as the NAVIGATION_PAGE extra. False otherwise.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String className = uri.getHost();
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        if (className == null || !Arrays.asList(classNames).contains(className)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + className);
        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens the address in the browser; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** The intent for an sms/smsto link: smsto: writes to the number, sms: views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }
}
