package com.ixbevo.universalreader.listener;

import android.view.View;

/**
 * A click listener that drops a click coming within MIN_CLICK_INTERVAL ms of the one before.
 */
public abstract class OnFastClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL)
            return;
        lastClickTime = now;
        onSingleClick(v);
    }
}
