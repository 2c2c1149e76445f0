/*
 * Keeps one ongoing notification with previous, play/pause and next buttons for text-to-speech
 * reading, and keeps its look in step with the player. Each button click fires a system broadcast.
 * registerBroadcastEvent's receiver turns that broadcast into a local TTS command broadcast. The
 * local ttsStateChangeReceiver listens for player state updates, which redraw the buttons and
 * title, and for ACTION_DESTROY_NOTIFICATION, which removes the notification. Both receivers are
 * registered by the first createNotification and unregistered by clearNotification.
 * clearNotification also nulls the notification, so the next createNotification builds it again.
 */
package com.ixbevo.universalreader.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.TTS;

public class TTSNotificationPlayControl {

    /**
     * One shared instance. The Context passed on the first getInstance call is the one used for
     * the rest of its life; later callers' contexts are ignored.
     */
    private static TTSNotificationPlayControl instance = null;

    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews remoteViews;

    /**
     * Local copy of whether reading is paused or stopped. It is refreshed from the player in
     * changeBtnState and flipped by each play click.
     */
    private boolean isStop;
    private BroadcastReceiver broadcastReceiver;

    public static final int NOTIFICATION_ID = 10001;

    private HKEJApplication application;

    public final static String ACTION_DESTROY_NOTIFICATION = "com.ixbevo.universalreader.ACTION_DESTROY_NOTIFICATION";

    private static final String ACTION_CLICK_PREV = "com.ixbevo.universalreader.ACTION_CLICK_PREV";
    private static final String ACTION_CLICK_NEXT = "com.ixbevo.universalreader.ACTION_CLICK_NEXT";
    private static final String ACTION_CLICK_PLAY = "com.ixbevo.universalreader.ACTION_CLICK_PLAY";

    public static TTSNotificationPlayControl getInstance(Context context) {

        if (instance == null) {
            synchronized (TTSNotificationPlayControl.class) {
                instance = new TTSNotificationPlayControl(context);
            }
        }

        return instance;
    }

    private Notification notification;

    private TTSNotificationPlayControl(Context context) {
        this.context = context;
        application = HKEJApplication.getInstance();
    }

    /**
     * The button PendingIntents send ordinary broadcasts, so their receiver is registered on the
     * application context. The TTS state and destroy actions come through LocalBroadcastManager
     * and use a separate receiver.
     */
    private void registerBroadcastEvent() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixbevo.universalreader.tts.RECEIVER");
        intentFilter.addAction(ACTION_DESTROY_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(ttsStateChangeReceiver, intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLICK_PREV);
        filter.addAction(ACTION_CLICK_NEXT);
        filter.addAction(ACTION_CLICK_PLAY);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Previous and next clicks are ignored when the player reports no earlier or later
                // table-of-contents entry, matching the greyed-out icons.
                if( ACTION_CLICK_PREV.equals(action) && application.myTextToSpeech.hasPrevToc() ) {
                    notifyPrevSpeech();
                }

                if( ACTION_CLICK_NEXT.equals(action) && application.myTextToSpeech.hasMoreToc() ) {
                    notifyNextSpeech();
                }

                if( ACTION_CLICK_PLAY.equals(action) ) {
                    notifyPlaySpeech();
                }
            }
        };

        context.getApplicationContext().registerReceiver(broadcastReceiver, filter);
    }

    private final static String CH1 = "ch1";

    /**
     * The first call builds and posts the notification and registers the receivers. While the
     * notification exists, later calls only re-post it.
     */
    public void createNotification() {

        if(notification == null) {

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.tts_play_control);

            /**
             * 上篇
             */
            Intent pIntent = new Intent(ACTION_CLICK_PREV);
            // All three PendingIntents use request code 0. They stay separate because their Intent
            // actions differ, and FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent.
            final PendingIntent pPendingIntent = PendingIntent.getBroadcast(context, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.prev, pPendingIntent);

            /**
             * 下篇
             */
            Intent nIntent = new Intent(ACTION_CLICK_NEXT);
            final PendingIntent nPendingIntent = PendingIntent.getBroadcast(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.next, nPendingIntent);

            /**
             * 播放與暫停
             */
            Intent playIntent = new Intent(ACTION_CLICK_PLAY);
            final PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.play, playPendingIntent);

            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context, CH1);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContent(remoteViews)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(false);

            notification = notificationBuilder.build();
            // Assigning the field replaces any flags the builder set with only FLAG_ONGOING_EVENT,
            // which makes the notification ongoing.
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            // On API 26 and above the ch1 channel must exist before notify, or the notification is
            // not shown there.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

                String name = "朗讀";
                NotificationChannel mChannel = new NotificationChannel(CH1, name, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(mChannel);
            }

            notificationManager.notify(NOTIFICATION_ID, notification);

            // Draws the initial button icons and title from the player's current state. Each call
            // re-posts the notification.
            changeBtnState(false);
            changeTitle();

            registerBroadcastEvent();
        } else {
            updateNotification();
        }
    }

    /**
     * Sends one of TTS's action types (play, pause, previous, next) on the TTS action. This class's
     * own sends also reach ttsStateChangeReceiver, which reacts only to
     * ACTION_TTS_PLAY_CONTROL_CHANGE.
     */
    protected void notify(int actionType) {

        Intent intent = new Intent();
        intent.setAction("com.ixbevo.universalreader.tts.RECEIVER");
        intent.putExtra(TTS.ACTION_TYPE, actionType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyPrevSpeech() {

        notify(TTS.ACTION_TYPE_PREV);
    }

    protected void notifyNextSpeech() {

        notify(TTS.ACTION_TYPE_NEXT);
    }

    /**
     * Chooses play or pause from the local isStop rather than asking the player. It then flips the
     * flag, swaps the icon and re-posts the notification so the change shows.
     */
    protected void notifyPlaySpeech() {

        if (isStop) {
            notify(TTS.ACTION_TYPE_PLAY); //開始朗讀
        } else {
            notify(TTS.ACTION_TYPE_PAUSE); //暫停朗讀
        }

        isStop = !isStop;
        changePlayBtnState();
        updateNotification();
    }

    /**
     * Sets the previous and next icons from the player's table-of-contents state and the play icon
     * from isTTSStop. When isFinishSpeech is true it then forces the stopped state and the play
     * icon. Finally it re-posts the notification.
     */
    protected void changeBtnState(boolean isFinishSpeech) {

        if (remoteViews == null) return;

        if ( application.myTextToSpeech.hasPrevToc() ) {

            remoteViews.setImageViewResource(R.id.prev, R.drawable.selector_tts_prev);
        } else {

            remoteViews.setImageViewResource(R.id.prev, R.drawable.tts_prev_off);
        }

        if ( application.myTextToSpeech.hasMoreToc() ) {

            remoteViews.setImageViewResource(R.id.next, R.drawable.selector_tts_next);
        } else {

            remoteViews.setImageViewResource(R.id.next, R.drawable.tts_next_off);
        }

        isStop = application.myTextToSpeech.isTTSStop();
        changePlayBtnState();

        if(isFinishSpeech) {
            isStop = true;
            remoteViews.setImageViewResource(R.id.play, R.drawable.selector_tts_play);
        }

        updateNotification();
    }

    /**
     * Re-posts the stored notification under the same id. It does nothing after clearNotification
     * has nulled the manager.
     */
    private void updateNotification() {

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    protected void changeTitle() {

        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.title, application.myTextToSpeech.getTTSTocTitle());
        }
    }

    protected void changePlayBtnState() {

        if (remoteViews != null) {

            if(isStop) {

                remoteViews.setImageViewResource(R.id.play, R.drawable.selector_tts_play);
            } else {

                remoteViews.setImageViewResource(R.id.play, R.drawable.selector_tts_pause);
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager, so it receives only broadcasts sent inside the app,
     * including this class's own commands.
     */
    protected BroadcastReceiver ttsStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String action = intent.getAction();

            if (TextUtils.equals(action, "com.ixbevo.universalreader.tts.RECEIVER")) {

                // ACTION_TTS_PLAY_CONTROL_CHANGE is a state update from the player. FINISH_SPEECH
                // marks the end of reading.
                if (extras.getInt(TTS.ACTION_TYPE) == TTS.ACTION_TTS_PLAY_CONTROL_CHANGE) {

                    changeBtnState(extras.getBoolean("FINISH_SPEECH"));
                    changeTitle();
                }

            } else if (TextUtils.equals(action, ACTION_DESTROY_NOTIFICATION)) {

                clearNotification();
            }
        }
    };

    /**
     * Guarded by the manager check, so a second destroy broadcast does nothing. Both receivers are
     * unregistered here, which makes the next createNotification register them again.
     */
    private void clearNotification() {

        if(notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(ttsStateChangeReceiver);
            notification = null;
            notificationManager = null;
        }
    }
}
