/*
 * Robolectric tests of the settings screen, each checking that a choice reaches the code that uses
 * it. The helpers row and choice find controls by their visible labels. The helper open clicks a
 * row and waits until the settings list is replaced by that row's sub-page. Effects are then
 * checked where they are used, such as the reader's double-tap zoom, TTSSetting, the article view,
 * StorageManager, the download records and the account screens.
 */
package com.ixbevo.universalreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixbevo.universalreader.activities.ArticleDetailActivity;
import com.ixbevo.universalreader.activities.LoginActivity;
import com.ixbevo.universalreader.activities.LogoutActivity;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.fragment.SettingsContentFragment;
import com.ixbevo.universalreader.util.ArticleFontSetting;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.StorageManager;
import com.ixbevo.universalreader.util.TTSSetting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The settings row with the given name: the child of a settings section that holds the label.
     */
    private static View row(MainActivity main, String name) {
        View content = main.findViewById(R.id.settingContent);
        for (int id : new int[]{R.id.listView0, R.id.listView1, R.id.listView2}) {
            ViewGroup section = (ViewGroup) content.findViewById(id);
            for (int i = 0; section != null && i < section.getChildCount(); i++) {
                TextView label = (TextView) section.getChildAt(i).findViewById(R.id.settingname);
                if (label.getText().toString().equals(name))
                    return section.getChildAt(i);
            }
        }
        return null;
    }

    private static RadioButton choice(MainActivity main, String label) {
        // Returns the radio button whose text matches, or null. If the sub-page's root is not a
        // RadioGroup, the group is taken as the root's third child.
        ViewGroup group = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.settingContent).getView();
        if (!(group instanceof android.widget.RadioGroup))
            group = (ViewGroup) group.getChildAt(2);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(label))
                return (RadioButton) group.getChildAt(i);
        }
        return null;
    }

    /**
     * Opening settings only starts building the rows, so this polls until the zoom row is there.
     */
    private static MainActivity settings() {
        MainActivity main = TestSupport.openSection("settings");
        TestSupport.waitFor(() -> row(main, "預設放大倍數") != null);
        return main;
    }

    private static void open(MainActivity main, String row) {
        row(main, row).performClick();
        // The sub-page replaces SettingsContentFragment in the same container, so waiting for a
        // different fragment there means the sub-page is showing.
        TestSupport.waitFor(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.settingContent) instanceof SettingsContentFragment));
    }

    @Test
    public void zoomChoiceIsWhatTheReaderDoubleTapsTo() {
        MainActivity main = settings();
        open(main, "預設放大倍數");
        assertEquals(View.VISIBLE, main.findViewById(R.id.secondheader).getVisibility());
        choice(main, "3 倍").performClick();

        // Back must restore the settings list and swap the second header for the first.
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.settingContent) instanceof SettingsContentFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.firstheader).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.secondheader).getVisibility());

        MultiplePDFViewAct reader = ReaderTest.open("daily").get();
        // A bare PDFLayout receives the double tap, so its zoom afterwards is just the chosen 3×
        // setting.
        com.radaee.myview.PDFLayout layout = new com.radaee.myview.PDFLayout();
        reader.OnPDFDoubleTapped(layout, 10, 10);
        assertEquals(3f, layout.vGetZoom(), 0.01f);
    }

    @Test
    public void readingAloudOptionsGoToTTSSetting() {
        MainActivity main = settings();
        open(main, "朗讀功能選項");
        choice(main, "普通話").performClick();
        assertEquals(TTSSetting.LANG_MANDARIN, TTSSetting.getTextToSpeechLanguage(main));
        // The speed bar is the sub-page root's second child. Calling its listener with progress 15
        // must store the rate as the string "15".
        SeekBar speed = (SeekBar) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.settingContent).getView()).getChildAt(1);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 15, true);
        assertEquals("15", TTSSetting.getTextToSpeechRate(main));
    }

    @Test
    public void nightModeAndFontSizeReachTheArticleView() {
        MainActivity main = settings();
        ((ToggleButton) row(main, "純文字介面夜間閱讀模式").findViewById(R.id.setting_toggle)).performClick();
        SeekBar size = (SeekBar) row(main, "純文字介面字體大小").findViewById(R.id.setting_font_size);
        // Night mode must give white article text. Progress 30 must give a text size of 25 ×
        // scaledDensity pixels.
        size.setProgress(30);

        Intent intent = new Intent().putExtra("title", "標題").putExtra("author", "").putExtra("content", "內文");
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        TextView content = (TextView) article.findViewById(R.id.article_detail_content);
        assertEquals(Color.WHITE, content.getCurrentTextColor());
        assertEquals(25 * article.getResources().getDisplayMetrics().scaledDensity, content.getTextSize(), 0.1f);
    }

    @Test
    public void storageToggleSwitchesTheAlert() {
        MainActivity main = settings();
        open(main, "關於信報");
        main.onBackPressed();
        // Night mode was never switched on here, so after visiting a sub-page it must still read
        // false. The storage alert starts true, and one toggle turns it off.
        assertFalse("each toggle keeps its own value after a sub-page", ArticleFontSetting.isNightModel(main));
        assertTrue(StorageManager.getAlert(main));
        ((ToggleButton) row(main, "儲存容量提示").findViewById(R.id.setting_toggle)).performClick();
        assertFalse(StorageManager.getAlert(main));
    }

    @Test
    public void spaceManagementKeepsOnlyRecentDownloads() throws Exception {
        MainActivity main = TestSupport.openSection("hkej");
        List<Issue> issues = TestSupport.latestIssues(main, "daily");
        TestSupport.download(issues.get(0), issues.get(1));
        JSONObject index = new OpenJSON(Config.downloadJSONPath).read();
        // Backdates only the second download's downloaddate and writes the whole index back. Space
        // management should then count that issue as old and the first as recent.
        index.getJSONObject("daily").getJSONObject(issues.get(1).getProductId()).put("downloaddate", "2000-01-01 08:00:00");
        try (FileWriter out = new FileWriter(Config.downloadJSONPath)) {
            out.write(index.toString());
        }

        main = settings();
        open(main, "下載空間管理");
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.settingContent).getView();
        // A RecyclerView creates its child views only after measure and layout, so getChildAt(1)
        // would be null without these calls.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(1).performClick();
        // Confirming removes the old issue's record and folder, while the recent issue keeps both.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);

        assertNull(PDFStatus.getPDF("daily", issues.get(1).getProductId()));
        assertFalse(new File(Config.rootPath + "/daily/Pdf/" + issues.get(1).getIssueNo()).exists());
        assertNotNull(PDFStatus.getPDF("daily", issues.get(0).getProductId()));
        assertTrue(new File(Config.rootPath + "/daily/Pdf/" + issues.get(0).getIssueNo()).exists());
    }

    @Test
    public void loginAndLogoutRowsOpenTheirScreens() {
        MainActivity main = settings();
        row(main, "登入").performClick();
        assertEquals(LoginActivity.class.getName(), AccountTest.startedForResult(main, LoginActivity.class).intent.getComponent().getClassName());

        Globals.getInstance().setIsLogin(true);
        // Logging in rebuilds the rows, so an account row appears and the logout row opens
        // LogoutActivity.
        main.loginSuccess("reader@example.com", "token");
        assertNotNull("the settings rows follow the login", row(main, "我的帳戶"));
        row(main, "登出").performClick();
        assertNotNull(AccountTest.startedForResult(main, LogoutActivity.class));
    }
}
