/*
 * Builds the settings screen as rows inflated into LinearLayout sections from lists of
 * SettingsItem, where each item pairs a display label with a key string. setupList picks a row
 * layout by that key: toggle rows for night mode, storage alert and auto-update, a seek bar for
 * font size, and a tappable row for everything else, and it binds each control to its stored
 * preference. Tapping a plain row sends its key to changePage. For keys with a detail page,
 * changePage replaces the R.id.settingContent container with that fragment on the back stack and
 * asks the parent SettingsFragment to push its second-level header; for login and logout it posts
 * a LoginLogoutEvent instead. updateProfileByLoginStatus rebuilds only the profile section and can
 * be called again from outside when the login state changes.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.SettingsItem;
import com.ixbevo.universalreader.event.LoginLogoutEvent;
import com.ixbevo.universalreader.util.ArticleFontSetting;
import com.ixbevo.universalreader.util.AutoUpdateManager;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.StorageManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingsContentFragment extends Fragment {

    /**
     * The containers come from the inflated layout and are set only in onCreateView, so calling
     * updateProfileByLoginStatus before the view exists hits null fields and throws
     * NullPointerException.
     */
    private LinearLayout profileListView;
    private LinearLayout contentListView;
    private LinearLayout aboutListView;
    private LinearLayout updateListView;
    /**
     * Each list backs one section; entry order is on-screen order, and only the last entry's
     * divider is hidden.
     */
    private ArrayList<SettingsItem> profileItems;
    private ArrayList<SettingsItem> contentItems;
    private ArrayList<SettingsItem> aboutItems;
    private ArrayList<SettingsItem> updateItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null parent, the root's XML layout params are not resolved against container and
        // nothing is attached here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_settings_content,
                null);

        profileListView = view.findViewById(R.id.listView0);
        contentListView = view.findViewById(R.id.listView1);
        aboutListView = view.findViewById(R.id.listView2);
        updateListView = view.findViewById(R.id.listView3);

        profileItems = new ArrayList<>();
        contentItems = new ArrayList<>();
        aboutItems = new ArrayList<>();
        updateItems = new ArrayList<>();

        // The second argument is the key that setupList and changePage switch on; an empty key, as
        // on the version row below, gives a row with no arrow and no target page.
        contentItems.add(new SettingsItem("預設放大倍數", "enlarge"));
        contentItems.add(new SettingsItem("朗讀功能選項", "ttssetting"));
        contentItems.add(new SettingsItem("純文字介面夜間閱讀模式", "nightmodel"));
        contentItems.add(new SettingsItem("純文字介面字體大小", "fontsize"));
        contentItems.add(new SettingsItem("儲存容量提示", "storagealert"));
        contentItems.add(new SettingsItem("下載空間管理", "spacemanage"));

        aboutItems.add(new SettingsItem("關於信報", "aboutus"));
        // Traced tap on this row: setupOther hides the arrow, changePage gets an empty key, the
        // first switch yields -1 so no page opens, and the empty check at the end also skips the
        // header update, so nothing happens.
        aboutItems.add(new SettingsItem("版本：1.5.5", ""));

        updateItems.add(new SettingsItem("自動刊物更新檢查", "autoupdate"));

        // Must come after profileListView and profileItems are assigned above, since it clears
        // both.
        updateProfileByLoginStatus();

        // Each setupList call appends to its container, so calling it twice on the same container
        // would duplicate rows.
        setupList(contentItems, contentListView);
        setupList(aboutItems, aboutListView);

        // The auto-update section is built but kept hidden.
        updateListView.setVisibility(View.GONE);

        return view;
    }

    /**
     * For each item, the key picks a row layout and the matching setup method binds its control;
     * then the label is set and the row is added in list order (inflated with attachToRoot false,
     * so it is added explicitly). Only the last row has its divider (R.id.setting_line) hidden:
     * with six content items, indices 0 to 4 keep it and index 5 hides it. Every row layout must
     * contain settingname and setting_line, or the lookups return null and setText fails.
     */
    private void setupList(List<SettingsItem> ites, ViewGroup viewGroup) {

        for (int i = 0; i < ites.size(); i++) {

            View view;
            SettingsItem sItem = ites.get(i);
            String func = sItem.getFragment();

            if (TextUtils.equals(func, "nightmodel")) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_item_toggle, viewGroup, false);
                setupNightModel(view);
            } else if (TextUtils.equals(func, "fontsize")) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_item_font_size, viewGroup, false);
                setupFontBar(view);

            } else if (TextUtils.equals(func, "autoupdate")) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_item_toggle, viewGroup, false);
                setupAutoUpdate(view);

            } else if (TextUtils.equals(func, "storagealert")) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_item_toggle, viewGroup, false);
                setupStorageAlert(view);

            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_itemlist, viewGroup, false);
                setupOther(view, sItem);
            }
            TextView sname = view.findViewById(R.id.settingname);
            View contentview = view.findViewById(R.id.setting_line);

            sname.setText(sItem.getName());
            // For a one-item list, such as the profile section when logged out, the single row has
            // no divider.
            if (i == ites.size() - 1) {
                contentview.setVisibility(View.GONE);
            }
            viewGroup.addView(view);
        }
    }

    /**
     * The key is stored as the view tag and read back on click, so the page opened is whatever key
     * the row was built with; an empty key also hides the arrow.
     */
    private void setupOther(final View view, final SettingsItem settingItem) {
        ImageView arrow = view.findViewById(R.id.settingarrow);
        if (TextUtils.isEmpty(settingItem.getFragment())) {
            arrow.setVisibility(View.GONE);
        }
        view.setTag(settingItem.getFragment());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage((String) view.getTag());
            }
        });
    }

    /**
     * setChecked runs before the listener is attached, so the saved night-mode value is shown
     * without being written back; each later flip is saved through ArticleFontSetting.
     */
    private void setupNightModel(View view) {

        ToggleButton toggle = view.findViewById(R.id.setting_toggle);
        toggle.setChecked(ArticleFontSetting.isNightModel(getContext()));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArticleFontSetting.setNightModel(getContext(), isChecked);
            }
        });
    }

    /**
     * Same pattern as the night-mode toggle, backed by the AutoUpdateManager singleton.
     */
    private void setupAutoUpdate(View view) {
        ToggleButton toggle = view.findViewById(R.id.setting_toggle);
        toggle.setChecked(AutoUpdateManager.getInstance().isAutoUpdate(getActivity()));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AutoUpdateManager.getInstance().setAutoUpdate(getContext(), isChecked);
            }
        });
    }

    /**
     * Range is 0 to 30, and the initial progress is set before the listener so it is not re-saved.
     * After that, every progress callback, including non-user changes since fromUser is ignored,
     * stores the raw progress via setFontSizeRatio, so a drag writes repeatedly rather than once
     * at the end.
     */
    private void setupFontBar(View view) {

        SeekBar bar = view.findViewById(R.id.setting_font_size);
        bar.setMax(30);
        bar.setProgress(ArticleFontSetting.getProgress(getContext()));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ArticleFontSetting.setFontSizeRatio(getContext(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Same toggle pattern, backed by StorageManager's alert flag.
     */
    private void setupStorageAlert(View view) {

        ToggleButton toggle = view.findViewById(R.id.setting_toggle);
        toggle.setChecked(StorageManager.getAlert(getContext()));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StorageManager.setAlert(getContext(), isChecked);
            }
        });
    }

    /**
     * Rebuilds the profile section from the Globals login flag: two rows (account and logout) when
     * logged in, one login row otherwise. Clearing both the list and the container first keeps
     * repeated calls from stacking rows.
     */
    public void updateProfileByLoginStatus() {
        profileItems.clear();
        profileListView.removeAllViews();
        if (Globals.getInstance().getIsLogin()) {
            profileItems.add(new SettingsItem("我的帳戶", "myprofile"));
            profileItems.add(new SettingsItem("登出", "logout"));
        } else {
            profileItems.add(new SettingsItem("登入", "login"));
        }
        setupList(profileItems, profileListView);
    }

    /**
     * The first switch maps a key to an int and the second acts on it. Keys with a detail page
     * replace R.id.settingContent under a tag and go on the back stack so back returns to this
     * list; login and logout only post a LoginLogoutEvent; unknown keys map to -1 and open
     * nothing. Afterwards, every non-empty key except login and logout pushes the title "設定" onto
     * the parent header. Example: "ttssetting" gives 2, opens SettingsTTSFragment tagged
     * "ttsfragment", then pushes the header.
     */
    public void changePage(String fraName) {

        // Keys whose rows carry their own control return here, before any transaction or header
        // change.
        if(TextUtils.equals(fraName, "nightmodel") || TextUtils.equals(fraName, "fontsize")) {
            return;
        }

        // Uses the same manager that holds this fragment, so replace on R.id.settingContent swaps
        // this list out for the detail page.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Enter and exit animations for moving forward, then popEnter and popExit for back
        // navigation.
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right);
        // Login and logout are handled via events and leave the header unchanged.
        boolean updateHeader = true;
        int type;
        switch (fraName) {
            case "myprofile":
                type = 6;
                break;
            case "enlarge":
                type = 1;
                break;
            case "ttssetting":
                type = 2;
                break;
            case "spacemanage":
                type = 3;
                break;
            case "aboutus":
                type = 0;
                break;
            case "login":
                type = 4;
                break;
            case "logout":
                type = 5;
                break;
            default:
                type = -1;
                break;
        }
        switch (type) {
            case 0:
                AboutUsFragment aboutUsFragment = new AboutUsFragment();
                fragmentTransaction.replace(R.id.settingContent, aboutUsFragment, "aboutusfragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 1:
                SettingsScaleFragment scaleFragment = new SettingsScaleFragment();
                fragmentTransaction.replace(R.id.settingContent, scaleFragment, "scalefragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 2:
                SettingsTTSFragment ttsSettingFragment = new SettingsTTSFragment();
                fragmentTransaction.replace(R.id.settingContent, ttsSettingFragment, "ttsfragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 3:
                SettingsSpaceManageFragment spaceManageFragment = SettingsSpaceManageFragment.newInstance();
                fragmentTransaction.replace(R.id.settingContent, spaceManageFragment, "spacemanage");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 4:
                EventBus.getDefault().post(new LoginLogoutEvent(true));
                updateHeader = false;
                break;
            case 5:
                EventBus.getDefault().post(new LoginLogoutEvent(false));
                updateHeader = false;
                break;
            case 6:
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                fragmentTransaction.replace(R.id.settingContent, profileFragment, "profile");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            default:
                break;
        }

        // The lookup goes through the activity's support manager at R.id.containerView, and the
        // cast assumes that container holds a SettingsFragment; the null check covers an empty
        // container. Each push here needs a matching updateHeader(false) pop when the page closes.
        if (!TextUtils.isEmpty(fraName)) {
            SettingsFragment settingsFragment = (SettingsFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.containerView);
            if (settingsFragment != null && updateHeader) {
                settingsFragment.updateHeader(true, "設定");
            }
        }
    }
}
