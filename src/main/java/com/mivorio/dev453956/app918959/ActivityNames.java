package com.mivorio.dev453956.app918959;

import android.content.Context;

/**
 * Screen titles: the entry at an index of R.array.activity_000_classes is titled by its
 * "<Class>_activity_title" string.
 */
public class ActivityNames {

    public static String resolveName(Context context, int index) {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        int id = context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName());
        return context.getString(id);
    }
}
