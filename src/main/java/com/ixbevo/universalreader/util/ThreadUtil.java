/*
 * Runs Runnables on the main thread or on one shared background looper thread, cancels them, and
 * describes the caller's stack. init fills the two static fields that every post and unpost method
 * uses. It builds a Handler on the calling thread's looper and starts the background LooperThread,
 * so it has to run before any background method is used. The main-thread methods return false
 * while mainHandler is still null. runOrPostOnMainThread runs the task inline when the calling
 * thread's looper is the main looper, and otherwise queues it on mainHandler.
 */
package com.ixbevo.universalreader.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    /**
     * Set only by init; the background post and unpost methods call it directly, so init must have
     * run before they are used.
     */
    private static LooperThread backgroundLooperThread;

    /**
     * Null until init runs; the main-thread post and unpost methods return false while it is null.
     */
    private static Handler mainHandler = null;

    /**
     * Frames start just above the caller, so the text describes whoever called the caller; at most
     * depth + 1 frames appear, and a negative depth yields an empty string.
     */
    public static String getStackTraceDescription(String sep, int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack == null) {
            return null;
        }

        // stack[0] is getStackTrace itself
        // stack[1] is getStackTraceDescription()
        // stack[2] is caller that called getStackTraceDescription()
        // So, callerDepth is 2
        final int callerDepth = 2;

        StringBuilder sb = new StringBuilder();

        // With depth 1 and enough frames, i takes 3 and 4, giving something like "load [40]" + sep
        // + "onCreate [12]".
        for (int i = callerDepth + 1; i < stack.length && i - (callerDepth + 1) <= depth; ++i) {
            StackTraceElement element = stack[i];
            // The separator goes before every frame except the first, so the text never starts or
            // ends with it.
            if (i > callerDepth + 1) {
                sb.append(sep);
            }
            sb.append(element.getMethodName());
            sb.append(" [");
            sb.append(element.getLineNumber());
            sb.append("]");
        }

        return sb.toString();
    }

    public static void init() {
        // A no-argument Handler binds to the calling thread's looper, so the "main" handler only
        // targets the main thread if init is called there.
        mainHandler = new Handler();
        backgroundLooperThread = new LooperThread();
        backgroundLooperThread.start();
    }

    public static boolean isMainThread() {
        // checking whether current looper is main looper

        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // A thread without a looper gets null from myLooper, which never equals the main looper,
        // so such threads count as background.
        if (myLooper == mainLooper) return true;
        return false;
    }

    public static boolean postInBackground(Runnable run) {
        return backgroundLooperThread.post(run);
    }

    public static boolean postInBackgroundDelayed(Runnable run, long delayInMillis) {
        return backgroundLooperThread.postDelayed(run, delayInMillis);
    }

    public static boolean postOnMainThread(Runnable run) {
        if (run == null) return false;
        if (mainHandler == null) return false;

        boolean ret = mainHandler.post(run);
        return ret;
    }

    public static boolean postOnMainThreadDelayed(Runnable run, long delayInMillis) {
        if (run == null) return false;
        if (mainHandler == null) return false;

        return mainHandler.postDelayed(run, delayInMillis);
    }

    public static boolean runOrPostOnMainThread(Runnable run) {
        // On the main thread the task finishes before this returns; elsewhere it is only queued,
        // and the result comes from Handler.post.
        if (isMainThread()) {
            run.run();
            return true;
        }
        else {
            if (mainHandler == null) return false;
            boolean ret = mainHandler.post( run );
            return ret;
        }
    }

    /**
     * unpost runnable from background thread
     * @param run runnable to be unposted
     * @return true if the runnable is unposted; false otherwise
     */
    public static boolean unpostInBackground(Runnable run) {
        return backgroundLooperThread.unpost(run);
    }

    public static boolean unpostOnMainThread(Runnable run) {
        if (run == null) {
            return false;
        }
        if (mainHandler == null) {
            return false;
        }

        // Returns true even if removeCallbacks throws or nothing was queued; true only means the
        // removal was attempted.
        try {
            mainHandler.removeCallbacks(run);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
