/*
 * Robolectric tests of issue lists and the download queue, driven through TestSupport and
 * DownloadTask. Some tests check the rows the home tab and the month list show, including the
 * cases of a left fragment, a partial feed and no network. Others queue issues on the shared
 * DownloadTask instance and follow each issue's PDFStatus status letter until it reads "Y". The
 * unzipped files under Config.rootPath are checked as well. The helpers latestIssue and status tie
 * an issue from the feed to its stored download record.
 */
package com.ixbevo.universalreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.api.ApiIssueList;
import com.ixbevo.universalreader.fragment.DetailListFragment;
import com.ixbevo.universalreader.fragment.IssueListFragment;
import com.ixbevo.universalreader.fragment.MainFragment;
import com.ixbevo.universalreader.util.ConnectingServerUtil;
import com.ixbevo.universalreader.util.DownloadTask;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.PDFStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssuesTest {

    @Test
    public void homeTabListsTheLatestIssues() {
        MainActivity main = TestSupport.openSection("hkej");
        // The home tab's rows come from the first issue list in the home view pager, newest first.
        assertEquals(Arrays.asList("20241203", "20241202", "20241129"), TestSupport.rows(main.findViewById(R.id.main_issue_view_pager), R.id.issue_recycler_view));
    }

    @Test
    public void monthPickListsThatMonthsIssues() {
        MainActivity main = TestSupport.openSection("daily");
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        Spinner month = (Spinner) detail.getView().findViewById(R.id.bookshelf_month_selector);
        // Index 10 selects another month entry in the spinner. Only that month's single issue may
        // then be listed.
        month.setSelection(10);
        TestSupport.waitFor(() -> true);
        assertEquals(Arrays.asList("20241129"), TestSupport.rows(detail.getView(), R.id.detail_recycler_view));
    }

    /**
     * Opens the hkej section before every lookup, then reads the section's latest list through the
     * application context and returns the entry at index.
     */
    private static Issue latestIssue(String section, int index) {
        TestSupport.openSection("hkej");
        List<Issue> issues = TestSupport.latestIssues(RuntimeEnvironment.getApplication(), section);
        return issues.get(index);
    }

    /**
     * Reads the status letter from the stored download record rather than the feed entry, since
     * only the record changes as a download proceeds.
     */
    private static String status(Issue issue) {
        return PDFStatus.getIssuePDF(issue.getSection(), issue.getProductId()).getStatus();
    }

    @Test
    public void downloadUnzipsTheIssue() {
        final Issue issue = latestIssue("daily", 0);
        TestSupport.download(issue);
        File dir = new File(Config.rootPath + "/daily/Pdf/20241203");
        assertTrue(new File(dir, "20241203_daily_toc.json").exists());
        assertTrue(new File(dir, "p4.pdf").exists());
        // After unpacking, the issue folder must hold the TOC JSON and the page PDFs but not the
        // zip. The stored record must keep the feed's description.
        assertTrue("the zip is removed once unpacked", !new File(dir, "20241203.zip").exists());
        assertEquals(issue.getDescription(), PDFStatus.getIssuePDF("daily", issue.getProductId()).getDescription());
    }

    @Test
    public void pausedDownloadResumes() {
        DownloadTask task = DownloadTask.getInstance(RuntimeEnvironment.getApplication());
        final Issue first = latestIssue("monthly", 0);
        final Issue second = latestIssue("monthly", 1);
        task.addTask(first);
        task.addTask(second);
        // Both issues are queued first, then the second is taken off the queue with status "P". It
        // has to stay "P" while the first runs to "Y".
        task.removeTask(second, "P");
        assertEquals("P", status(second));
        TestSupport.waitFor(() -> "Y".equals(status(first)));
        assertEquals("P", status(second));

        // updateTask is given the stored record of the paused issue, which puts it back to
        // download until it also reaches "Y".
        task.updateTask(PDFStatus.getIssuePDF(second.getSection(), second.getProductId()));
        TestSupport.waitFor(() -> "Y".equals(status(second)));
        assertTrue(new File(Config.rootPath + "/monthly/Pdf/202411/202411_monthly_content.json").exists());
    }

    @Test
    public void aWaitingIssueIsNotQueuedAgain() {
        DownloadTask task = DownloadTask.getInstance(RuntimeEnvironment.getApplication());
        final Issue first = latestIssue("monthly", 0);
        final Issue second = latestIssue("monthly", 1);
        final List<String> finished = new ArrayList<String>();
        // Records the PRODUCTID of each "finish_download" broadcast on DOWNLOAD_RESULT, in the
        // order the broadcasts are received.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("finish_download".equals(intent.getStringExtra("ACTION")))
                    finished.add(intent.getStringExtra("PRODUCTID"));
            }
        }, new IntentFilter(DownloadTask.DOWNLOAD_RESULT));
        task.addTask(first);
        task.addTask(second);
        // The second issue is already queued, so updateTask must leave it waiting and report "W"
        // instead of adding it again.
        assertEquals("W", task.updateTask(PDFStatus.getIssuePDF(second.getSection(), second.getProductId())).getStatus());
        TestSupport.waitFor(() -> "Y".equals(status(second)));
        // Each issue finishes exactly once, first before second. A second queueing of the same
        // issue would add a duplicate entry.
        assertEquals(Arrays.asList(first.getProductId(), second.getProductId()), finished);
    }

    @Test
    public void aMonthListLeftBeforeItsFeedArrivesIsLeftAlone() {
        MainActivity main = TestSupport.openSection("monthly");
        DetailListFragment months = (DetailListFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // Keeps the row count and the RecyclerView itself, so the list can still be checked after
        // the fragment has been replaced by the daily section.
        int shown = TestSupport.rows(months.getView(), R.id.detail_recycler_view).size();
        RecyclerView list = (RecyclerView) months.getView().findViewById(R.id.detail_recycler_view);
        TestSupport.tapMenu(main, "daily");
        // The feed arrives as ApiIssueList hands it on.
        months.onIssueList();
        assertEquals("the list that was left keeps its rows", shown, list.getAdapter().getItemCount());
    }

    @Test
    public void aFeedThatStallsPartwayLeavesTheSavedList() {
        MainActivity main = TestSupport.openSection("daily");
        DetailListFragment detail = (DetailListFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        int shown = TestSupport.rows(detail.getView(), R.id.detail_recycler_view).size();
        // The server answers with a header that declares a 5000-byte body, sends only the start of
        // a JSON object and then stalls. The feed can therefore never be parsed.
        String partial = "http://" + TestSupport.stalledServer("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n{\"folios\":[");
        final boolean[] told = {false};
        // The callback marks that ApiIssueList finished and then refreshes the list the same way a
        // complete feed would.
        new ApiIssueList(main, partial, "daily", () -> {
            told[0] = true;
            detail.onIssueList();
        }).execute();
        TestSupport.waitFor(() -> told[0]);
        // The refresh after the failed feed must keep the rows that were shown from the saved
        // list.
        assertEquals(shown, ((RecyclerView) detail.getView().findViewById(R.id.detail_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void homeOpensOnTheRequestedTab() {
        MainActivity main = TestSupport.openSection("hkej");
        // LinkedHashMap keeps insertion order, so "monthly" is tab index 1. commitNow applies the
        // replace at once, so the pager exists for the assertion.
        LinkedHashMap<String, String> publications = new LinkedHashMap<String, String>();
        publications.put("daily", "日報");
        publications.put("monthly", "月刊");
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, MainFragment.newInstance(publications, "monthly")).commitNow();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_issue_view_pager)).getCurrentItem());
    }

    @Test
    public void offlineRefreshStopsSpinning() {
        MainActivity main = TestSupport.openSection("hkej");
        TestSupport.rows(main.findViewById(R.id.main_issue_view_pager), R.id.issue_recycler_view);
        IssueListFragment home = (IssueListFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView).getChildFragmentManager().getFragments().get(0);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the active network so it can be restored later. Passing null to the shadow then
        // makes the device look offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.getView().findViewById(R.id.issue_refresh_layout);
        refresh.setRefreshing(true);
        // The spinner is started by hand. An offline refresh must turn it off instead of leaving
        // it running.
        home.onRefresh();
        assertFalse("the home tab's list", refresh.isRefreshing());

        // Back online before the daily section is opened, then offline again before the month
        // list's refresh is tested the same way.
        shadowOf(cm).setActiveNetworkInfo(online);
        main = TestSupport.openSection("daily");
        DetailListFragment detail = (DetailListFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh = (SwipeRefreshLayout) detail.getView().findViewById(R.id.detail_refresh_layout);
        refresh.setRefreshing(true);
        detail.onRefresh();
        assertFalse("the month list", refresh.isRefreshing());
    }

    @Test
    public void tapWithoutSavedTokenLeavesIssueTapsWorking() {
        MainActivity main = TestSupport.openSection("daily");
        DetailListFragment detail = (DetailListFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // Sets only the logged-in flag, with no token saved. The tap must not leave
        // ConnectingServerUtil marked as connecting, which would block later taps.
        Globals.getInstance().setIsLogin(true);
        detail.onIssueItemClick(TestSupport.latestIssues(main, "daily").get(0));
        assertFalse(ConnectingServerUtil.isConnectingServer());
    }
}
