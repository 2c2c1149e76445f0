/*
 * An application-wide singleton that runs a first-in, first-out download queue with at most one
 * active issue. addTask and updateTask record status "W" and enqueue the issue, and enqueue starts
 * it only when nothing is active. start marks the issue "D" and downloads its zip through
 * HttpUtil. On success, install unzips it with Decompress; a failure or a cancel records a status
 * and calls finished. finished clears the active issue and starts the next one, so the queue moves
 * on only from the download and unzip callbacks. Issues are matched by section and product id, so
 * a second request for a queued or running issue returns the existing task.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;

import org.xutils.common.Callback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads issues one at a time: each issue's zip goes through HttpUtil into
 * files/<section>/Pdf/<issueNo>/ and is unzipped there by Decompress. Every state is kept in
 * download.json through PDFStatus ("W" waiting, "D" downloading, "P" paused, "Y" done), and every
 * step is sent as the local broadcast DOWNLOAD_RESULT with an ACTION.
 */
public class DownloadTask {

    public static final String DOWNLOAD_RESULT = "com.ixbevo.universalreader.DOWNLOAD_RESULT";

    /**
     * A single instance, so every screen shares one queue and one active download.
     */
    private static DownloadTask instance;

    private final Context context;
    /**
     * Issues waiting to start, in request order. The running issue is not in this list.
     */
    private final LinkedList<Issue> queue = new LinkedList<Issue>();
    /**
     * The issue being downloaded or unzipped, or null when idle. While it is set, next does
     * nothing.
     */
    private Issue current;
    /**
     * The handle from HttpUtil.download that removeTask uses to cancel the running download.
     */
    private Callback.Cancelable cancelable;
    /**
     * The status recorded when the running download ends by cancel. start resets it to "P", and
     * removeTask replaces it with the caller's status just before cancelling.
     */
    private String cancelStatus;

    private DownloadTask(Context context) {
        // Keeps the application context, since the singleton outlives any activity that is passed
        // in.
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadTask getInstance(Context context) {
        if (instance == null)
            instance = new DownloadTask(context);
        return instance;
    }

    /**
     * Records a new issue in download.json, every field given, and queues it.
     */
    public Issue addTask(Issue issue) {
        // A duplicate request returns the existing task untouched, so its status and progress are
        // not reset.
        Issue previous = queued(issue);
        if (previous != null)
            return previous;
        issue.setStatus("W");
        issue.setPercent("0");
        // Writes the full record with percent "0" and "N" as the auto-download value when none is
        // given. It also stores the current time as a US-locale timestamp and empty strings for a
        // null forceUpdateTS or description.
        PDFStatus.saveStatus(issue.getIssueNo(), issue.getReleaseDate(), "W", issue.getChineseDate(),
                issue.getSmallImageURL(), issue.getDownloadURL(), issue.getIsRTL(), issue.getSection(),
                issue.getTimeStamp(), issue.getProductType(), issue.getMonth(), issue.getYear(),
                issue.getFolio(), issue.getProductId(), "0", "", nonNull(issue.getForceUpdateTS()),
                TextUtils.isEmpty(issue.getAutoDownload()) ? "N" : issue.getAutoDownload(), "N", "0", null,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), nonNull(issue.getDescription()));
        return enqueue(issue);
    }

    /**
     * Queues an issue that download.json already holds, such as a paused one, to go on from where
     * it stopped.
     */
    public Issue updateTask(Issue issue) {
        Issue previous = queued(issue);
        if (previous != null)
            return previous;
        issue.setStatus("W");
        // Passes only section, product id and the new status, so unlike addTask it does not reset
        // the percent.
        PDFStatus.saveStatus(issue.getSection(), issue.getProductId(), "W");
        return enqueue(issue);
    }

    /**
     * Stops the issue's download, or takes it out of the queue, and records the given status.
     */
    public void removeTask(Issue issue, String status) {
        Issue task = queued(issue);
        // For the running issue this only cancels. The status write and the broadcast come later,
        // from downloadResult's cancel branch, using cancelStatus.
        if (task != null && task == current) {
            cancelStatus = status;
            HttpUtil.cancel(cancelable);
            return;
        }
        // A queued issue is simply dropped. An issue with no task at all still gets its status
        // written and a cancel broadcast.
        if (task != null)
            queue.remove(task);
        issue.setStatus(status);
        PDFStatus.saveStatus(issue.getSection(), issue.getProductId(), status);
        broadcast(issue, "cancel_by_user", issue.getPercent());
    }

    /**
     * The task of the issue that is downloading or queued, null if there is none. An issue with a
     * task is not queued again.
     */
    private Issue queued(Issue issue) {
        // Checks the running issue first, then the waiting ones in order.
        if (current != null && same(current, issue))
            return current;
        for (Issue waiting : queue) {
            if (same(waiting, issue))
                return waiting;
        }
        return null;
    }

    private Issue enqueue(Issue issue) {
        queue.add(issue);
        next();
        return issue;
    }

    private void next() {
        // Starts nothing while an issue is active; finished calls this again to continue the
        // queue.
        if (current != null || queue.isEmpty())
            return;
        start(queue.poll());
    }

    private void start(final Issue issue) {
        current = issue;
        // The default status for a cancel that does not come through removeTask.
        cancelStatus = "P";
        issue.setStatus("D");
        PDFStatus.saveStatus(issue.getSection(), issue.getProductId(), "D");

        // For section "news" and issue "123" this gives <rootPath>/news/Pdf/123/, with 123.zip
        // inside it.
        final String dir = Config.rootPath + "/" + issue.getSection() + "/Pdf/" + issue.getIssueNo() + "/";
        final String zipName = issue.getIssueNo() + ".zip";
        // mkdirs creates any missing parents. Its result is ignored, so an existing folder is
        // fine.
        new File(dir).mkdirs();
        cancelable = HttpUtil.download(issue.getDownloadURL(), dir + zipName, new HttpUtil.OnDownloadListener() {
            @Override
            public void downloading(long total, long downloaded) {
                // A whole-number share of the bytes: 512 of 2048 gives "25". A total of 0 or less
                // gives "0" instead of dividing by zero.
                String percent = String.valueOf(total > 0 ? downloaded * 100 / total : 0);
                issue.setPercent(percent);
                // Nulls are passed for every field except status "D", section, product id and
                // percent.
                PDFStatus.saveStatus(null, null, "D", null, null, null, null, issue.getSection(), null, null, null, null,
                        null, issue.getProductId(), null, null, null, null, null, percent, null, null, null);
                broadcast(issue, "update_progressbar", percent);
            }

            @Override
            public void downloadResult(String result, String error) {
                if (HttpUtil.RESULT_SUCCESS.equals(result)) {
                    issue.setPercent("100");
                    // finish_download goes out before unzipping starts, and the unzip result
                    // follows later from Decompress.
                    broadcast(issue, "finish_download", "100");
                    install(issue, dir, zipName);
                } else {
                    // A cancel records cancelStatus, which is either the removeTask status or "P".
                    // Any other failure pauses the issue as "P" and reports network_error with the
                    // last percent.
                    String status = HttpUtil.RESULT_CANCEL.equals(result) ? cancelStatus : "P";
                    issue.setStatus(status);
                    PDFStatus.saveStatus(issue.getSection(), issue.getProductId(), status);
                    broadcast(issue, HttpUtil.RESULT_CANCEL.equals(result) ? "cancel_by_user" : "network_error", issue.getPercent());
                    // Moves the queue on after a failed or cancelled download.
                    finished();
                }
            }
        });
    }

    /**
     * Unzips the downloaded zip; the issue is done ("Y") or paused ("P") when that fails.
     */
    private void install(final Issue issue, String dir, String zipName) {
        // An anonymous subclass catches the unzip result. It runs on THREAD_POOL_EXECUTOR, so it
        // does not wait behind other AsyncTasks on the serial executor.
        new Decompress(context, issue.getSection(), dir, zipName, issue.getProductId(), issue.getIssueNo()) {
            @Override
            protected void onPostExecute(Boolean success) {
                // The status is saved before super.onPostExecute sends the unzip broadcast.
                // finished runs last, so the next issue starts only after both.
                issue.setStatus(success ? "Y" : "P");
                PDFStatus.saveStatus(issue.getSection(), issue.getProductId(), issue.getStatus());
                super.onPostExecute(success);
                finished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finished() {
        // Clearing current first is what lets next start the waiting issue.
        current = null;
        cancelable = null;
        next();
    }

    private void broadcast(Issue issue, String action, String percent) {
        Intent intent = new Intent(DOWNLOAD_RESULT);
        intent.putExtra("ACTION", action);
        intent.putExtra("PRODUCTID", issue.getProductId());
        intent.putExtra("ISSUENO", issue.getIssueNo());
        intent.putExtra("SECTION", issue.getSection());
        intent.putExtra("PCT", percent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static boolean same(Issue a, Issue b) {
        // Two issues are the same task when their section and product id match, with null equal to
        // null. The issue number is not compared.
        return TextUtils.equals(a.getSection(), b.getSection()) && TextUtils.equals(a.getProductId(), b.getProductId());
    }

    /**
     * Turns null into "" for fields that download.json stores as text.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
