/*
 * Runs an Android message loop on its own thread and lets other threads post Runnables to it.
 * run() publishes its Looper under the object's lock and calls notifyAll(). getLooper() waits on
 * that lock until the Looper appears or quit() sets terminated. getHandler() builds one Handler on
 * that Looper, and post, postDelayed and unpost go through it, returning false when it gives null.
 */
package com.ixbevo.universalreader.util;

import android.os.Handler;
import android.os.Looper;

public class LooperThread extends Thread {
    private Handler handler;
    private Looper looper;
    private boolean terminated;

    public synchronized Handler getHandler() {
        // A caller on another thread blocks here until run() has set the Looper. Calling this
        // before start(), with no quit(), waits indefinitely.
        if (handler == null && !terminated) {
            final Looper looper = getLooper();

            if (looper != null) {
                handler = new Handler(looper);
            }
        }

        return handler;
    }

    public Looper getLooper() {
        synchronized (this) {
            while (looper == null && !terminated) {
                try {
                    // An interrupt is swallowed and the loop waits again, so only run() or quit()
                    // ends the wait.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        return looper;
    }

    public boolean post(final Runnable r) {
        if (r == null) {
            return false;
        } else {
            final Handler h = getHandler();

            return (h == null) ? false : h.post(r);
        }
    }

    public boolean postDelayed(final Runnable r, final long delayMillis) {
        if (r == null) {
            return false;
        } else {
            final Handler h = getHandler();

            return (h == null) ? false : h.postDelayed(r, delayMillis);
        }
    }

    public synchronized void quit() {
        terminated = true;

        if (looper != null) {
            looper.quit();
        }

        // Wakes any thread blocked in getLooper(). That thread sees terminated and returns the
        // current looper, which is null if run() never set one.
        notifyAll();
    }

    @Override
    public void run() {
        Looper.prepare();

        synchronized (this) {
            // After quit() the Looper is not published, so getHandler() keeps returning null and
            // every post fails.
            if (!terminated) {
                looper = Looper.myLooper();
            }

            notifyAll();
        }
        // After an early quit() nothing could quit the loop, so the thread ends here.
        if (looper == null) {
            return;
        }

        //Forces creation of a new Handler
        getHandler();
        Looper.loop();
    }

    public boolean unpost(final Runnable r) {
        if (r == null) {
            return false;
        } else {
            final Handler h = getHandler();
            if (h == null) {
                return false;
            } else {
                h.removeCallbacks(r);

                // Returns true even when r was never queued.
                return true;
            }
        }
    }
}
