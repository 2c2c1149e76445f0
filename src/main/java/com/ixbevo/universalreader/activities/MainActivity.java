/*
 * Routes the drawer's menu codes to pages in R.id.containerView and reacts to EventBus events and
 * local broadcasts. Each top-level page goes through replaceFragment, which first empties the back
 * stack, so only the preview is ever stacked on top. Login state is kept in LoginController and
 * Globals. After any change, refreshMenu rebuilds the rows from Config so the login or logout
 * entry swaps. The menu must be built before handleIntent, because showSection looks codes up in
 * the menus list.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.LoginController;
import com.ixbevo.universalreader.MyMenu;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.adapter.MenuListAdapter;
import com.ixbevo.universalreader.bean.MenuCode;
import com.ixbevo.universalreader.event.LoginLogoutEvent;
import com.ixbevo.universalreader.event.PageChangeEvent;
import com.ixbevo.universalreader.event.PreviewEvent;
import com.ixbevo.universalreader.fragment.AboutUsFragment;
import com.ixbevo.universalreader.fragment.DetailListFragment;
import com.ixbevo.universalreader.fragment.FaqFragment;
import com.ixbevo.universalreader.fragment.IBackFragment;
import com.ixbevo.universalreader.fragment.MainFragment;
import com.ixbevo.universalreader.fragment.MyDownloadFragment;
import com.ixbevo.universalreader.fragment.OfflineFragment;
import com.ixbevo.universalreader.fragment.PreviewFragment;
import com.ixbevo.universalreader.fragment.SettingsFragment;
import com.ixbevo.universalreader.listener.OnIssueListener;
import com.ixbevo.universalreader.listener.OnUsedSpaceChangeListener;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.StorageManager;
import com.ixbevo.universalreader.widget.TrashButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main screen: the side menu built from the config, and the screen of the chosen menu code in
 * R.id.containerView, with the trash button and the storage alert for the downloaded issues.
 */
public class MainActivity extends AppCompatActivity implements StorageManager.StorageManagerListener,
        PreviewFragment.PreviewFragmentListener, LoginController.AsyncResponse {

    /**
     * Request codes that tell apart the login and logout results in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_LOGOUT = 2;

    /**
     * The selected row, changed only by setCurrentMenu or by buildMenu's first-time default.
     */
    public MyMenu currMenu;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TrashButton trashButton;
    private MenuListAdapter menuListAdapter;
    /**
     * The same list object is handed to MenuListAdapter. buildMenu clears and refills it in place,
     * and notifyDataSetChanged then shows the new rows.
     */
    private ArrayList<MyMenu> menus = new ArrayList<MyMenu>();

    /**
     * Registered from onCreate to onDestroy, unlike the custom alert receiver, which is live only
     * while the screen is resumed.
     */
    private final BroadcastReceiver storageIndicatorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateStorageIndicator(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A process that the launcher has not started (a tapped push notification) has no config
        // yet: the launcher loads it first and hands the extras back.
        if (!HKEJApplication.getInstance().getMemoryState()) {
            // putExtras copies this start's extras, such as SECTION, TYPE and URL, onto the
            // WelcomeActivity intent.
            Intent welcome = new Intent(this, WelcomeActivity.class).putExtras(getIntent());
            startActivity(welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.selector_more);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        ListView menuList = findViewById(R.id.menu_list);
        // Must run before the adapter is created, since the adapter takes the filled list.
        buildMenu();
        menuListAdapter = new MenuListAdapter(this, menus);
        menuList.setAdapter(menuListAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // position indexes menus directly, so the list view and menus must stay in step.
                selectMenu(menus.get(position));
            }
        });

        trashButton = findViewById(R.id.trash_button);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page is passed as each listener only if it implements that
                // interface; otherwise null is passed.
                Fragment page = currentPage();
                trashButton.handleTrash(page instanceof OnIssueListener ? (OnIssueListener) page : null,
                        page instanceof OnUsedSpaceChangeListener ? (OnUsedSpaceChangeListener) page : null);
            }
        });
        // Popping the preview off the stack changes the page in front, so the trash button's
        // visibility is recomputed here.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                trashButton.onTrashButton(currentPage() instanceof OnIssueListener);
            }
        });

        // Makes this activity the receiver of StorageManager's listener callbacks.
        new StorageManager().setStorageManagerListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(storageIndicatorReceiver,
                new IntentFilter(StorageManager.UPDATE_STORAGE_INDICATOR));

        EventBus.getDefault().register(this);
        // Runs after buildMenu, because showSection matches against menus. A SECTION with no
        // matching row shows nothing.
        handleIntent(getIntent());
        checkStorage();
    }

    private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // getString returns null for a missing key, which the check below treats like an empty
            // message.
            String message = extras.getString("CUSTOM_ALERT_MESSAGE");
            // Alerts whose message is missing or empty are dropped.
            if (message != null && message.length() > 0)
                HKEJApplication.displayCustomAlert(MainActivity.this, extras.getString("CUSTOM_ALERT_TITLE"),
                        message, extras.getString("CUSTOM_ALERT_BUTTON_LABEL"));
        }
    };

    /**
     * As on the other screens, server alerts are checked for while this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the service starts, so an alert broadcast sent at once
        // is still caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, new IntentFilter("BROADCAST_CUSTOM_ALERT"));
        startService(new Intent(this, CustomAlertCheckService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service runs only while this screen is resumed.
        stopService(new Intent(this, CustomAlertCheckService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(storageIndicatorReceiver);
    }

    /**
     * Past the config's storage alert level, the alert asks to clear downloads.
     */
    private void checkStorage() {
        // opt getters give false or an empty string for missing keys, so an incomplete result
        // shows no alert.
        JSONObject storage = StorageManager.checkStorage(this);
        if (storage.optBoolean("prompt")) {
            StorageManager.promptMessage(this, storage.optString("message"), storage.optString("status"), false);
            // The time is saved only when an alert was actually shown.
            StorageManager.saveLastAlertTime(this);
        }
    }

    /**
     * An "ad" start opens its URL in the browser; the screen shows the SECTION asked for, the home
     * section by default.
     */
    private void handleIntent(Intent intent) {
        // An ad start opens the browser on top but still falls through to pick a section below.
        if ("ad".equals(intent.getStringExtra("TYPE")) && !TextUtils.isEmpty(intent.getStringExtra("URL"))) {
            Intent browser = new Intent(this, BrowserActivity.class);
            browser.putExtra("URL", intent.getStringExtra("URL"));
            startActivity(browser);
        }
        String section = intent.getStringExtra("SECTION");
        showSection(TextUtils.isEmpty(section) ? MenuCode.HKEJ : section);
    }

    /**
     * One row per config menu entry (the login or the logout entry, as the user is logged in or
     * not), then the version row.
     */
    private void buildMenu() {
        menus.clear();
        boolean isLogin = Globals.getInstance().getIsLogin();
        // Rows follow the iteration order of Config.getMenu(); the entry key is the shown title.
        for (Map.Entry<String, HashMap<String, String>> entry : Config.getMenu().entrySet()) {
            HashMap<String, String> item = entry.getValue();
            String loggedIn = item.get("loggedIn");
            // With no "loggedIn" the row is always shown. "true" shows it only when logged in, and
            // any other value only when logged out. For example, "yes" parses as false.
            if (loggedIn != null && Boolean.valueOf(loggedIn) != isLogin)
                continue;
            menus.add(new MyMenu(this, item.get("code"), entry.getKey(), entry.getKey(),
                    item.get("formurl"), Boolean.valueOf(item.get("offlinedisplay"))));
        }
        // The "version" code matches no branch in selectMenu, so tapping this row only closes the
        // drawer.
        menus.add(new MyMenu(this, "version", "版本：" + Config.versionCode, "", null, true));
        // Only a null selection gets the first row, so later rebuilds keep the row chosen before.
        if (currMenu == null && !menus.isEmpty())
            currMenu = menus.get(0);
    }

    /**
     * The menu, and the settings rows when Settings is open, follow the login state.
     */
    private void refreshMenu() {
        buildMenu();
        menuListAdapter.notifyDataSetChanged();
        // Settings shows login-dependent profile rows, so it is refreshed along with the drawer.
        if (currentPage() instanceof SettingsFragment)
            ((SettingsFragment) currentPage()).updateProfileByLoginStatus();
    }

    /**
     * Back leaves a settings sub-page for the settings list and its header.
     */
    @Override
    public void onBackPressed() {
        // True only when a settings sub-page, an IBackFragment, sits in settings' own container.
        if (currentPage() instanceof SettingsFragment
                && getSupportFragmentManager().findFragmentById(R.id.settingContent) instanceof IBackFragment) {
            // The immediate pop finishes before updateHeader, so the header is set for the page
            // now showing.
            getSupportFragmentManager().popBackStackImmediate();
            ((SettingsFragment) currentPage()).updateHeader(false);
        } else {
            super.onBackPressed();
        }
    }

    private void showSection(String code) {
        for (MyMenu menu : menus) {
            // The first row with the code wins. Codes that have no row, such as a hidden login
            // entry, do nothing.
            if (menu.getCode().equals(code)) {
                selectMenu(menu);
                return;
            }
        }
    }

    /**
     * Shows the screen of a menu row. Offline, a row that isn't shown offline gets the offline
     * page.
     */
    private void selectMenu(MyMenu menu) {
        String code = menu.getCode();
        // Checked before any code. Boolean.TRUE.equals also treats a null flag as not shown
        // offline, and the row still becomes current so the toolbar shows its title.
        if (!Network.isConnected() && !Boolean.TRUE.equals(menu.getOfflineDisplay())) {
            setCurrentMenu(menu);
            replaceFragment(new OfflineFragment());
            return;
        }
        if (MenuCode.HKEJ.equals(code)) {
            setCurrentMenu(menu);
            replaceFragment(MainFragment.newInstance(getPublications(), null));
        } else if (getPublications().containsKey(code)) {
            setCurrentMenu(menu);
            replaceFragment(DetailListFragment.newInstance(code, menu.getName()));
        } else if (MenuCode.LOGIN.equals(code) || MenuCode.LOGOUT.equals(code)) {
            // Login and logout leave the current page and row as they are. The event comes back to
            // onLoginLogoutEvent in this activity.
            EventBus.getDefault().post(new LoginLogoutEvent(MenuCode.LOGIN.equals(code)));
        } else if (MenuCode.DOWNLOAD.equals(code)) {
            setCurrentMenu(menu);
            replaceFragment(MyDownloadFragment.newInstance(getPublications(), null));
        } else if (MenuCode.GUIDE.equals(code)) {
            // The guide opens a separate activity, so the current page and row stay as they were.
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (MenuCode.SETTINGS.equals(code)) {
            setCurrentMenu(menu);
            replaceFragment(new SettingsFragment());
        } else if (MenuCode.ABOUTUS.equals(code)) {
            setCurrentMenu(menu);
            replaceFragment(new AboutUsFragment());
        } else if (MenuCode.FAQ.equals(code)) {
            setCurrentMenu(menu);
            FaqFragment fragment = new FaqFragment();
            Bundle args = new Bundle();
            args.putString("URL", menu.getUrl());
            fragment.setArguments(args);
            replaceFragment(fragment);
        }
    }

    /**
     * The publications, code to title: the menu entries with "hmenu" "true".
     */
    private LinkedHashMap<String, String> getPublications() {
        // LinkedHashMap keeps config order. If two entries share a code, the later title replaces
        // the earlier one but keeps its first position.
        LinkedHashMap<String, String> publications = new LinkedHashMap<String, String>();
        for (Map.Entry<String, HashMap<String, String>> entry : Config.getMenu().entrySet()) {
            if ("true".equals(entry.getValue().get("hmenu")))
                publications.put(entry.getValue().get("code"), entry.getKey());
        }
        return publications;
    }

    private void setCurrentMenu(MyMenu menu) {
        currMenu = menu;
        toolbar.setTitle(menu.getName());
        // Lets the adapter redraw the rows for the new currMenu.
        menuListAdapter.notifyDataSetChanged();
    }

    private void replaceFragment(Fragment fragment) {
        // A null name with INCLUSIVE pops every back stack entry, dropping a stacked preview
        // before the new page goes in.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitNow runs at once, so currentPage() returns the new fragment right away. Allowing
        // state loss lets it run even after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.containerView, fragment).commitNowAllowingStateLoss();
        // The trash button shows only for pages that list issues.
        trashButton.onTrashButton(fragment instanceof OnIssueListener);
    }

    private Fragment currentPage() {
        return getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    @Subscribe
    public void onLoginLogoutEvent(LoginLogoutEvent event) {
        if (event.isLogin())
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        else
            startActivityForResult(new Intent(this, LogoutActivity.class), REQUEST_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fragments get their own results through super.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no data, changes nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_LOGIN) {
            loginSuccess(data.getStringExtra("EMAIL"), data.getStringExtra("TOKEN"));
        } else if (requestCode == REQUEST_LOGOUT && "logout".equals(data.getStringExtra("ACTION"))) {
            // The server is told with the saved token before the token is cleared.
            new LoginController(this).logout();
            // The email is saved with an empty token.
            LoginController.updateLogin(data.getStringExtra("EMAIL"), "");
            Globals.getInstance().setIsLogin(false);
            refreshMenu();
        }
    }

    /**
     * The result of a silent login: the menu follows the login state.
     */
    @Override
    public void processFinish(String output) {
        // The output string is not used; only the menu is rebuilt.
        refreshMenu();
    }

    @Subscribe
    public void onPageChangeEvent(PageChangeEvent event) {
        // The event's title is not used. The section is matched against the menu codes.
        showSection(event.getSection());
    }

    /**
     * Keeps the token of a login, counts the user as logged in and shows the logout entry.
     */
    public void loginSuccess(String email, String token) {
        LoginController.updateLogin(email, token);
        Globals.getInstance().setIsLogin(true);
        refreshMenu();
    }

    /**
     * Shows the given section, as the offline page's confirm button asks; My Downloads opens on
     * the given publication's shelf.
     */
    public void offline(String section, String tab) {
        // Unlike selectMenu, this path does not check the network, and it passes the tab on to My
        // Downloads.
        if (MenuCode.DOWNLOAD.equals(section)) {
            for (MyMenu menu : menus) {
                if (menu.getCode().equals(section)) {
                    setCurrentMenu(menu);
                    // Every row with the code runs this, so with duplicates the last one becomes
                    // the page.
                    replaceFragment(MyDownloadFragment.newInstance(getPublications(), tab));
                }
            }
        } else {
            showSection(section);
        }
    }

    @Subscribe
    public void onPreviewEvent(PreviewEvent event) {
        Issue issue = event.getIssue();
        // Added to the back stack, unlike the pages from replaceFragment, so Back returns to the
        // page below.
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putStringArray("PREVIEWPHOTO", issue.getPreviewPhoto());
        // NAME is null when the issue's section is not a publication code.
        args.putString("NAME", getPublications().get(issue.getSection()));
        args.putString("CODE", issue.getSection());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.containerView, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * A page without issues, such as the preview, hides the trash button.
     */
    public void viewPDF(boolean showIssues) {
        trashButton.onTrashButton(showIssues);
    }

    /**
     * The preview belongs to the home page, so the menu marks home as the current entry.
     */
    public void gotoMainPage() {
        for (MyMenu menu : menus) {
            // There is no break, so if several rows carry the home code the last one becomes
            // current.
            if (menu.getCode().equals(MenuCode.HKEJ))
                setCurrentMenu(menu);
        }
    }

    /**
     * The preview's free button opens the free issues.
     */
    @Override
    public void onFree() {
        // Nothing happens if no menu row carries the FREEBIES code.
        showSection(MenuCode.FREEBIES);
    }

    @Override
    public void onChangeMyDownloadPage() {
        showSection(MenuCode.DOWNLOAD);
    }

    /**
     * My Downloads' clear button takes the colour of the storage level.
     */
    @Override
    public void onUpdateStorageIndicator(Boolean fromMyDownload) {
        // fromMyDownload is not used. The update happens only while My Downloads is the page in
        // front.
        if (currentPage() instanceof MyDownloadFragment)
            ((MyDownloadFragment) currentPage()).updateStorageIndicator();
    }

    /**
     * The screen that is in front, as HKEJApplication tracks it.
     */
    public Activity getCurrentActivity() {
        // Returns null when no activity has been set or it has been cleared.
        return HKEJApplication.getInstance().getCurrentActivity();
    }
}
