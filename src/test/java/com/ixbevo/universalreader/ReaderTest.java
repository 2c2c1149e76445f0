/*
 * Robolectric tests of MultiplePDFViewAct and the PDF views, and holders of helpers other test
 * classes reuse. open downloads a section's newest issue, and reopen starts the reader with the
 * extras readerIntent builds, then waits for the reader's private pdfLoaded flag. readField
 * reaches private reader state such as m_controller.currPageNo. savedPage reads the per-issue page
 * stored as JSON in the "preferences" shared preferences. Tests swipe pages, tap section labels,
 * open the TOC activities and return from them, and then check these values.
 */
package com.ixbevo.universalreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.activities.TocActivity;
import com.ixbevo.universalreader.activities.TocMonthlyActivity;
import com.ixbevo.universalreader.activities.ZoomTestActivity;
import com.ixbevo.universalreader.util.PDFStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Downloads the section's newest issue and opens it in the reader as BaseIssueFragment does.
     */
    static ActivityController<MultiplePDFViewAct> open(String section) {
        // Opens hkej only to get an activity for fetching the section's latest list. The issue at
        // index 0 is downloaded before the reader opens it.
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = TestSupport.latestIssues(main, section).get(0);
        TestSupport.download(issue);
        return reopen(issue);
    }

    /**
     * Returns the controller only once the reader's private pdfLoaded field is TRUE, so callers
     * can read pages and controls at once.
     */
    static ActivityController<MultiplePDFViewAct> reopen(Issue issue) {
        ActivityController<MultiplePDFViewAct> reader = Robolectric.buildActivity(MultiplePDFViewAct.class, readerIntent(issue)).setup();
        TestSupport.waitFor(() -> readField(reader.get(), "pdfLoaded").equals(Boolean.TRUE));
        return reader;
    }

    /**
     * Builds the same extras the shelf's launch carries (ISSUENO, SECTION, ISRTL and FOLIO), with
     * PAGECOUNT fixed at 1.
     */
    private static Intent readerIntent(Issue issue) {
        return new Intent(Intent.ACTION_VIEW).putExtra("ISSUENO", issue.getIssueNo()).putExtra("SECTION", issue.getSection())
                .putExtra("ISRTL", issue.getIsRTL()).putExtra("FOLIO", issue.getFolio()).putExtra("PAGECOUNT", 1);
    }

    /**
     * Looks only at fields declared on the object's own runtime class, so a field declared in a
     * superclass is not found. Any reflection failure is rethrown unchecked so that tests fail at
     * once.
     */
    static Object readField(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The preference holds a JSON object keyed by folio plus issue number, such as "daily"
     * followed by the issue number. A missing preference parses as "{}", and optString then gives
     * "" for a key that is absent.
     */
    static String savedPage(Activity reader, String key) throws Exception {
        String json = reader.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pageno", "{}");
        return new JSONObject(json).optString(key);
    }

    /**
     * Sends down, move and up at y=300 over 20 ms, with the move halfway between the two x values.
     * A fromX larger than toX drags leftwards.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void swipesPageThroughTheIssueAndTheLastPageIsOfferedAgain() throws Exception {
        ActivityController<MultiplePDFViewAct> reader = open("daily");
        View view = reader.get().findViewById(R.id.pdf_view_superdoc);
        // Two leftward swipes store page "2" while the controller's currPageNo is 3. The stored
        // value is therefore one less than currPageNo, and one rightward swipe brings it back to
        // "1".
        swipe(view, 400, 100);
        swipe(view, 400, 100);
        assertEquals("2", savedPage(reader.get(), "daily20241203"));
        assertEquals(3, readField(readField(reader.get(), "m_controller"), "currPageNo"));
        swipe(view, 100, 400);
        assertEquals("1", savedPage(reader.get(), "daily20241203"));
        reader.pause().stop().destroy();

        // Reopening with the stored record raises a dialog offering the saved page. Accepting it
        // moves currPageNo to 2, one more than the stored "1".
        Issue issue = PDFStatus.getIssuePDF("daily", "daily_20241203");
        reader = reopen(issue);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(resume.isShowing());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(2, readField(readField(reader.get(), "m_controller"), "currPageNo"));
    }

    @Test
    public void leavingWhileTheIssueLoadsClosesQuietly() {
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = TestSupport.latestIssues(main, "daily").get(0);
        TestSupport.download(issue);
        // The reader's background loading waits behind this until the reader is closed.
        CountDownLatch loading = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time, so this blocked task holds back the
        // reader's AsyncTask work until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
            }
        });
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from the loading that resumes after the reader closes. The
        // previous handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<MultiplePDFViewAct> reader = Robolectric.buildActivity(MultiplePDFViewAct.class, readerIntent(issue)).setup();
            reader.get().onBackPressed();
            reader.pause().stop().destroy();
            // Releases the loading only after back, pause, stop and destroy, then waits about 1.5
            // seconds for it to run. The second countDown in finally does nothing once the count
            // is already zero.
            loading.countDown();
            long end = System.currentTimeMillis() + 1500;
            TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            loading.countDown();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull("no loading dialog on the closed reader", ShadowDialog.getLatestDialog());
        assertEquals("the loading gives up quietly", 0, crashes.size());
    }

    @Test
    public void sectionLabelJumpsToItsFirstPage() throws Exception {
        MultiplePDFViewAct reader = open("daily").get();
        LinearLayout labels = (LinearLayout) reader.findViewById(R.id.section_layout);
        TextView second = null;
        // Picks the label by its text. If no label matches, second stays null and the click
        // throws.
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getText().toString().equals("財經"))
                second = (TextView) labels.getChildAt(i);
        }
        second.performClick();
        // The label's section starts on stored page "2", and the tapped label takes the asserted
        // highlight colour.
        assertEquals("2", savedPage(reader, "daily20241203"));
        assertEquals(0xffff0000, second.getCurrentTextColor());
    }

    @Test
    public void moreButtonOpensTheTocOfTheFolio() {
        MultiplePDFViewAct daily = open("daily").get();
        ((ImageView) readField(readField(daily, "m_controller"), "btn_omenu")).performClick();
        Intent toc = shadowOf(daily).getNextStartedActivity();
        assertEquals(TocActivity.class.getName(), toc.getComponent().getClassName());
        // A daily folio starts TocActivity with PAGENO "1" as a string, while a monthly folio
        // starts TocMonthlyActivity instead.
        assertEquals("1", toc.getStringExtra("PAGENO"));

        MultiplePDFViewAct monthly = open("monthly").get();
        ((ImageView) readField(readField(monthly, "m_controller"), "btn_omenu")).performClick();
        assertEquals(TocMonthlyActivity.class.getName(), shadowOf(monthly).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageReturnedFromTheTocIsShown() throws Exception {
        MultiplePDFViewAct reader = open("monthly").get();
        ((ImageView) readField(readField(reader, "m_controller"), "btn_omenu")).performClick();
        Intent toc = shadowOf(reader).getNextStartedActivity();
        // Sends the TOC's result as PAGENO 3, an int. It is stored as "2", the same one-lower
        // offset the swipe test shows.
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, new Intent().putExtra("PAGENO", 3));
        assertEquals("2", savedPage(reader, "monthly202412"));
    }

    @Test
    public void zoomTestShowsTheBundledPdf() {
        ZoomTestActivity zoom = Robolectric.buildActivity(ZoomTestActivity.class).setup().get();
        // The controller is set up after setup returns, so the test polls for it before reading
        // the document.
        TestSupport.waitFor(() -> readField(zoom, "m_controller") != null);
        com.radaee.pdf.Document doc = (com.radaee.pdf.Document) readField(zoom, "m_doc");
        assertEquals(1, doc.GetPageCount());
        assertEquals(595f, doc.GetPageWidth(0), 0.1f);
    }

    @Test
    public void copyingASelectionPutsItOnTheClipboard() {
        ZoomTestActivity zoom = Robolectric.buildActivity(ZoomTestActivity.class).setup().get();
        TestSupport.waitFor(() -> readField(zoom, "m_controller") != null);
        // Calls the selection callback directly. In the dialog it opens, the copy option plus the
        // positive button must put the exact text on the clipboard.
        zoom.OnPDFSelectEnd("恒指今日高開");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.rad_copy)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        ClipboardManager clipboard = (ClipboardManager) zoom.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("恒指今日高開", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pageTocListsTheMonthlyAdWithItsLink() throws Exception {
        MultiplePDFViewAct reader = open("monthly").get();
        // The TOC data may leave out an ad's telephone number.
        ((JSONObject) readField(reader, "tocJSON")).getJSONArray("sections").getJSONObject(0).getJSONArray("pages")
                .getJSONObject(0).getJSONArray("ad").getJSONObject(0).remove("tel");
        // The TOC fragment is added under the tag "Sample Fragment". Its TOC argument is read back
        // as the serialized list of Toc entries.
        reader.initTOC(1);
        TestSupport.waitFor(() -> reader.getFragmentManager().findFragmentByTag("Sample Fragment") != null);
        List<Toc> toc = (List<Toc>) reader.getFragmentManager().findFragmentByTag("Sample Fragment").getArguments().getSerializable("TOC");
        Toc ad = null;
        // Finds the ad by its title. A missing entry leaves ad null and fails on the next line.
        for (Toc entry : toc) {
            if ("月刊訂閱".equals(entry.getTitle()))
                ad = entry;
        }
        assertEquals("adOut", ad.getType());
        // With its telephone number removed, the ad must still be listed as "adOut", linking to
        // the test server's subscribe page.
        assertEquals(TestSupport.server().httpBase() + "/subscribe.html", ad.getUrl());
    }
}
