/*
 * Builds the home screen: a banner pager that auto-scrolls through today's issues, above a tabbed
 * pager with one IssueListFragment per section. onAttach reads the section map, which pairs each
 * code with a title, and the starting section from the arguments. onCreateView's init depends on
 * them, because it walks the map to build the pages. The map's key order sets both the fragment
 * order and the tab-title order. The OnIssueListener callbacks are passed on to the child list
 * fragments.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.universalreader.InfiniteViewPager2;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.adapter.BannerAdapter;
import com.ixbevo.universalreader.listener.OnIssueListener;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页Fragment
 */
public class MainFragment extends Fragment implements OnIssueListener {
    /**
     * Argument keys: PARAM_SECTION holds the starting section code and PARAM_SECTION_LIST holds
     * the code-to-title map.
     */
    public static final String PARAM_SECTION = "section";
    public static final String PARAM_SECTION_LIST = "section_list";

    private View view;
    private ViewPager issueViewPager;
    private SmartTabLayout sectionTab;
    private InfiniteViewPager2 bannerViewPager;
    private BannerAdapter bannerAdapter;

    private List<IssueListFragment> fragmentList;
    /**
     * Keys are section codes and values are tab titles, in insertion order.
     */
    private Map<String, String> sectionMap;
    /** 默认列表 */
    private String section;

    private List<Issue> todayIssueList;

    /**
     * An empty public constructor lets the framework re-create the fragment; arguments go through
     * newInstance.
     */
    public MainFragment(){

    }

    /**
     * 通过Menu内容以及section创建MainFragment实例
     * @param sectionList Menu内容（含code及title）
     */
    public static MainFragment newInstance(LinkedHashMap<String, String> sectionList, String section) {
        MainFragment fragment = new MainFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_SECTION_LIST, sectionList);
        args.putString(PARAM_SECTION, section);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);

        init();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getArguments() != null) {
            sectionMap = (LinkedHashMap<String, String>) getArguments().getSerializable(PARAM_SECTION_LIST);

            section = getArguments().getString(PARAM_SECTION);
            if (TextUtils.isEmpty(section)) {
                section = "daily";
            }
        }
    }

    /**
     * 初始化ViewPager
     */
    private void init() {
        sectionTab = view.findViewById(R.id.main_tab_layout);
        issueViewPager = view.findViewById(R.id.main_issue_view_pager);
        bannerViewPager = view.findViewById(R.id.main_banner_view_pager);

        bannerViewPager.setAutoScrollTime(4000);
        bannerViewPager.setOffscreenPageLimit(3);

        fragmentList = new ArrayList<>();
        // One list fragment per code, in key order, so page i matches the i-th key and the i-th
        // title.
        for (String code : sectionMap.keySet()) {
            fragmentList.add(IssueListFragment.newInstance(code));
        }

        todayIssueList = PDFStatus.getTodayIssueList();
        bannerAdapter = new BannerAdapter(getContext());
        bannerAdapter.setDataList(todayIssueList);
        bannerViewPager.setAdapter(bannerAdapter);
        bannerViewPager.startAutoScroll();

        // The child fragment manager makes the pages belong to this fragment and not to the
        // activity.
        issueViewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        sectionTab.setCustomTabView(R.layout.tab_item, R.id.tab_title);
        sectionTab.setViewPager(issueViewPager);
        // The tab of the requested section is shown first.
        issueViewPager.setCurrentItem(new ArrayList<>(sectionMap.keySet()).indexOf(section));
    }

    /**
     * 重新載入資料或只刷新各List
     */
    @Override
    public void onReload(boolean reloadData) {
        // true re-reads each section's issues from storage through updateIssueList; false only
        // refreshes each adapter.
        for (IssueListFragment fragment : fragmentList) {
            if (reloadData) {
                fragment.updateIssueList();
            } else {
                fragment.updateAdapter();
            }
        }
    }

    @Override
    public void displayCheckBox() {

    }

    @Override
    public void prepareOpenPDF(Issue issue) {
        // The loop ends after its first pass, so only the first section's fragment is asked to
        // open the issue, and nothing happens when there are no sections.
        for (IssueListFragment fragment : fragmentList) {
            fragment.openPDF(issue);
            break;
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            // This equals fragmentList's size because both come from the same map.
            return sectionMap.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Walks the titles in order up to the position; with titles "Daily" and "Weekly",
            // position 1 returns "Weekly". A position past the end returns "".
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
}
