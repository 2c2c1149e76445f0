/*
 * Robolectric tests that run the WelcomeActivity launcher until it finishes and check which
 * MainActivity section it opens. The static block starts the local publisher server before any
 * activity is built. Each test goes through startFromLauncher, which returns the intent the
 * launcher started. The online test then opens MainActivity with that intent and checks the
 * downloaded menu and icons. The offline test clears the network first, so the launcher picks the
 * download section instead.
 */
package com.ixbevo.universalreader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static {
        // Runs when the class loads, before any test, so the launcher's configuration download can
        // reach the server.
        TestSupport.server();
    }

    /**
     * Builds and sets up the launcher, waits for it to finish, and returns the intent it started,
     * after checking that it targets MainActivity.
     */
    private Intent startFromLauncher() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final WelcomeActivity activity = welcome.get();
        ShadowActivity shadow = shadowOf(activity);
        // The launcher finishes only after its background work, so the main looper is run until it
        // does, for up to 20 s.
        TestSupport.waitFor(() -> activity.isFinishing());
        // Takes the first activity start that the shadow recorded; null means the launcher
        // finished without starting anything.
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void onlineStartDownloadsConfigAndShowsItsMenu() {
        Intent next = startFromLauncher();
        assertEquals("hkej", next.getStringExtra("SECTION"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        List<String> names = new ArrayList<String>();
        // Collects every row's name from the adapter, not from laid-out children, so rows below
        // the visible area count too.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            names.add(((MyMenu) menu.getAdapter().getItem(i)).getName());
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("主頁", "日報", "月刊", "我的下載", "登入", "設定")));
        // The downloaded configuration points the app's host at the local server, not at a remote
        // one.
        assertTrue(Config.hostURL.startsWith("http://localhost:"));
        // The icons are unzipped in the background and may land after the menu shows, so the test
        // waits for the file before decoding it.
        TestSupport.waitFor(() -> new java.io.File(Config.iconPath + "daily.png").exists());
        assertNotNull("icon from the unzipped icon.zip", MyMenu.getBitmapFromFile("daily.png"));
    }

    @Test
    public void offlineStartOpensMyDownloads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent next = startFromLauncher();
        assertEquals("download", next.getStringExtra("SECTION"));
    }
}
