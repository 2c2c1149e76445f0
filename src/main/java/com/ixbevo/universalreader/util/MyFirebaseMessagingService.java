/*
 * Receives Firebase Cloud Messaging messages and shows each one as a notification that opens
 * MainActivity. onMessageReceived takes the text from the "alert" entry of the message data and
 * passes it to sendNotification. sendNotification builds the notification and posts it under
 * lastPushId, then increments that id. Each message thus gets its own notification id and
 * PendingIntent request code for as long as this service instance lives.
 */
package com.ixbevo.universalreader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Used as both the notification id and the PendingIntent request code, then increased by one.
     * For example, the first notification uses 0 and the second uses 1, so the second does not
     * replace the first.
     */
    private int lastPushId = 0;

    String content;
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if(remoteMessage.getData() != null && remoteMessage.getData().size() > 0){
            // A data payload without an "alert" entry gives an empty body text rather than null.
            if(remoteMessage.getData().get("alert") == null){
                content = "";
            }else{
                content = remoteMessage.getData().get("alert");
            }

        }

        sendNotification(content);
    }

    private void sendNotification_old(String content, Map data) {
        Intent mIntent = new Intent(this, MainActivity.class);
        mIntent.putExtra("FROM","pushnotification");
        mIntent.putExtra("TYPE",data.get("TYPE").toString());
        mIntent.putExtra("ISSUENO",data.get("ISSUENO").toString());
        mIntent.putExtra("SECTION",data.get("SECTION").toString());
        mIntent.putExtra("URL",data.get("URL").toString());

    }

    private void sendNotification(String content) {
        Intent intent = new Intent(this, MainActivity.class);
        // 当Intent指定的activity已经在当前task中运行时，不会再次打开，但会调用onNewIntent方法
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification has its own PendingIntent (its id as the request code), so a tap on
        // one leaves the others working. ONE_SHOT lets each fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, lastPushId, intent
                , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8.0 (API 26) and later a notification must name a channel, so this branch
        // builds with the default channel ID from the string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = null;
            notificationBuilder = new NotificationCompat.Builder(this,getResources().getString(R.string.default_notification_channel_id));

            notificationBuilder.setChannelId(getResources().getString(R.string.default_notification_channel_id));

            // Priority 1 equals NotificationCompat.PRIORITY_HIGH, and DEFAULT_ALL asks for the
            // default sound, vibration and lights. With auto-cancel on, a tap removes the
            // notification.
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle( getResources().getString(R.string.pushnotificationheader))
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(1)
                    .setDefaults(Notification.DEFAULT_ALL);
            // The later setSmallIcon call replaces the one set in the chain above. On API 21 and
            // later the notification therefore shows ic_notification with a transparent accent
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.transparent));
            }else{
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an id not used before adds a new notification rather than updating an
            // existing one.
            notificationManager.notify(lastPushId, notificationBuilder.build());
        } else {
            // Below API 26 the builder is created without a channel. The content is otherwise the
            // same as in the branch above.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle( getResources().getString(R.string.pushnotificationheader))
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setPriority(1)
                            .setDefaults(Notification.DEFAULT_ALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.transparent));
            }else{
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(lastPushId, notificationBuilder.build());
        }

        // The increment comes only after posting, so the notification id and the request code used
        // above stay equal.
        lastPushId++;
    }


}
