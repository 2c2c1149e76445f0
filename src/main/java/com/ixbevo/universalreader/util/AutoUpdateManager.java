/*
 * A lazily created singleton that reads and writes one boolean, "auto_update", in the shared
 * "preferences" file. It holds no state of its own, so every call goes to SharedPreferences
 * through the context it is given.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;

/**
 * Keeps whether issues are checked for updates by themselves, in the "preferences" file.
 */
public class AutoUpdateManager {

    private static final String PREFS_NAME = "preferences";
    private static final String PREF_AUTO_UPDATE = "auto_update";

    private static AutoUpdateManager instance;

    /**
     * synchronized so that two threads calling on first use cannot each create an instance.
     */
    public static synchronized AutoUpdateManager getInstance() {
        if (instance == null)
            instance = new AutoUpdateManager();
        return instance;
    }

    public boolean isAutoUpdate(Context context) {
        // Returns false when the key has never been written.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_AUTO_UPDATE, false);
    }

    public void setAutoUpdate(Context context, boolean autoUpdate) {
        // commit writes synchronously, and its boolean result is ignored.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_AUTO_UPDATE, autoUpdate).commit();
    }
}
