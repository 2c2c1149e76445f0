/*
 * Robolectric tests that drive login, logout, the token checks made at start, plan checks and the
 * device limit through the real screens, against a server controlled through TestSupport. Most
 * tests open a section with TestSupport.openSection and then log in with login(). login() posts a
 * LoginLogoutEvent, takes the LoginActivity request that MainActivity started, fills and submits
 * the form, and hands a finished screen's result back to MainActivity. startedForResult consumes
 * queued requests, so each request can be taken only once. Assertions read the saved token and the
 * Globals flag, and TestSupport.launch restarts the app to test start-up behaviour.
 */
package com.ixbevo.universalreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.DeregisterActivity;
import com.ixbevo.universalreader.activities.LoginActivity;
import com.ixbevo.universalreader.activities.LogoutActivity;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.event.LoginLogoutEvent;
import com.ixbevo.universalreader.fragment.BaseIssueFragment;
import com.ixbevo.universalreader.fragment.LoginFragment;
import com.ixbevo.universalreader.stub.PublisherServer;
import com.ixbevo.universalreader.util.ConnectingServerUtil;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.OpenJSON;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Reads the Token field from the status JSON at Config.statusJSONPath, so assertions see what
     * the app saved on disk and not only the in-memory flag; after logout it is expected to be an
     * empty string.
     */
    private static String savedToken() throws Exception {
        return new OpenJSON(Config.statusJSONPath).read().getString("Token");
    }

    /**
     * Compares the code of each MyMenu row in the side menu's adapter and stops at the first
     * match; an empty menu or no match gives false.
     */
    private static boolean menuShows(MainActivity main, String code) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MyMenu) menu.getAdapter().getItem(i)).getCode().equals(code))
                return true;
        }
        return false;
    }

    /**
     * The next screen of the given class that was started for a result.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult request;
        // Each call takes the next queued request, so requests for other screens are consumed and
        // lost on the way. When the queue runs out without a match the result is null, which
        // callers assert to show a screen was not opened.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !request.intent.getComponent().getClassName().equals(screen.getName()));
        return request;
    }

    /**
     * Logs in through the login screen that MainActivity opens, and hands its result back.
     */
    private static LoginActivity login(MainActivity main, String email, String password) {
        // MainActivity answers a LoginLogoutEvent of true by starting LoginActivity for a result,
        // and that request is then pulled from its queue.
        EventBus.getDefault().post(new LoginLogoutEvent(true));
        ShadowActivity.IntentForResult request = startedForResult(main, LoginActivity.class);
        // Built from the request's own intent so the login screen gets whatever extras
        // MainActivity put in it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_save)).setChecked(true);
        login.findViewById(R.id.buttonOK).performClick();
        // Either outcome ends the wait: a successful login finishes the screen, and a rejected or
        // unsent one writes an error message. This lets the same helper serve the form-error test.
        TestSupport.waitFor(() -> login.isFinishing() || ((TextView) login.findViewById(R.id.error_message)).length() > 0);
        // Only a finished screen has a result to hand back; on an error the screen stays open and
        // is returned so the caller can read its message.
        if (login.isFinishing())
            shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    @Test
    public void loginKeepsTheTokenAndShowsLogout() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        login(main, "reader@example.com", "secret123");
        // A login that MainActivity accepted sets the shared flag, saves a non-empty token and
        // swaps the menu's login row for a logout row.
        assertTrue(Globals.getInstance().getIsLogin());
        assertFalse(savedToken().isEmpty());
        assertTrue(menuShows(main, "logout"));
        assertFalse(menuShows(main, "login"));
    }

    @Test
    public void loginFormErrors() {
        MainActivity main = TestSupport.openSection("hkej");
        // A wrong password comes back as the inputincorrect message and leaves the user logged
        // out.
        LoginActivity login = login(main, "reader@example.com", "wrong");
        assertEquals(main.getString(R.string.inputincorrect), ((TextView) login.findViewById(R.id.error_message)).getText().toString());
        assertFalse(Globals.getInstance().getIsLogin());

        // Each call posts a new login event and builds a fresh screen, so every form starts empty.
        // A malformed email and an empty password each get their own message.
        login = login(main, "not-an-email", "secret123");
        assertEquals(main.getString(R.string.inputemail), ((TextView) login.findViewById(R.id.error_message)).getText().toString());
        login = login(main, "reader@example.com", "");
        assertEquals(main.getString(R.string.inputpassword), ((TextView) login.findViewById(R.id.error_message)).getText().toString());

        // With no active network the login is refused with the withoutnetwork message. The OK
        // button must stay enabled so the user can retry once online.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login = login(main, "reader@example.com", "secret123");
        assertEquals(main.getString(R.string.withoutnetwork), ((TextView) login.findViewById(R.id.error_message)).getText().toString());
        assertTrue("it can be tried again", login.findViewById(R.id.buttonOK).isEnabled());
    }

    @Test
    public void logoutClearsTheToken() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        login(main, "reader@example.com", "secret123");

        // A LoginLogoutEvent of false asks MainActivity for the logout screen, which must show the
        // logged-in email.
        EventBus.getDefault().post(new LoginLogoutEvent(false));
        ShadowActivity.IntentForResult request = startedForResult(main, LogoutActivity.class);
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, request.intent).setup().get();
        assertTrue(((TextView) logout.findViewById(R.id.txt_email)).getText().toString().endsWith("reader@example.com"));
        logout.findViewById(R.id.btn_OK).performClick();
        // The logout screen's result is handed back by hand, and the token and flag are checked
        // only after MainActivity has received it.
        shadowOf(main).receiveResult(request.intent, shadowOf(logout).getResultCode(), shadowOf(logout).getResultIntent());

        assertEquals("", savedToken());
        assertFalse(Globals.getInstance().getIsLogin());
        // A fresh start must not log the user back in from anything left on disk.
        TestSupport.launch();
        assertFalse("the next start is logged out", Globals.getInstance().getIsLogin());
    }

    @Test
    public void startWithRevokedTokenLogsInAgain() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        login(main, "reader@example.com", "secret123");
        // The saved token is revoked on the server, so the start-up check must reject it and a
        // silent login must replace it; the wait ends once the saved token differs.
        String revoked = savedToken();
        TestSupport.server().revokeToken(revoked);

        TestSupport.launch();
        TestSupport.waitFor(() -> !savedToken().equals(revoked));
        assertTrue(Globals.getInstance().getIsLogin());
        assertFalse(savedToken().isEmpty());
    }

    /**
     * A silent login at start that gets an error page, an answer without a token or no answer at
     * all leaves the user logged out and goes on to the main screen; a later one logs in.
     */
    @Test
    public void startLoginThatFailsLeavesTheUserLoggedOut() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        login(main, "reader@example.com", "secret123");
        // Revoking the token first makes each start below try a silent login instead of accepting
        // the saved token.
        PublisherServer server = TestSupport.server();
        server.revokeToken(savedToken());
        try {
            // Three bad answers in turn: a page the server does not have, the logout URL (whose
            // answer carries no token), and a stalled server that gives no answer.
            for (String answer : new String[]{server.httpsBase() + "/api/missing", Config.logoutURL, "https://" + TestSupport.stalledServer("")}) {
                // Routes the login endpoint to this round's bad answer.
                server.move("/api/login", answer);
                // The flag is set true before each start, so the assertion shows that this start
                // cleared it and not an earlier one.
                Globals.getInstance().setIsLogin(true);
                TestSupport.launch();
                assertFalse(answer, Globals.getInstance().getIsLogin());
            }
        } finally {
            // A null target restores the endpoint, and because this is in finally it happens even
            // when an assertion fails.
            server.move("/api/login", null);
        }
        // With the endpoint restored, a start with the same revoked token now logs in silently.
        TestSupport.launch();
        assertTrue("a later login goes through", Globals.getInstance().getIsLogin());
    }

    @Test
    public void startWhoseTokenCheckGetsNoAnswerGoesOnWithTheSavedLogin() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        login(main, "reader@example.com", "secret123");
        // The token check is routed to a stalled server, so it gets no answer at start.
        TestSupport.server().move("/api/verify", "https://" + TestSupport.stalledServer(""));
        try {
            // launch returns the intent the start ended on. It must be MainActivity rather than a
            // login screen, and the saved login must stay in force.
            assertEquals(MainActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
        } finally {
            TestSupport.server().move("/api/verify", null);
        }
        assertTrue(Globals.getInstance().getIsLogin());
    }

    /**
     * A plan check that ends after the user has gone to another list is dropped.
     */
    @Test
    public void checksThatEndAfterTheUserLeftTheListAreDropped() {
        MainActivity main = TestSupport.openSection("daily");
        login(main, "single@example.com", "secret456");
        // Another device now holds the single-device account's slot, so tapping the latest daily
        // issue starts a plan check that hits the device limit.
        TestSupport.server().useDevice("single@example.com", "another-phone");
        BaseIssueFragment detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        TestSupport.rows(detail.getView(), R.id.detail_recycler_view);
        detail.onIssueItemClick(TestSupport.latestIssues(main, "daily").get(0));
        // The user switches to the monthly list while the check is still running, and the wait
        // lasts until ConnectingServerUtil reports no check in progress.
        TestSupport.tapMenu(main, "monthly");
        TestSupport.waitFor(() -> !ConnectingServerUtil.isConnectingServer());
        // The late device-limit answer must not open the deregister screen over the other list.
        assertEquals(null, startedForResult(main, DeregisterActivity.class));

        // Second half: a reader with a free device downloads the latest daily issue first.
        main = TestSupport.openSection("daily");
        login(main, "reader@example.com", "secret123");
        Issue issue = TestSupport.latestIssues(main, "daily").get(0);
        TestSupport.download(issue);
        // A plan check that gets no answer in time opens the downloaded copy.
        Config.serviceplanURL = "https://" + TestSupport.stalledServer("");
        // Both timeouts are set to 500 so the check against the stalled server ends quickly.
        Config.servicePlanConnectTimeout = Config.servicePlanReadTimeout = 500;
        detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // The issue is tapped as the downloaded copy from PDFStatus, so a check with no answer
        // would open that file.
        detail.onIssueItemClick(PDFStatus.getIssuePDF("daily", issue.getProductId()));
        TestSupport.tapMenu(main, "monthly");
        TestSupport.waitFor(() -> !ConnectingServerUtil.isConnectingServer());
        // Drains every started screen, and none may be the PDF reader, since the list it belonged
        // to is no longer shown.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity())
            assertFalse("the reader does not open over the other list", started.getComponent().getClassName().equals(MultiplePDFViewAct.class.getName()));
    }

    @Test
    public void loginFormReportsAFailedLoginAndIgnoresAnAnswerAfterItWasLeft() {
        MainActivity main = TestSupport.openSection("hkej");
        // The login URL points to a page the server lacks, so the form's login fails and shows a
        // Login failed toast.
        Config.loginURL = TestSupport.server().httpsBase() + "/api/missing";
        LoginFragment form = new LoginFragment();
        // commitNow attaches the form at once, so its view exists for the lines that follow.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.containerView, form).commitNow();
        ((EditText) form.getView().findViewById(R.id.input_email)).setText("reader@example.com");
        ((EditText) form.getView().findViewById(R.id.input_password)).setText("secret123");
        form.getView().findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

        // The second attempt shows a progress dialog. Switching to monthly leaves the form, and
        // the wait passes only once that dialog is gone, so a late answer must not keep it up.
        form.getView().findViewById(R.id.btn_login).performClick();
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.tapMenu(main, "monthly");
        TestSupport.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void deviceLimitOpensDeregisterAndResetFreesTheDevice() throws Exception {
        MainActivity main = TestSupport.openSection("daily");
        login(main, "single@example.com", "secret456");
        // The single-device account's slot is taken by another device, so tapping an issue hits
        // the device limit.
        TestSupport.server().useDevice("single@example.com", "another-phone");
        BaseIssueFragment detail = (BaseIssueFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        TestSupport.rows(detail.getView(), R.id.detail_recycler_view);
        Issue issue = TestSupport.latestIssues(main, "daily").get(0);

        detail.onIssueItemClick(issue);
        // Uses peek, which leaves the request queued so startedForResult can take it next.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && shadowOf(main).peekNextStartedActivity().getComponent().getClassName().equals(DeregisterActivity.class.getName()));
        ShadowActivity.IntentForResult request = startedForResult(main, DeregisterActivity.class);
        // The limit reaches the deregister screen as error code 118.
        assertEquals("118", request.intent.getStringExtra("errorCode"));

        DeregisterActivity deregister = Robolectric.buildActivity(DeregisterActivity.class, request.intent).setup().get();
        // Reset frees the device, and the screen finishes with RESULT_OK.
        deregister.findViewById(R.id.btn_reset).performClick();
        TestSupport.waitFor(() -> deregister.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(deregister).getResultCode());

        // A second tap must pass the plan check: an alert dialog appears and no new deregister
        // request is queued.
        detail.onIssueItemClick(issue);
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue("the plan now allows the download", org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, startedForResult(main, DeregisterActivity.class));
    }
}
