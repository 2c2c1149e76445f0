/*
 * Builds the downloads screen: a title taken from the menu, a used-space label, and a tabbed pager
 * with one BookShelfFragment per section. onAttach reads the section map and the starting section
 * from the arguments, and it creates a local broadcast receiver for download results. The receiver
 * is registered in onStart and unregistered in onStop. An "unzip_success" result refreshes the
 * used-space label, and an "auto_download" result reloads every shelf. The OnIssueListener and
 * used-space callbacks are passed on to the shelves or to the label.
 */
package com.ixbevo.universalreader.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.listener.OnIssueListener;
import com.ixbevo.universalreader.listener.OnUsedSpaceChangeListener;
import com.ixbevo.universalreader.util.PDFUtil;
import com.ixbevo.universalreader.util.StorageManager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下載管理Fragment
 */
public class MyDownloadFragment extends Fragment implements OnIssueListener, OnUsedSpaceChangeListener {

    private static final String PARAM_SECTION = "section";
    private static final String PARAM_SECTION_LIST = "section_list";

    private View view;
    private ViewPager viewPager;
    private SmartTabLayout sectionTab;
    private TextView title;
    private TextView size;
    private TextView btnClear;

    private IntentFilter downloadFilter;
    private BroadcastReceiver downloadReceiver;

    private List<BookShelfFragment> fragmentList;
    private Map<String, String> sectionMap;
    /**
     * Stays "daily" unless the arguments give a non-empty section.
     */
    private String section = "daily";

    public MyDownloadFragment(){ }

    public static MyDownloadFragment newInstance(LinkedHashMap<String, String> sectionList, String section) {
        MyDownloadFragment fragment = new MyDownloadFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_SECTION_LIST, sectionList);
        args.putString(PARAM_SECTION, section);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_download, container, false);
        init();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getArguments() != null) {
            sectionMap = (LinkedHashMap<String, String>) getArguments().getSerializable(PARAM_SECTION_LIST);

            String argSection = getArguments().getString(PARAM_SECTION);
            if (!TextUtils.isEmpty(argSection)) {
                section = argSection;
            }
        }

        // Created here but active only between onStart and onStop.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The outcome comes in the "ACTION" extra; the intent's own action is the one the
                // filter below matches.
                String result = intent.getStringExtra("ACTION");

                // 如果已成功下載并解壓
                if (TextUtils.equals(result, "unzip_success")) {
                    updateUsedSpace();
                } // 如果为自動下載
                else if (TextUtils.equals(result, "auto_download")) {
                    onReload(true);
                }
            }
        };

        downloadFilter = new IntentFilter();
        downloadFilter.addAction("com.ixbevo.universalreader.DOWNLOAD_RESULT");
    }

    private void init() {
        title = view.findViewById(R.id.my_download_title);
        size = view.findViewById(R.id.my_download_size);
        btnClear = view.findViewById(R.id.btnClear);
        sectionTab = view.findViewById(R.id.my_download_section_tab);
        viewPager = view.findViewById(R.id.my_download_viewpager);

        viewPager.setAdapter(new MyDownloadPagerAdapter(getChildFragmentManager()));
        sectionTab.setCustomTabView(R.layout.tab_item, R.id.tab_title);
        sectionTab.setViewPager(viewPager);

        // 显示已使用的空间大小
        updateUsedSpace();

        // 显示标题
        updateTitle();

        // One shelf per section code, in key order, so shelf i lines up with the i-th tab title.
        fragmentList = new ArrayList<>();

        for (String code : sectionMap.keySet()) {
            BookShelfFragment fragment = BookShelfFragment.newInstance(code);
            fragmentList.add(fragment);
        }
        // The shelf of the requested section is shown first.
        viewPager.setCurrentItem(new ArrayList<>(sectionMap.keySet()).indexOf(section));
    }

    /**
     * A "display" other than "true" hides the clear button. Statuses "S3b" and "S2b" show it, each
     * with its own background color, and "S1b" hides it. Any other status leaves the button as it
     * was, and missing keys are only logged.
     */
    public void updateStorageIndicator(){
        JSONObject json = StorageManager.checkStorage(getContext());
        try{
            if(json.getString("display").equals("true")){
                switch(json.getString("status")){
                    case "S3b":
                        btnClear.setBackgroundColor(Color.parseColor("#FF0000"));
                        btnClear.setVisibility(View.VISIBLE);
                        break;
                    case "S2b":
                        btnClear.setBackgroundColor(Color.parseColor("#FF9900"));
                        btnClear.setVisibility(View.VISIBLE);
                        break;
                    case "S1b":
                        btnClear.setVisibility(View.GONE);
                        break;
                }
            }else{
                btnClear.setVisibility(View.GONE);
            }
        } catch ( JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示总大小
     */
    public void updateUsedSpace() {
        // The label is the usedspace string, a space, then whatever PDFUtil.getSize() returns.
        size.setText(getResources().getString(R.string.usedspace) + " " + PDFUtil.getSize());
    }

    /**
     * 显示标题
     */
    private void updateTitle() {
        // The title stays empty when no menu entry has the code "download".
        String title = "";

        Map<String, HashMap<String, String>> menu = Config.getMenu();
        for (Map.Entry<String, HashMap<String, String>> entry : menu.entrySet()) {
            // The containsKey check skips menu entries that have no "code".
            if (entry.getValue().containsKey("code") && entry.getValue().get("code").equals("download")) {
                title = entry.getKey();
                break;
            }
        }

        this.title.setText(title);
    }

    @Override
    public void onReload(boolean reloadData) {
        // Broadcasts reach this only after onStart, which follows onCreateView, so fragmentList is
        // already built. true calls each shelf's reloadData; false calls updateAdapter.
        for (BookShelfFragment fragment : fragmentList) {
            if (reloadData) {
                fragment.reloadData();
            } else {
                fragment.updateAdapter();
            }
        }
    }

    @Override
    public void displayCheckBox() {
        // Every shelf is told to show its checkboxes.
        for (BookShelfFragment fragment : fragmentList) {
            fragment.displayCheckBox();
        }
    }

    @Override
    public void prepareOpenPDF(Issue issue) {
        // Only the first shelf is asked to open the issue; with no sections, nothing happens.
        for (BookShelfFragment fragment : fragmentList) {
            fragment.openPDF(issue);

            break;
        }
    }

    @Override
    public void onUsedSpaceChange() {
        updateUsedSpace();
    }

    /**
     * 下载管理Fragment适配器
     */
    private class MyDownloadPagerAdapter extends FragmentPagerAdapter {

        public MyDownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            // Matches fragmentList's size because both come from the same map keys.
            return sectionMap.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the title at the given position in map order, or "" past the end.
            int i = 0;
            for (String title : sectionMap.values()) {
                if (i == position) {
                    return title;
                }
                i++;
            }
            return "";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so download results update the screen only while the fragment is
        // started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, downloadFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }
}
