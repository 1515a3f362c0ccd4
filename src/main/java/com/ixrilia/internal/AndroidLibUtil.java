package com.ixrilia.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Android services of the library. The host activity calls init before the library reads
 * preferences.
 */
public final class AndroidLibUtil {

    /**
     * Name of the library's shared preferences.
     */
    public static final String PREFERENCES = "com.ixrilia.zc";

    private static Context context;

    private AndroidLibUtil() {
    }

    /**
     * @param context any context of the application.
     */
    public static void init(Context context) {
        AndroidLibUtil.context = context.getApplicationContext();
    }

    /**
     * @param key the preference key.
     * @return the int preference, or 0 when it is absent or init was not called.
     */
    public static int getIntSharedPreference(String key) {
        if (context == null) {
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }
}
