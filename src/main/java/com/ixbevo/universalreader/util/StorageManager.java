/*
 * Decides whether to warn the user about storage use, and shows the warning dialog. checkStorage
 * reads the user's alert choice from the "storage" preference file; setAlert writes that choice
 * and getAlert reads it. checkStorage then converts the PDFUtil.getSizeInBytes() value to GiB and
 * matches it against the used-level ranges in Config.storageAlertLevel. It returns a JSON object
 * with display, prompt, status and message, and a caller can pass status and message on to
 * promptMessage. The static listener, set through any instance, gets the indicator refresh from
 * setAlert and the OK-button request to open the download page.
 */
package com.ixbevo.universalreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {
    /**
     * Static, so one listener is shared by every instance and by all the static methods. The
     * constructor resets it to null and setStorageManagerListener replaces it, so it must be set
     * before setAlert or an OK click uses it.
     */
    private static StorageManagerListener listener = null;

    public static final String UPDATE_STORAGE_INDICATOR = "update_storage_indicator";

    private static final String STORAGE = "storage";

    /**
     * Key of the shared preference "storage_alert"
     */
    private static final String PREFS_STORAGE_ALERT = "storage_alert";

    /**
     * Key of the last storage message time
     */
    private static final String PREFS_STORAGE_MESSAGE_LastTime = "storage_message_lasttime";

    /**
     * Holds the OK button of the most recently built dialog; each promptMessage call overwrites
     * it.
     */
    private static TextView storage_ok;

    public StorageManager() {
        listener = null;
    }

    /**
     * Set the listener to storage manager
     * @param listener
     */
    public void setStorageManagerListener(StorageManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Set the alert at shared preference "storage_alert"
     * @param context
     * @param alert
     */
    public static void setAlert(Context context, Boolean alert) {
        SharedPreferences preference = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the new value is stored before the listener refreshes
        // the indicator.
        preference.edit().putBoolean(PREFS_STORAGE_ALERT, alert).commit();

        // The listener is always told fromMyDownload is false from here.
        listener.onUpdateStorageIndicator(false);
    }

    /**
     * Get the alert from the shared preference "storage_alert"
     * @param context
     * @return
     */
    public static boolean getAlert(Context context) {
        // When the key was never written the default is true, so alerts stay on until
        // setAlert(false) is called.
        SharedPreferences preference = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        boolean alert = preference.getBoolean(PREFS_STORAGE_ALERT, true); // true means always display alert
        return alert;
    }

    /**
     * Save the last alert time, also save to shared preference
     * @param context
     */
    public static void saveLastAlertTime(Context context) {
        // Save the current time to shared preference key "storage_message_lasttime"
        long lastShowTime = System.currentTimeMillis();
        SharedPreferences preference = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // Milliseconds since the epoch, in the same file as the alert flag.
        preference.edit().putLong(PREFS_STORAGE_MESSAGE_LastTime, lastShowTime).commit();
    }

    /**
     * Get last alert time
     * @param context
     * @return
     */
    public static long getLastAlertTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // Returns 0 when no alert time has ever been saved.
        long lastShowTime = preference.getLong(PREFS_STORAGE_MESSAGE_LastTime, 0);
        return lastShowTime;
    }

    /**
     * Check the storage and check if it display the storage message
     * @param context
     */
    public static JSONObject checkStorage(Context context) {
        // These are the values returned when alerts are off or no range matches: display false,
        // prompt false, status S0 and message null.
        Boolean display = false;
        Boolean prompt = false;
        String status = "S0";
        String message = null;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        Math.floor(blockSize * availableBlocks / 1.0737418E09F * 100.0F);

        boolean alertOption = StorageManager.getAlert(context);
        // With alerts off, display stays false and no level is evaluated.
        if(alertOption) {
            display = true;

            // Bytes to GiB, e.g. 3221225472 / 1024 / 1024 / 1024 = 3.0.
            Float size = PDFUtil.getSizeInBytes() / 1024f / 1024f / 1024f;

            try {
                JSONObject used_level = Config.storageAlertLevel.getJSONObject("used");
                JSONObject available_level = Config.storageAlertLevel.getJSONObject("available");

                // Each range is a "low-high" string split on the hyphen. All six entries, the
                // available levels included, are read before any comparison, so if any entry is
                // missing the JSONException skips the whole classification and status stays S0.
                String[] s1b = used_level.getJSONObject("S1b").getString("range").split("-");
                String[] s2b = used_level.getJSONObject("S2b").getString("range").split("-");
                String[] s3b = used_level.getJSONObject("S3b").getString("range").split("-");
                String[] s1a = available_level.getJSONObject("S1a").getString("range").split("-");
                String[] s2a = available_level.getJSONObject("S2a").getString("range").split("-");
                String[] s3a = available_level.getJSONObject("S3a").getString("range").split("-");

                // Ranges are half-open [low, high) and are tested from the most severe level down,
                // so the first match wins. With S3b "5-10" and S2b "3-5", a size of 5.0 is S3b and
                // 4.2 is S2b. A size outside every range leaves S0 and prompt false.
                if (size >= Double.parseDouble(s3b[0]) && size < Double.parseDouble(s3b[1])) {
                    status = "S3b";
                    message = used_level.getJSONObject("S3b").getString("message");
                    prompt = true;
                } else if (size >= Double.parseDouble(s2b[0]) && size < Double.parseDouble(s2b[1])) {
                    status = "S2b";
                    message = used_level.getJSONObject("S2b").getString("message");
                    prompt = true;
                } else if (size >= Double.parseDouble(s1b[0]) && size < Double.parseDouble(s1b[1])) {
                    status = "S1b";
                    message = used_level.getJSONObject("S1b").getString("message");
                    // S1b prompts only when its configured message is non-empty; S2b and S3b
                    // always prompt.
                    if (message.equals("")) {
                        prompt = false;
                    } else {
                        prompt = true;
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            // A zero size never prompts, even when a range starting at 0 matched; the status and
            // message stay as classified.
            if(size == 0) {
                prompt = false;
            }
        }

        JSONObject storage = new JSONObject();

        try {
            storage.put("display", display);
            storage.put("prompt", prompt);
            storage.put("status", status);
            // When message is null, put drops the key, so readers of the result must expect
            // message to be absent.
            storage.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return storage;
    }


    /**
     * Prompt message to the user
     * @param context
     * @param message
     * @param status
     * @param ignoreS1b
     */
    public static void promptMessage(Context context, String message, String status, Boolean ignoreS1b) {

        // With ignoreS1b set, the mildest used level shows nothing; every other status builds and
        // shows the dialog.
        if(ignoreS1b && status.equals("S1b")) {
            return; // Ignore S1b
        }

        // Create the message from the storage_alert_message.xml resource file
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the builder's setView attaches it to the dialog.
        View layout = inflater.inflate(R.layout.storage_alert_message, null);

        builder.setView(layout);

        final AlertDialog alertDialog = builder.create();

        storage_ok = layout.findViewById(R.id.btnStorageOK);
        TextView storage_cancel = layout.findViewById(R.id.btnStorageCancel);
        final ImageView storage_indicator = layout.findViewById(R.id.storage_indicator);
        TextView storageMessage = layout.findViewById(R.id.storageMessage);

        storageMessage.setText(message);

        // Only the used-level statuses change the icon and the OK label. The available-level cases
        // and any other status, S0 included, keep the layout's defaults.
        switch(status) {
            case "S1a" :
                break;
            case "S2a" :
                break;
            case "S3a" :
                break;
            case "S1b" :
                storage_indicator.setImageResource(R.drawable.icon_storage_alert_s1b);
                storage_ok.setText("現在清理");
                break;
            case "S2b" :
                storage_indicator.setImageResource(R.drawable.icon_storage_alert_s2b);
                storage_ok.setText("現在清理");
                break;
            case "S3b" :
                storage_indicator.setImageResource(R.drawable.icon_storage_alert_s3b);
                storage_ok.setText("立即清理");
                break;
        }

        // OK closes the dialog and then asks the listener to switch to the download page; Cancel
        // below only closes it.
        storage_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onChangeMyDownloadPage();
            }
        });

        storage_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Not cancelable, so the back key and outside taps are ignored and only the two buttons
        // close it.
        alertDialog.setCancelable(false);
        alertDialog.show();

        // The context must be an Activity, because it is cast to read the screen metrics.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // The current window attributes are copied so that only the width changes.
        p.copyFrom(alertDialog.getWindow().getAttributes());
        // Dialog width becomes the screen's pixel width, e.g. 1080 on a 1080-pixel-wide display;
        // the height keeps its copied value.
        p.width = (int)(w * 1f); // full screen width
        alertDialog.getWindow().setAttributes(p);
    }

    public static void getLastMessageTime(Context context) {
    }


    /**
     * Host callbacks: onChangeMyDownloadPage runs on an OK click, and
     * onUpdateStorageIndicator(false) runs after setAlert.
     */
    public interface StorageManagerListener {
        void onChangeMyDownloadPage();
        void onUpdateStorageIndicator(Boolean fromMyDownload);
    }

}
