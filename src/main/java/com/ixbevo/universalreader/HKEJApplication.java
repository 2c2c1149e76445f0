/*
 * Keeps a static pointer to the one Application object, so getInstance and getAppContext work only
 * once onCreate has set it. Before that, getAppContext throws a NullPointerException. onCreate
 * runs the shared setup calls in sequence before any activity starts, then builds the
 * text-to-speech helper that other code reaches through the public field. The memory flag and the
 * current activity are plain shared state set from outside. MainActivity reads the flag to decide
 * whether to send a cold start through WelcomeActivity.
 */
package com.ixbevo.universalreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.ixbevo.universalreader.util.MyTextToSpeech;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.ThreadUtil;

import org.xutils.x;

/**
 * The application: sets up the config paths, the download index, the background looper, the
 * network check, xUtils and the push channel, and holds the text-to-speech front end.
 */
public class HKEJApplication extends Application {

    private static HKEJApplication instance;

    public MyTextToSpeech myTextToSpeech;

    /**
     * Stays false in a new process until setMemoryState(true) is called, so a screen can tell
     * whether the launcher already ran in this process.
     */
    private boolean memoryState = false;
    /**
     * Holds a strong reference until clearCurrentActivity or the next setCurrentActivity replaces
     * it. The getter may return null.
     */
    private Activity currentActivity;

    public static HKEJApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls below, so any of them that calls getInstance or getAppContext
        // gets this object.
        instance = this;

        ThreadUtil.init();
        Config.init(this, Config.versionCode);
        PDFStatus.init(this);
        Network.init(this);
        x.Ext.init(this);
        myTextToSpeech = new MyTextToSpeech(this);

        // Notification channels exist only from Android 8.0 (API 26). There, a notification posted
        // to a channel id that was never created is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.pushnotificationheader), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Shows the server's custom alert on the given screen.
     */
    public static void displayCustomAlert(Activity activity, String title, String message, String buttonLabel) {
        // A null button listener means the button only dismisses the dialog. The activity passed
        // in must still be showing for the dialog to attach to its window.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, null)
                .show();
    }

    /**
     * Set by the launcher once it has started the app.
     */
    public void setMemoryState(boolean memoryState) {
        this.memoryState = memoryState;
    }

    public boolean getMemoryState() {
        return memoryState;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void clearCurrentActivity() {
        currentActivity = null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
