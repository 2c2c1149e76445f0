/*
 * While this service exists, it watches for the screen turning off. If text-to-speech is then
 * bound and speaking, it opens TTSLockScreenActivity. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package com.ixbevo.universalreader.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.activities.TTSLockScreenActivity;

public class LockScreenService extends Service {
    private BroadcastReceiver receiver;
    private HKEJApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = HKEJApplication.getInstance();
        registerLockScreen();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only started.
        return null;
    }

    private void registerLockScreen() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (application.myTextToSpeech.isBindedTTS() && application.myTextToSpeech.isTTSSpeaking()) {
                        Intent lockScreenIntent = new Intent(LockScreenService.this, TTSLockScreenActivity.class);
                        // NEW_TASK is required because the activity is started from a service
                        // context rather than from an activity.
                        lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(lockScreenIntent);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }
}
