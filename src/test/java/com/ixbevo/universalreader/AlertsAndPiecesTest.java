/*
 * Robolectric tests for the custom alert check service, push notifications, the tutorial, two API
 * tasks and several list and pager adapters. The alert tests give the server an alert built by
 * alert(), or write a pending one into CustomAlertCheckService's shared preferences. They then run
 * the service by hand with checkAlerts and count the dialogs shown. settle waits a fixed time
 * wherever a test must show that nothing more appears. The other tests open a screen through
 * TestSupport and check what its adapters, intents and notifications hold.
 */
package com.ixbevo.universalreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.TutorialActivity;
import com.ixbevo.universalreader.activities.WelcomeActivity;
import com.ixbevo.universalreader.adapter.FeedbackAdapter;
import com.ixbevo.universalreader.adapter.ImageSlideAdapter;
import com.ixbevo.universalreader.adapter.InfiniteViewPagerAdapter;
import com.ixbevo.universalreader.adapter.SectionListAdapter;
import com.ixbevo.universalreader.api.ApiConfig;
import com.ixbevo.universalreader.api.ApiIssueAutoUpdate;
import com.ixbevo.universalreader.bean.AppConfig;
import com.ixbevo.universalreader.fragment.EditorFragment;
import com.ixbevo.universalreader.fragment.MainFragment;
import com.ixbevo.universalreader.fragment.SectionFragment;
import com.ixbevo.universalreader.util.Feedback;
import com.ixbevo.universalreader.util.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsAndPiecesTest {

    /**
     * Formats the alert window in the date form the alert JSON carries; Locale.US keeps the digits
     * ASCII whatever the default locale is.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Builds an alert whose window is given as millisecond offsets from now. alert(1, -3600000,
     * 3600000) is enabled and runs from one hour ago to one hour ahead, while alert(0, 0, 0) is
     * disabled with an empty window at now.
     */
    private static String alert(int enabled, long startOffset, long endOffset) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("enabled", enabled).put("title", "通告").put("message", "今晚系統維護")
                .put("buttonLabel", "知道了").put("startDate", DATE.format(new Date(now + startOffset)))
                .put("endDate", DATE.format(new Date(now + endOffset))).toString();
    }

    /**
     * A screen that checks for alerts while it is in front, and the check it starts.
     */
    private static ServiceController<CustomAlertCheckService> checkAlerts() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the service stays
        // alive until the caller destroys it.
        return Robolectric.buildService(CustomAlertCheckService.class).create().startCommand(0, 1);
    }

    private static void settle() {
        // A fixed 1.5-second wait for checks that something does not happen, where there is no
        // condition to wait for.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void serverAlertShowsOnceOnTheScreenInFront() throws Exception {
        // An enabled alert whose window covers now.
        TestSupport.server().setAlert(alert(1, -3600000, 3600000));
        TestSupport.launch();
        // A TutorialActivity in front gives the alert a screen to show on.
        Robolectric.buildActivity(TutorialActivity.class).setup();
        ServiceController<CustomAlertCheckService> check = checkAlerts();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("今晚系統維護", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // The first service is destroyed before the second check, so "shown once" must hold across
        // separate services and not just within one.
        check.destroy();

        checkAlerts();
        settle();
        // Only the first dialog may exist; the second check must not show the alert again.
        assertEquals("shown once", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pendingAlertShowsOnceAndAnExpiredOneIsDropped() throws Exception {
        // The server's alert is disabled, so any dialog below comes from the pending alert written
        // into preferences.
        TestSupport.server().setAlert(alert(0, 0, 0));
        TestSupport.launch();
        Robolectric.buildActivity(TutorialActivity.class).setup();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(CustomAlertCheckService.CUSTOM_ALERT_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The pending window runs from one minute ago to one hour ahead, so it is due now.
        prefs.edit().putString(CustomAlertCheckService.CUSTOM_ALERT_MESSAGE, "新功能推出")
                .putLong(CustomAlertCheckService.CUSTOM_ALERT_START_DATE, now - 60000)
                .putLong(CustomAlertCheckService.CUSTOM_ALERT_END_DATE, now + 3600000).commit();
        // Each check is destroyed right away, yet the first one still shows the pending alert
        // once, and the second must add nothing.
        checkAlerts().destroy();
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() == 1);
        checkAlerts().destroy();
        settle();
        assertEquals("not shown again on the next resume", 1, ShadowDialog.getShownDialogs().size());

        // Replaced by an expired window from two hours ago to one hour ago. It must not show, must
        // not leave a delayed task scheduled, and its start date must be removed from the
        // preferences.
        prefs.edit().putString(CustomAlertCheckService.CUSTOM_ALERT_MESSAGE, "已過期")
                .putLong(CustomAlertCheckService.CUSTOM_ALERT_START_DATE, now - 7200000)
                .putLong(CustomAlertCheckService.CUSTOM_ALERT_END_DATE, now - 3600000).commit();
        CustomAlertCheckService service = checkAlerts().get();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Reads the service's private delayedDisplayAlertTask field through ReaderTest.readField.
        assertFalse("no endless rescheduling", ((com.ixbevo.universalreader.util.DelayedRunnable) ReaderTest.readField(service, "delayedDisplayAlertTask")).isScheduled());
        assertFalse(prefs.contains(CustomAlertCheckService.CUSTOM_ALERT_START_DATE));
    }

    @Test
    public void aSecondStartLeavesOneCheckThatEndsWithTheService() throws Exception {
        TestSupport.launch();
        Robolectric.buildActivity(TutorialActivity.class).setup();
        // An interval of 1 makes checks repeat quickly. It is reset to 0 before the assertion, so
        // a failing assertion does not leave it for other tests.
        Config.alertMessageCheckInterval = 1;
        ServiceController<CustomAlertCheckService> check = checkAlerts();
        // A second start command, id 2, on the same service must not leave two checks running.
        check.startCommand(0, 2);
        settle();
        check.destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        // The alert is put on the server only after the service is destroyed. Two settles give any
        // surviving check time to fire, and the dialog count must not grow.
        TestSupport.server().setAlert(alert(1, -3600000, 3600000));
        settle();
        settle();
        Config.alertMessageCheckInterval = 0;
        assertEquals("no check runs once the service is gone", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensMain() throws Exception {
        // The push service is built directly and fed a data message carrying an alert field.
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("alert", "新一期已出版").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The alert text becomes the notification text. The notification uses the default channel
        // id from resources, and that channel must exist in the manager.
        assertEquals("新一期已出版", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertTrue("the channel exists", manager.getNotificationChannel(notification.getChannelId()) != null);
        // The intent saved behind the content intent names MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A second message adds a second notification. Sending each content intent must start the
        // same component, checked in turn on the application's started-activity queue.
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("alert", "月刊已出版").build());
        notification.contentIntent.send();
        assertEquals(open.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        shadowOf(manager).getAllNotifications().get(1).contentIntent.send();
        assertEquals("a later notification opens the app too", open.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        // MainActivity opened from that intent, in a process the launcher did not start, finishes
        // at once and sends the user to WelcomeActivity.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue("a process that the launcher has not started goes through it", tapped.isFinishing());
        Intent welcome = shadowOf(tapped).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // TestSupport.launch(welcome) returns the intent the welcome screen leads to, and
        // MainActivity built from it shows MainFragment in its container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch(welcome)).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof MainFragment);
    }

    @Test
    public void mainScreenShowsTheServerAlert() throws Exception {
        // The alert is set before the section opens, so the main screen's own start of the check
        // service can be seen.
        TestSupport.server().setAlert(alert(1, -3600000, 3600000));
        TestSupport.openSection("hkej");
        boolean started = false;
        // Scans every started service; |= keeps the flag true once any one of them is
        // CustomAlertCheckService.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            started |= service.getComponent().getClassName().equals(CustomAlertCheckService.class.getName());
        assertTrue(started);
        // Robolectric records started services without running them, so the check is run by hand
        // to show the alert.
        checkAlerts();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("今晚系統維護", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void guideOpensTheTutorialThatPagesAndCloses() {
        MainActivity main = TestSupport.openSection("hkej");
        // Tapping the guide row starts TutorialActivity.
        TestSupport.tapMenu(main, "guide");
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), guide.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, guide).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
        // The pager has one page per entry of Constants.tutorialPage. A jump to page 3 sticks, and
        // the close button finishes the screen.
        assertEquals(Constants.tutorialPage.length, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());
        tutorial.findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());

        // With SHOW_ALL_GUIDE set to false, the pager has a single page.
        tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent().putExtra("SHOW_ALL_GUIDE", false)).setup().get();
        assertEquals(1, ((ViewPager) tutorial.findViewById(R.id.tutorial_view_pager)).getAdapter().getCount());
    }

    @Test
    public void apiConfigAndAutoUpdateReadTheServer() {
        TestSupport.launch();
        final AppConfig[] config = new AppConfig[1];
        // The callback stores into a one-element array because a lambda can only assign through an
        // effectively final reference; the wait ends when the callback fires.
        new ApiConfig(Config.config_newURL, appConfig -> config[0] = appConfig).execute();
        TestSupport.waitFor(() -> config[0] != null);
        // The config read from the server gives the server's http base, with a trailing slash, as
        // host URL, and 3 download retries.
        assertEquals(TestSupport.server().httpBase() + "/", config[0].getHostUrl());
        assertEquals(3, config[0].getAutoDownloadRetry());

        final List<List<Issue>> issues = new ArrayList<List<Issue>>();
        // issues::add collects each list the callback delivers. The monthly list must come back
        // newest first: 202412, then 202411.
        new ApiIssueAutoUpdate(TestSupport.server().httpBase() + "/monthly/monthly_all_issue.json", "monthly", issues::add).execute();
        TestSupport.waitFor(() -> !issues.isEmpty());
        List<String> numbers = new ArrayList<String>();
        for (Issue issue : issues.get(0))
            numbers.add(issue.getIssueNo());
        assertEquals(Arrays.asList("202412", "202411"), numbers);
    }

    @Test
    public void pagerAdaptersShowTheirPages() {
        // The download section's screen only hosts these views. Its container is emptied and given
        // a ViewPager with a generated id, because a fragment pager adapter needs the container's
        // id for its pages.
        MainActivity main = TestSupport.openSection("download");
        ViewPager pager = new ViewPager(main);
        pager.setId(View.generateViewId());
        ((FrameLayout) main.findViewById(R.id.containerView)).removeAllViews();
        ((FrameLayout) main.findViewById(R.id.containerView)).addView(pager);
        pager.setAdapter(new ImageSlideAdapter(main.getSupportFragmentManager()));
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        // ImageSlideAdapter has 5 pages. Positions are zero-based, so position 2 shows
        // tutorial_03, the third image.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        TestSupport.waitFor(() -> true);
        // instantiateItem at a position the pager already holds returns the existing fragment,
        // whose view contains the image.
        ImageView image = (ImageView) ((EditorFragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.tutorialImage);
        assertEquals(R.drawable.tutorial_03, shadowOf(image.getDrawable()).getCreatedFromResId());

        // With two fragments the count is 2, and a position past the end gives null rather than
        // throwing. getItemPosition reports POSITION_NONE, so the pager rebuilds its pages
        // whenever the set changes.
        InfiniteViewPagerAdapter pages = new InfiniteViewPagerAdapter(main.getSupportFragmentManager());
        pages.setPagerFragments(Arrays.<android.support.v4.app.Fragment>asList(EditorFragment.newInstance(0), EditorFragment.newInstance(4)));
        assertEquals(2, pages.getCount());
        assertNull(pages.getItem(2));
        assertEquals(android.support.v4.view.PagerAdapter.POSITION_NONE, pages.getItemPosition(pages.getItem(0)));
    }

    @Test
    public void sectionGridRowsShowTheirOwnIssuesCovers() {
        MainActivity main = TestSupport.openSection("hkej");
        final ArrayList<Issue> issues = new ArrayList<Issue>();
        // Two daily issues with covers under the server's covers path. The first has no cached
        // image, and the second gets a small bitmap below.
        for (String issueNo : new String[]{"20241203", "20241202"}) {
            issues.add(new Issue(issueNo, "daily_" + issueNo, "", null, "", TestSupport.server().httpBase() + "/covers/daily/" + issueNo + ".png",
                    null, "false", null, "", issueNo, null, "", "daily", "DAILY", "12", "2024", "daily", "daily_" + issueNo));
        }
        // A 4 by 4 bitmap whose identity the final check compares with ==.
        Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        issues.get(1).setPImage(cached);
        SectionListAdapter adapter = new SectionListAdapter(main, R.layout.list_single, issues, new SectionFragment(), "daily");
        FrameLayout parent = new FrameLayout(main);
        // The row made for issue 0 starts loading that cover and is then reused at once for issue
        // 1. After issue 0's cover arrives, the row must still show issue 1's cached bitmap, so a
        // late load must not land on a reused row.
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        TestSupport.waitFor(() -> issues.get(0).getPImage() != null);
        assertTrue("the reused row shows the second issue's cached cover, after the first one's arrived",
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap() == cached);
    }

    @Test
    public void feedbackPreviewShowsAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Feedback> form = new ArrayList<Feedback>();
        // A heading row with code title and two question rows; only q1 has an answer.
        for (String[] row : new String[][]{{"讀者意見", "title"}, {"你喜歡的欄目", "q1"}, {"其他意見", "q2"}}) {
            Feedback item = new Feedback();
            item.displayName = row[0];
            item.code = row[1];
            form.add(item);
        }
        HashMap<String, String> answers = new HashMap<String, String>();
        answers.put("q1", "財經");
        FeedbackAdapter adapter = new FeedbackAdapter(context, form, answers, null, true);
        FrameLayout parent = new FrameLayout(context);
        View title = adapter.getView(0, null, parent);
        // A title row hides its answer view.
        assertEquals(View.GONE, title.findViewById(R.id.feedback_list_detail).getVisibility());
        // The text size of a fresh question row, kept to compare with the reused title view.
        float size = ((TextView) adapter.getView(1, null, parent).findViewById(R.id.feedback_list_title)).getTextSize();
        // Reusing the title row's view for a question must show the answer view again and undo the
        // title's text size.
        View answer = adapter.getView(1, title, parent);
        assertEquals("the title row's view, reused, shows the answer", View.VISIBLE, answer.findViewById(R.id.feedback_list_detail).getVisibility());
        assertEquals("財經", ((TextView) answer.findViewById(R.id.feedback_list_detail)).getText().toString());
        assertEquals(size, ((TextView) answer.findViewById(R.id.feedback_list_title)).getTextSize(), 0.01f);
        // A question with no entry in the answers map shows 沒有提供 as its answer.
        assertEquals("沒有提供", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.feedback_list_detail)).getText().toString());
    }
}
