/*
 * Keeps a static list that activities add themselves to and remove themselves from, shared by the
 * whole process.
 */
package com.ixbevo.universalreader.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static register of the open activities that add themselves.
 */
public class ActivityManager {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        // List.remove drops only the first matching entry, so an activity added twice is still
        // listed once after one remove.
        activities.remove(activity);
    }
}
