package com.ixbevo.universalreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Downloads the section's newest issue and opens it in the reader as BaseIssueFragment does.
     */
    static ActivityController<MultiplePDFViewAct> open(String section) {
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = TestSupport.latestIssues(main, section).get(0);
        TestSupport.download(issue);
        return reopen(issue);
    }

    static ActivityController<MultiplePDFViewAct> reopen(Issue issue) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("ISSUENO", issue.getIssueNo()).putExtra("SECTION", issue.getSection())
                .putExtra("ISRTL", issue.getIsRTL()).putExtra("FOLIO", issue.getFolio()).putExtra("PAGECOUNT", 1);
        ActivityController<MultiplePDFViewAct> reader = Robolectric.buildActivity(MultiplePDFViewAct.class, intent).setup();
        TestSupport.waitFor(() -> readField(reader.get(), "pdfLoaded").equals(Boolean.TRUE));
        return reader;
    }

    static Object readField(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static String savedPage(Activity reader, String key) throws Exception {
        String json = reader.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pageno", "{}");
        return new JSONObject(json).optString(key);
    }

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
        swipe(view, 400, 100);
        swipe(view, 400, 100);
        assertEquals("2", savedPage(reader.get(), "daily20241203"));
        assertEquals(3, readField(readField(reader.get(), "m_controller"), "currPageNo"));
        swipe(view, 100, 400);
        assertEquals("1", savedPage(reader.get(), "daily20241203"));
        reader.pause().stop().destroy();

        Issue issue = PDFStatus.getIssuePDF("daily", "daily_20241203");
        reader = reopen(issue);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(resume.isShowing());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(2, readField(readField(reader.get(), "m_controller"), "currPageNo"));
    }

    @Test
    public void sectionLabelJumpsToItsFirstPage() throws Exception {
        MultiplePDFViewAct reader = open("daily").get();
        LinearLayout labels = (LinearLayout) reader.findViewById(R.id.section_layout);
        TextView second = null;
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getText().toString().equals("財經"))
                second = (TextView) labels.getChildAt(i);
        }
        second.performClick();
        assertEquals("2", savedPage(reader, "daily20241203"));
        assertEquals(0xffff0000, second.getCurrentTextColor());
    }

    @Test
    public void moreButtonOpensTheTocOfTheFolio() {
        MultiplePDFViewAct daily = open("daily").get();
        ((ImageView) readField(readField(daily, "m_controller"), "btn_omenu")).performClick();
        Intent toc = shadowOf(daily).getNextStartedActivity();
        assertEquals(TocActivity.class.getName(), toc.getComponent().getClassName());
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
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, new Intent().putExtra("PAGENO", 3));
        assertEquals("2", savedPage(reader, "monthly202412"));
    }

    @Test
    public void zoomTestShowsTheBundledPdf() {
        ZoomTestActivity zoom = Robolectric.buildActivity(ZoomTestActivity.class).setup().get();
        TestSupport.waitFor(() -> readField(zoom, "m_controller") != null);
        com.radaee.pdf.Document doc = (com.radaee.pdf.Document) readField(zoom, "m_doc");
        assertEquals(1, doc.GetPageCount());
        assertEquals(595f, doc.GetPageWidth(0), 0.1f);
    }

    @Test
    public void pageTocListsTheMonthlyAdWithItsLink() {
        MultiplePDFViewAct reader = open("monthly").get();
        reader.initTOC(1);
        TestSupport.waitFor(() -> reader.getFragmentManager().findFragmentByTag("Sample Fragment") != null);
        java.util.List<Toc> toc = (java.util.List<Toc>) reader.getFragmentManager().findFragmentByTag("Sample Fragment").getArguments().getSerializable("TOC");
        Toc ad = null;
        for (Toc entry : toc) {
            if ("月刊訂閱".equals(entry.getTitle()))
                ad = entry;
        }
        assertEquals("adOut", ad.getType());
        assertEquals(TestSupport.server().httpBase() + "/subscribe.html", ad.getUrl());
    }
}
