/*
 * Shows the TTS lock-screen layout in a swipe-back activity whose window can appear above the lock
 * screen.
 */
package com.ixbevo.universalreader.activities;

import android.os.Bundle;
import android.view.WindowManager;

import com.ixbevo.universalreader.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class TTSLockScreenActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show over the keyguard and ask to dismiss a non-secure
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_tts_lock_screen);

    }

    // Back is ignored on the lock screen
    @Override
    public void onBackPressed() {
    }

}
