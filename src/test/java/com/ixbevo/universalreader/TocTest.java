/*
 * Robolectric tests of the three table-of-contents screens and the two reading-aloud services they
 * drive. openToc uses TestSupport to launch the app, download the folio's first listed issue and
 * open a TOC screen on it, and titles reads its rows back. For reading aloud, serviceFor creates
 * the service and registers it with the shadows as bound and running. toc.onVoice(row) sends the
 * start, start() delivers it and brings the engine up, and spoken() reads what the TextToSpeech
 * shadow was given. readerPages records the page numbers that the screen broadcasts to the reader.
 * Some tests rewrite the downloaded TOC or content JSON before opening a fresh screen, so that it
 * reads the edited file.
 */
package com.ixbevo.universalreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.ArticleDetailActivity;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.activities.TocActivity;
import com.ixbevo.universalreader.activities.TocMonthlyActivity;
import com.ixbevo.universalreader.activities.TocOtherActivity;
import com.ixbevo.universalreader.util.LockScreenService;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.TTS;
import com.ixbevo.universalreader.util.TTSSetting;
import com.ixbevo.universalreader.util.TocMonthlyTTSService;
import com.ixbevo.universalreader.util.TocTTSService;
import com.ixbevo.universalreader.widget.TTSNotificationPlayControl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TocTest {

    /**
     * The application of the running test; each test gets its own.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Downloads the newest issue of the folio and opens the TOC screen the reader opens for it.
     */
    private static <T extends Activity> T openToc(Class<T> screen, String folio, String page) {
        // Opening the hkej section launches the app and lets the home lists save the issue lists
        // that latestIssues waits for.
        MainActivity main = TestSupport.openSection("hkej");
        Issue issue = TestSupport.latestIssues(main, folio).get(0);
        // Blocks until the issue's status is saved as "Y", so the TOC and content files exist
        // before the screen reads them.
        TestSupport.download(issue);
        // An empty DISSINGLEPAGE map passed along with the other reader extras.
        HashMap<String, String> single = new HashMap<String, String>();
        Intent intent = new Intent().putExtra("ISSUENO", issue.getIssueNo()).putExtra("SECTION", folio).putExtra("FOLIO", folio)
                .putExtra("PAGENO", page).putExtra("PAGECOUNT", "4").putExtra("DISSINGLEPAGE", single);
        // setup() runs create, start and resume, so the list is filled when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static List<String> titles(Activity toc) {
        // The list is the tocListView of whichever TOC screen is passed.
        ListView list = (ListView) toc.findViewById(R.id.tocListView);
        List<String> titles = new ArrayList<String>();
        // Each row is built fresh through the adapter with no recycled view, so every entry is
        // read whatever the screen height, and surrounding spaces are trimmed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString().trim());
        return titles;
    }

    /**
     * The reading service as the system would run it: created, bound to the app's front end and
     * started with the intent that the TOC screen sent.
     */
    private static <S extends TTS> S serviceFor(Class<S> type) {
        // Only created here; onStartCommand comes later in start(), once the screen has sent its
        // start intent.
        S service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(app(), type);
        // Any bindService to this component gets the service's own binder, so the screen talks to
        // this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Lists the service as running in the ActivityManager shadow, so a lookup of running
        // services finds it.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service;
    }

    /**
     * Delivers the start the TOC screen sent before the service's binding reaches the screen, as
     * the system does, then lets the engine come up. The first sentence is spoken; the rest waits
     * for the main looper. The device has a voice for the default Cantonese.
     */
    private static void start(TTS service) {
        // Makes the yue-HK locale available to the TextToSpeech shadow before the engine starts.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("yue", "HK"));
        startWithTheDevicesVoices(service);
    }

    /**
     * The same start with only the voices that the test has given the device.
     */
    private static void startWithTheDevicesVoices(TTS service) {
        // Hands the service the intent the screen actually sent, with flags 0 and start id 1.
        service.onStartCommand(startedService(service.getClass()), 0, 1);
        // Reports the engine as ready, as the platform would once it has bound.
        service.onInit(TextToSpeech.SUCCESS);
        // Runs one main-looper task at a time and stops as soon as the app's speech object is
        // bound, so later sentences stay queued until a test idles the looper.
        while (!HKEJApplication.getInstance().myTextToSpeech.isBindedTTS())
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
    }

    /**
     * The next start that the app sent to the service of the given class.
     */
    private static Intent startedService(Class<?> type) {
        Intent start;
        // getNextStartedService takes recorded starts in order, so starts of other services, such
        // as the lock-screen one, are passed over until the wanted class turns up.
        do {
            start = shadowOf(app()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(type.getName()));
        return start;
    }

    /**
     * The pages that the TOC screen sends the reader to.
     */
    private static List<String> readerPages(Activity toc) {
        final List<String> pages = new ArrayList<String>();
        // Registers on the screen's local broadcast manager; the list it returns keeps filling as
        // broadcasts are delivered on the main looper.
        LocalBroadcastManager.getInstance(toc).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the PAGENO extra of each pdfview-initialized broadcast is kept, in the
                // order they arrive.
                pages.add(intent.getStringExtra("PAGENO"));
            }
        }, new IntentFilter("pdfview-initialized"));
        return pages;
    }

    private static List<String> spoken() {
        // The last TextToSpeech created is the one the service speaks through, so its recorded
        // list is what was read aloud.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void tapVoice(Activity toc, int row) {
        ListView list = (ListView) toc.findViewById(R.id.tocListView);
        // A freshly built row view is enough here, because performClick calls the voice button's
        // listener whether or not the view is attached.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_voice).performClick();
        // With an always-true condition, waitFor just idles the main looper once; the second call
        // also runs tasks that the first pass posted.
        TestSupport.waitFor(() -> true);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void tocsListTheIssueEntries() {
        // The daily list keeps its ad row first, in the order of the saved TOC.
        assertEquals(java.util.Arrays.asList("銀行廣告", "十二月三日港股回升", "十二月三日樓市新政策"), titles(openToc(TocActivity.class, "daily", "1")));
        assertEquals(java.util.Arrays.asList("十二月號經濟展望", "月刊訂閱 廣告", "十二月號投資心得", "十二月號讀者來信"),
                titles(openToc(TocMonthlyActivity.class, "monthly", "1")));
        // The other TOC screen, opened on the monthly folio, shows the same four entries.
        assertEquals(4, titles(openToc(TocOtherActivity.class, "monthly", "1")).size());
    }

    @Test
    public void tocScreensRecreatedFromASavedStateShowTheirEntries() {
        // Each screen class is paired with the folio it is opened on.
        for (Object[] screen : new Object[][]{{TocActivity.class, "daily"}, {TocMonthlyActivity.class, "monthly"}, {TocOtherActivity.class, "monthly"}}) {
            Activity first = openToc((Class<Activity>) screen[0], (String) screen[1], "1");
            // Passing a Bundle to setup makes the screen start as if recreated from saved state,
            // with the same intent as the first one.
            ActivityController<Activity> again = Robolectric.buildActivity((Class<Activity>) screen[0], first.getIntent()).setup(new Bundle());
            assertEquals(titles(first), titles(again.get()));
            // The close button must finish the recreated screen.
            again.get().findViewById(R.id.btn_tocClose).performClick();
            assertTrue(again.get().isFinishing());
            // Takes the recreated screen through its full lifecycle before the next screen class
            // is tried.
            again.pause().stop().destroy();
        }
    }

    @Test
    public void landscapeReadingOrderGoesOnPastASectionThatEndsWithoutArticles() throws Exception {
        TocActivity first = openToc(TocActivity.class, "daily", "1");
        // Page 3 hands its article to page 4 and closes the first section, which then ends on a
        // spread's first page with nothing to read.
        File file = new File(Config.rootPath + "/daily/Pdf/20241203/20241203_daily_toc.json");
        // Reads the TOC JSON that the download saved for issue 20241203.
        JSONObject toc = new OpenJSON(file.getPath()).read();
        JSONArray sections = toc.getJSONArray("sections");
        // The first and second pages of the second section.
        JSONObject page3 = sections.getJSONObject(1).getJSONArray("pages").getJSONObject(0);
        JSONObject page4 = sections.getJSONObject(1).getJSONArray("pages").getJSONObject(1);
        // JSONObject.remove returns the removed array, so page 3's articles move to page 4 in one
        // step.
        page4.put("articles", page3.remove("articles"));
        // Page 3, now without articles, becomes the last page of the first section.
        sections.getJSONObject(0).getJSONArray("pages").put(page3);
        // The second section is left with only page 4.
        sections.getJSONObject(1).put("pages", new JSONArray().put(page4));
        // Written back before the landscape screen is built, so that screen reads the edited TOC.
        Files.write(file.toPath(), toc.toString().getBytes(StandardCharsets.UTF_8));

        // Later activities in this test get the landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        TocActivity landscape = Robolectric.buildActivity(TocActivity.class, first.getIntent()).setup().get();
        landscape.onVoice(1);
        // The landscape page list sent to the service must go from page 1 on to page 4, past page
        // 3, which ends the first section with nothing to read.
        assertEquals(java.util.Arrays.asList(1, 4), startedService(TocTTSService.class).getSerializableExtra("autopageListLandScape"));
    }

    @Test
    public void monthlyTapReturnsItsPage() {
        TocMonthlyActivity toc = openToc(TocMonthlyActivity.class, "monthly", "1");
        ListView list = (ListView) toc.findViewById(R.id.tocListView);
        // Tapping row 3, the readers' letters entry, finishes the screen with a result.
        list.performItemClick(null, 3, 3);
        assertTrue(toc.isFinishing());
        // The result carries the page as an int extra; 0 is only the default when it is missing.
        assertEquals(3, shadowOf(toc).getResultIntent().getIntExtra("PAGENO", 0));
    }

    @Test
    public void recycledRowsShowTheirButtons() {
        TocActivity daily = openToc(TocActivity.class, "daily", "1");
        ListView list = (ListView) daily.findViewById(R.id.tocListView);
        // Row 0 of the daily list is the ad, which has no voice button.
        View adRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, adRow.findViewById(R.id.btn_voice).getVisibility());
        // The ad row's view is passed back as the recycled view for an article row, which must
        // show all its buttons again.
        View article = list.getAdapter().getView(1, adRow, list);
        assertEquals(View.VISIBLE, article.findViewById(R.id.btn_voice).getVisibility());
        assertEquals(View.VISIBLE, article.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, article.findViewById(R.id.btn_detail).getVisibility());
        // The article's view, recycled for the ad row again, must show the link button once more.
        assertEquals("an ad row shows its link again", View.VISIBLE, list.getAdapter().getView(0, article, list).findViewById(R.id.btn_url).getVisibility());

        TocMonthlyActivity monthly = openToc(TocMonthlyActivity.class, "monthly", "1");
        list = (ListView) monthly.findViewById(R.id.tocListView);
        // On the monthly list the ad is row 1.
        adRow = list.getAdapter().getView(1, null, list);
        assertEquals("an ad row has no voice button", View.GONE, adRow.findViewById(R.id.btn_voice).getVisibility());
        // The recycled ad view, reused for the article on row 2, gets its voice button back.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, adRow, list).findViewById(R.id.btn_voice).getVisibility());
    }

    @Test
    public void monthlyListMovesTheReaderToTheSpokenEntrysPage() {
        TocMonthlyActivity toc = openToc(TocMonthlyActivity.class, "monthly", "1");
        List<String> pages = readerPages(toc);
        // A NEXT command on the same state-change action must not move the reader.
        LocalBroadcastManager.getInstance(toc).sendBroadcast(new Intent(TTS.TTS_STATE_CHANGE_RECEIVER).putExtra(TTS.ACTION_TYPE, TTS.ACTION_TYPE_NEXT));
        // Idles the looper once, so the broadcast is handled before the list is checked.
        TestSupport.waitFor(() -> true);
        assertTrue("a next command is not a state notice", pages.isEmpty());
        // Asks the screen to scroll to entry 2, the investment article, whose page is then sent to
        // the reader.
        LocalBroadcastManager.getInstance(toc).sendBroadcast(new Intent(TTS.TTS_STATE_CHANGE_RECEIVER)
                .putExtra(TTS.ACTION_TYPE, TTS.ACTION_TYPE_SCROLL_TO_SPEECH).putExtra("TOC_INDEX", 2));
        TestSupport.waitFor(() -> !pages.isEmpty());
        assertEquals(Collections.singletonList("1"), pages);
    }

    @Test
    public void articleViewShowsTheTextAndKeepsTheFontSize() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        ListView list = (ListView) toc.findViewById(R.id.tocListView);
        // Row 1 is the first daily article; its detail button starts ArticleDetailActivity, whose
        // intent is reused twice below.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_detail).performClick();
        Intent detail = shadowOf(toc).getNextStartedActivity();
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, detail).setup().get();
        assertTrue(((TextView) article.findViewById(R.id.article_detail_content)).getText().toString().contains("恒指今日高開"));
        // Moves the font-size control to progress 30 as a user would.
        article.onProgressChanged(null, 30, true);

        article = Robolectric.buildActivity(ArticleDetailActivity.class, detail).setup().get();
        TextView content = (TextView) article.findViewById(R.id.article_detail_content);
        // A new screen built from the same intent must come up at 25 sp, converted to pixels with
        // scaledDensity, so the size set above was saved.
        assertEquals(25 * article.getResources().getDisplayMetrics().scaledDensity, content.getTextSize(), 0.1f);
    }

    @Test
    public void dailyReadsArticlesPageByPageAndSkipsAds() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        List<String> pages = readerPages(toc);
        // Registered before onVoice, so the screen's bind reaches this instance.
        TocTTSService service = serviceFor(TocTTSService.class);
        // Starts reading at row 1, the first article after the ad.
        toc.onVoice(1);
        start(service);
        // Waits for the last sentence of the last article.
        TestSupport.waitFor(() -> spoken().contains("市場關注議息結果"));

        List<String> said = spoken();
        // Each article's title and first line arrive as one text joined by a newline, and its
        // later sentences follow one by one; the ad is never read.
        assertEquals(java.util.Arrays.asList("十二月三日港股回升\n恒指今日高開", "成交額增加", "市場氣氛好轉",
                "十二月三日樓市新政策\n政府公布新措施", "首置買家受惠",
                "十二月三日本地消息\n天文台預測明日天晴", "氣溫回升",
                "十二月三日外匯走勢\n美元兌日圓上升", "市場關注議息結果"), said);
        // One page broadcast is expected for each of pages 1 and 2 as the reading moves on.
        assertEquals("the reader turns to the next pages", java.util.Arrays.asList("1", "2"), pages);
        // Either flag shows that reading stopped once there were no more articles.
        assertTrue("it ends after the last page with articles", service.getTtsStop() || !service.isSpeaking());
    }

    @Test
    public void tappingAgainStopsAndTheLockScreenServiceRuns() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        TocTTSService service = serviceFor(TocTTSService.class);
        toc.onVoice(1);
        boolean lockScreen = false;
        // getAllStartedServices does not use up the recorded starts, so start() can still find the
        // reading service's start later.
        for (Intent started : shadowOf(app()).getAllStartedServices())
            lockScreen |= started.getComponent().getClassName().equals(LockScreenService.class.getName());
        assertTrue("reading aloud starts the lock-screen player service", lockScreen);
        start(service);
        // A second tap on the same row's voice button stops the reading.
        tapVoice(toc, 1);
        // start() leaves every sentence after the first queued, so the stop comes after exactly
        // one.
        assertEquals(1, spoken().size());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    @Test
    public void playerNextAndPrevChangeTheArticle() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        TocTTSService service = serviceFor(TocTTSService.class);
        toc.onVoice(1);
        start(service);
        // The player controls arrive as app-wide broadcasts, not through the local broadcast
        // manager.
        app().sendBroadcast(new Intent("com.ixbevo.universalreader.ACTION_CLICK_NEXT"));
        TestSupport.waitFor(() -> spoken().contains("十二月三日樓市新政策\n政府公布新措施"));
        // Next jumps to the following article, so the first article's later sentences are never
        // spoken.
        assertFalse("the rest of the first article is skipped", spoken().contains("市場氣氛好轉"));
    }

    @Test
    public void playerNextSkipsTheAdAtTheTopOfTheNextPage() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        TocTTSService service = serviceFor(TocTTSService.class);
        // Reading starts at the second daily article, so Next has to cross onto the next page,
        // which opens with an ad.
        toc.onVoice(2);
        start(service);
        app().sendBroadcast(new Intent("com.ixbevo.universalreader.ACTION_CLICK_NEXT"));
        TestSupport.waitFor(() -> spoken().contains("十二月三日本地消息\n天文台預測明日天晴"));
        // The property article must be spoken only once, as its start at row 2, not again after
        // Next.
        assertEquals("the ad is skipped, not the article read again", 1, Collections.frequency(spoken(), "十二月三日樓市新政策\n政府公布新措施"));
    }

    @Test
    public void monthlyVoiceReadsTheChosenArticle() {
        TocMonthlyActivity toc = openToc(TocMonthlyActivity.class, "monthly", "1");
        TocMonthlyTTSService service = serviceFor(TocMonthlyTTSService.class);
        // Row 2 of the monthly list is the investment article.
        toc.onVoice(2);
        start(service);
        // The first sentence is spoken as soon as start() returns.
        assertEquals("十二月號投資心得\n分散投資可減低風險", spoken().get(0));
        // Previous goes back to the first article, past the ad on row 1.
        app().sendBroadcast(new Intent("com.ixbevo.universalreader.ACTION_CLICK_PREV"));
        TestSupport.waitFor(() -> spoken().contains("十二月號經濟展望\n明年經濟穩中有升"));
    }

    @Test
    public void choosingAVoicedLanguageAfterAVoicelessOneReadsTheArticle() {
        TocMonthlyActivity toc = openToc(TocMonthlyActivity.class, "monthly", "1");
        TocMonthlyTTSService service = serviceFor(TocMonthlyTTSService.class);
        toc.onVoice(2);
        // No locale was added, so the device has no voice for the default Cantonese.
        startWithTheDevicesVoices(service);
        // The player's play, with nothing prepared, does nothing.
        LocalBroadcastManager.getInstance(toc).sendBroadcast(new Intent(TTS.TTS_STATE_CHANGE_RECEIVER).putExtra(TTS.ACTION_TYPE, TTS.ACTION_TYPE_PLAY));
        TestSupport.waitFor(() -> true);
        assertTrue("the default Cantonese has no voice here", spoken().isEmpty());
        // Gives the device a Chinese voice, then picks the Mandarin button, which must prepare and
        // read the chosen article.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        toc.findViewById(R.id.mandarin).performClick();
        TestSupport.waitFor(() -> !spoken().isEmpty());
        assertEquals("十二月號投資心得\n分散投資可減低風險", spoken().get(0));
    }

    @Test
    public void readingServicesRestartedWithoutTheirIntentKeepRunning() {
        // A null intent is what the system passes when it restarts a sticky service; the test
        // passes if neither call throws.
        Robolectric.buildService(TocTTSService.class).create().get().onStartCommand(null, 0, 1);
        Robolectric.buildService(TocMonthlyTTSService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void anArticleMissingFromTheContentIsSkipped() throws Exception {
        TocActivity first = openToc(TocActivity.class, "daily", "1");
        // The content JSON of the same daily issue.
        File file = new File(Config.rootPath + "/daily/Pdf/20241203/20241203_daily_content.json");
        JSONObject content = new OpenJSON(file.getPath()).read();
        // Drops the first article from the first page's content, while the TOC still lists it.
        content.getJSONArray("pages").getJSONObject(0).getJSONArray("articles").remove(0);
        Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        // A new screen is opened so that the service reads the edited content.
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, first.getIntent()).setup().get();
        TocTTSService service = serviceFor(TocTTSService.class);
        toc.onVoice(1);
        start(service);
        TestSupport.waitFor(() -> spoken().contains("十二月三日樓市新政策\n政府公布新措施"));
        // The article with no content is skipped, and reading goes on with the next one.
        assertFalse(spoken().contains("十二月三日港股回升\n恒指今日高開"));
    }

    @Test
    public void spokenDecimalsGetOneSpaceEach() {
        // One space goes before each decimal number, so "升1.5%" becomes "升 1.5%" and "共11.5%"
        // becomes "共 11.5%", with no extra space inside 11.5.
        assertEquals("升 1.5%，再升 1.5%，共 11.5%", TTSSetting.addSpaceBeforeDecimal("升1.5%，再升1.5%，共11.5%"));
    }

    @Test
    public void closingTheReaderRemovesThePlayerNotification() {
        TocActivity toc = openToc(TocActivity.class, "daily", "1");
        // Starting to read posts the player notification even without a bound service.
        toc.onVoice(1);
        android.app.NotificationManager manager = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        // The reader's intent for the same daily issue 20241203, read left to right.
        Intent intent = new Intent().putExtra("ISSUENO", "20241203").putExtra("SECTION", "daily").putExtra("ISRTL", "false").putExtra("FOLIO", "daily");
        // The reader is taken through its whole lifecycle up to destroy, which must remove the
        // notification.
        Robolectric.buildActivity(MultiplePDFViewAct.class, intent).setup().pause().stop().destroy();
        TestSupport.waitFor(() -> true);
        assertEquals(0, shadowOf(manager).size());
        // The player singleton's notification field must be cleared, so the next use builds a new
        // one.
        assertNull("the player is built again next time", ReaderTest.readField(TTSNotificationPlayControl.getInstance(toc), "notification"));
    }
}
