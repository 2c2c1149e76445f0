package com.ixbevo.universalreader;

import android.os.Looper;

import com.ixbevo.universalreader.stub.PublisherServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the stand-in server, and waiting for background work to reach the main
 * looper.
 */
public class TestSupport {

    public static PublisherServer server() {
        try {
            return PublisherServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for 20 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("condition not reached in time");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
