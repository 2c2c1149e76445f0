package com.ixbevo.universalreader;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.WelcomeActivity;

import com.ixbevo.universalreader.stub.PublisherServer;
import com.ixbevo.universalreader.util.DownloadTask;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.PDFUtil;
import com.ixbevo.universalreader.widget.TTSNotificationPlayControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
     * Runs the launcher to its end, as a user opening the app, and returns the intent it starts
     * MainActivity with.
     */
    public static Intent launch() {
        return launch(null);
    }

    /**
     * Runs the launcher to its end with the given start intent, the default one if null.
     */
    public static Intent launch(Intent start) {
        server();
        try {
            // Each test has its own app and files folder, while PDFUtil keeps the first folder it saw.
            java.lang.reflect.Field path = PDFUtil.class.getDeclaredField("downloadPath");
            path.setAccessible(true);
            path.set(null, Config.rootPath);
            // Local broadcasts go to the receivers of this test's app only.
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            java.lang.reflect.Field player = TTSNotificationPlayControl.class.getDeclaredField("instance");
            player.setAccessible(true);
            player.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, start).setup().get();
        // The launcher's downloads (publication list, icons) may still run once it has finished,
        // and the issue lists read what they save.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> welcome.isFinishing() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        return shadowOf(welcome).getNextStartedActivity();
    }

    /**
     * Starts the app and opens MainActivity on the given section.
     */
    public static MainActivity openSection(String section) {
        Intent intent = launch();
        if (section != null)
            intent.putExtra("SECTION", section);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Taps the side menu's row of the given code.
     */
    public static void tapMenu(MainActivity main, String code) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MyMenu) menu.getAdapter().getItem(i)).getCode().equals(code))
                menu.performItemClick(null, i, i);
        }
    }

    /**
     * The section's latest issues, once the home lists have saved them in the background.
     */
    public static List<Issue> latestIssues(final android.content.Context context, final String section) {
        waitFor(() -> !PDFStatus.getIssueList(context, section).isEmpty());
        return PDFStatus.getIssueList(context, section);
    }

    /**
     * The texts of the rows that a RecyclerView under the root shows, after they have loaded.
     */
    public static List<String> rows(View root, int recyclerId) {
        final RecyclerView list = (RecyclerView) root.findViewById(recyclerId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.issueNo)).getText().toString());
        return texts;
    }

    /**
     * Downloads the issues through the app's DownloadTask and waits until they are installed.
     */
    public static void download(final Issue... issues) {
        for (Issue issue : issues)
            DownloadTask.getInstance(RuntimeEnvironment.getApplication()).addTask(issue);
        waitFor(() -> {
            for (Issue issue : issues) {
                Issue saved = PDFStatus.getIssuePDF(issue.getSection(), issue.getProductId());
                if (saved == null || !"Y".equals(saved.getStatus()))
                    return false;
            }
            return true;
        });
    }

    /**
     * The address (host:port) of a server on localhost that takes each connection, sends the given
     * bytes and then says nothing more, as a stalled network does.
     */
    public static String stalledServer(final String reply) {
        try {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                List<Socket> held = new ArrayList<Socket>();
                try {
                    while (true) {
                        Socket socket = server.accept();
                        held.add(socket);
                        socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            return "localhost:" + server.getLocalPort();
        } catch (IOException e) {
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
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
