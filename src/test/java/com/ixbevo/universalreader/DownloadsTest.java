/*
 * Robolectric tests of downloaded issues, driven through TestSupport. A typical test opens a
 * section, downloads issues with TestSupport.download, then checks the My Downloads shelf, the
 * records PDFStatus keeps and the files under Config.rootPath. Other tests go further, into the
 * update prompt, the storage alert, the preview flow and the reader's table of contents. Tests
 * change shared static state such as Globals' login flag, Config.storageAlertLevel and the daily
 * menu's issue URL. They download before opening the "download" section, because the shelf is
 * built from the records those downloads leave.
 */
package com.ixbevo.universalreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.activities.TocOtherActivity;
import com.ixbevo.universalreader.fragment.BaseIssueFragment;
import com.ixbevo.universalreader.fragment.MyDownloadFragment;
import com.ixbevo.universalreader.fragment.PreviewFragment;
import com.ixbevo.universalreader.util.ConnectingServerUtil;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.IssueMarkingTrashManager;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.StorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Reads the daily list from scratch on each call, so two calls in one statement return
     * separate lists whose entries are indexed the same way.
     */
    private static List<Issue> dailyIssues(MainActivity main) {
        return TestSupport.latestIssues(main, "daily");
    }

    /**
     * The shelf is a child of MyDownloadFragment and is added later, so this polls until the child
     * manager holds a fragment and then returns the first one. Indexing before that wait would
     * throw on an empty list.
     */
    private static Fragment shelf(MainActivity main) {
        MyDownloadFragment downloads = (MyDownloadFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        TestSupport.waitFor(() -> downloads.getChildFragmentManager().getFragments().size() > 0);
        return downloads.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void bookshelfListsDownloadsByMonth() {
        MainActivity main = TestSupport.openSection("hkej");
        // Downloads entries 0 and 2, which the later assertions expect to fall in different
        // months. Only the entry at index 0 appears before the month is changed.
        TestSupport.download(dailyIssues(main).get(0), dailyIssues(main).get(2));
        main = TestSupport.openSection("download");
        Fragment shelf = shelf(main);
        assertEquals(Arrays.asList("20241203"), TestSupport.rows(shelf.getView(), R.id.bookshelf_recycler_view));

        ((Spinner) shelf.getView().findViewById(R.id.bookshelf_month_selector)).setSelection(10);
        TestSupport.waitFor(() -> TestSupport.rows(shelf.getView(), R.id.bookshelf_recycler_view).contains("20241129"));
        assertEquals(Arrays.asList("20241129"), TestSupport.rows(shelf.getView(), R.id.bookshelf_recycler_view));
    }

    @Test
    public void anEntryWithOnlyAStatusLeavesTheOtherDownloadsListed() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        // As a progress or status update for an issue whose entry is gone writes it.
        PDFStatus.saveStatus("daily", "daily_20241202", "P");
        TestSupport.download(dailyIssues(main).get(0));
        // With the status-only entry written before the download, the shelf must still count
        // exactly the one real download, without failing on or listing the stray entry.
        List<Issue> shelf = PDFStatus.getDownloadedIssueList(new OpenJSON(Config.downloadJSONPath).read(), "daily", 0, 0);
        assertEquals(1, shelf.size());
    }

    @Test
    public void trashDeletesTheMarkedIssue() {
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = dailyIssues(main).get(0);
        TestSupport.download(issue);
        main = TestSupport.openSection("download");
        Fragment shelf = shelf(main);
        // Reads the rows before trashing so that the list is shown when trash mode starts.
        TestSupport.rows(shelf.getView(), R.id.bookshelf_recycler_view);

        // The first click only enters trash mode, the select-all checkbox marks every shown issue,
        // and the second click deletes. Both the issue folder and its PDFStatus record must be
        // gone afterwards.
        main.findViewById(R.id.trash_button).performClick();
        assertTrue(IssueMarkingTrashManager.getInstance().isOnTrashing());
        ((android.widget.CheckBox) shelf.getView().findViewById(R.id.chkSelectAll)).performClick();
        main.findViewById(R.id.trash_button).performClick();

        assertFalse(new File(Config.rootPath + "/daily/Pdf/20241203").exists());
        assertNull(PDFStatus.getPDF("daily", issue.getProductId()));
    }

    @Test
    public void storageAlertShowsPastItsLevelAndOpensMyDownloads() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        TestSupport.download(dailyIssues(main).get(0));
        // S1b and S2b have ranges that start at 9000, while only S3b starts at 0. The test expects
        // S3b's message, so S3b is the level the stored usage falls into.
        JSONObject used = new JSONObject().put("S1b", new JSONObject().put("range", "9000-9001").put("message", ""))
                .put("S2b", new JSONObject().put("range", "9001-9002").put("message", ""))
                .put("S3b", new JSONObject().put("range", "0-9000").put("message", "請清理下載"));
        Intent start = TestSupport.launch();
        // Set after TestSupport.launch() and before the activity is built, so that the alert
        // MainActivity raises during setup reads these levels.
        Config.storageAlertLevel.put("used", used);

        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("請清理下載", ((TextView) alert.findViewById(R.id.storageMessage)).getText().toString());
        // Confirming the alert must swap the container to My Downloads.
        alert.findViewById(R.id.btnStorageOK).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof MyDownloadFragment);
        // As after a deletion, My Downloads' clear button takes the storage level's colour.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(StorageManager.UPDATE_STORAGE_INDICATOR));
        TestSupport.waitFor(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnClear).getVisibility());
    }

    @Test
    public void downloadedIssueOpensOfflineInTheReader() {
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = dailyIssues(main).get(0);
        TestSupport.download(issue);
        main = TestSupport.openSection("download");
        BaseIssueFragment shelf = (BaseIssueFragment) shelf(main);
        TestSupport.rows(shelf.getView(), R.id.bookshelf_recycler_view);
        // Logged in but with no active network, so the tap must take the offline route straight to
        // the downloaded copy.
        Globals.getInstance().setIsLogin(true);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Passes the stored download record, not the feed entry, just as the shelf's list would.
        // The extras checked below are all strings, including ISRTL as "false".
        shelf.onIssueItemClick(PDFStatus.getIssuePDF("daily", issue.getProductId()));
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiplePDFViewAct.class.getName(), reader.getComponent().getClassName());
        assertEquals("20241203", reader.getStringExtra("ISSUENO"));
        assertEquals("daily", reader.getStringExtra("SECTION"));
        assertEquals("daily", reader.getStringExtra("FOLIO"));
        assertEquals("false", reader.getStringExtra("ISRTL"));
    }

    @Test
    public void newerTimestampOffersTheUpdate() {
        MainActivity main = TestSupport.openSection("daily");
        Issue issue = dailyIssues(main).get(0);
        TestSupport.download(issue);
        // Gives the server a timestamp for this issue, so the check below compares it with the
        // downloaded copy and raises the update prompt.
        TestSupport.server().setTimestamps("daily", "20241203", "1733180000", null);
        BaseIssueFragment detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);

        detail.processCheckForceUpdate(PDFStatus.getIssuePDF("daily", issue.getProductId()));
        // The prompt appears only after the check completes, so the test polls for the dialog
        // before reading its positive button.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Button now = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.updatenow), now.getText().toString());
    }

    @Test
    public void anUpdateCheckThatGetsNoAnswerEnds() {
        MainActivity main = TestSupport.openSection("daily");
        Issue issue = dailyIssues(main).get(0);
        TestSupport.download(issue);
        // Points the daily menu's issue feed at a server that accepts the connection but sends
        // nothing. The check can then end only by giving up.
        for (java.util.HashMap<String, String> menu : Config.getMenu().values()) {
            if ("daily".equals(menu.get("code")))
                menu.put("issue", "http://" + TestSupport.stalledServer("") + "/daily/daily_yyyy_issue.json");
        }
        BaseIssueFragment detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        detail.processCheckForceUpdate(PDFStatus.getIssuePDF("daily", issue.getProductId()));
        // The test passes only once ConnectingServerUtil's flag is cleared after the unanswered
        // request.
        TestSupport.waitFor(() -> !ConnectingServerUtil.isConnectingServer());
    }

    @Test
    public void loggedOutTapShowsThePreviewWhoseFreeButtonOpensTheFreeIssues() {
        MainActivity main = TestSupport.openSection("daily");
        BaseIssueFragment detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        TestSupport.rows(detail.getView(), R.id.detail_recycler_view);

        // With no login set, tapping an issue must open PreviewFragment rather than the reader.
        // The preview pager holds a single page.
        detail.onIssueItemClick(dailyIssues(main).get(0));
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof PreviewFragment);
        ViewPager pager = (ViewPager) main.findViewById(R.id.preview_view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("日報", ((TextView) main.findViewById(R.id.preview_header)).getText().toString());

        // The free-issues button swaps the container to a list holding a single free issue.
        main.findViewById(R.id.btnFreebies).performClick();
        BaseIssueFragment free = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertEquals(Arrays.asList("20241201"), TestSupport.rows(free.getView(), R.id.detail_recycler_view));
        Issue issue = TestSupport.latestIssues(main, "freebies").get(0);
        free.onIssueItemClick(issue);
        // The tap asks for confirmation. The positive button starts the download, and the test
        // polls until the stored record's status becomes "Y".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> PDFStatus.getIssuePDF("freebies", issue.getProductId()) != null
                && "Y".equals(PDFStatus.getIssuePDF("freebies", issue.getProductId()).getStatus()));

        // Opens the freebie in the reader and presses its more-menu button. For this folio the
        // menu must start TocOtherActivity, whose list shows two entries.
        MultiplePDFViewAct reader = ReaderTest.reopen(PDFStatus.getIssuePDF("freebies", issue.getProductId())).get();
        ((ImageView) ReaderTest.readField(ReaderTest.readField(reader, "m_controller"), "btn_omenu")).performClick();
        Intent toc = shadowOf(reader).getNextStartedActivity();
        assertEquals(TocOtherActivity.class.getName(), toc.getComponent().getClassName());
        TocOtherActivity other = Robolectric.buildActivity(TocOtherActivity.class, toc).setup().get();
        assertEquals(2, ((ListView) other.findViewById(R.id.tocListView)).getAdapter().getCount());
    }
}
