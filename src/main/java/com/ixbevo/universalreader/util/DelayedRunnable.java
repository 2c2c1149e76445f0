package com.ixbevo.universalreader.util;

/**
 * A task that runs main() once on ThreadUtil's background looper after a delay.
 */
public abstract class DelayedRunnable implements Runnable {

    private boolean scheduled = false;

    public abstract void main();

    @Override
    public void run() {
        scheduled = false;
        main();
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void unpost() {
        ThreadUtil.unpostInBackground(this);
        scheduled = false;
    }

    public void postInBackgroundDelayed(long delayInMillis) {
        unpost();
        scheduled = ThreadUtil.postInBackgroundDelayed(this, delayInMillis);
    }
}
