package com.ixbevo.universalreader.util;

import android.util.Log;

/**
 * Stand-in for the analytics service: events are only logged.
 */
public class GAUtils {

    public static void sendEvent(String category, String action, String label) {
        Log.i("GAUtils", category + " / " + action + " / " + label);
    }
}
