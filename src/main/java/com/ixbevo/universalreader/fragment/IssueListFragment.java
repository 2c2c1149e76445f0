/*
 * Shows one section's issues in a pull-to-refresh list, building on the list, adapter and section
 * fields it inherits from BaseIssueFragment. The section comes from the fragment arguments in
 * onAttach and is read before onCreateView builds the view and starts the first fetch. When the
 * device is online, getLatestIssueList runs ApiIssueList on the thread pool with the section's
 * latest-issue URL, and the onIssueList callback stops the spinner and rebuilds the list. When
 * offline, it rebuilds the list at once from what PDFStatus has stored. A pull clears the shown
 * rows and repeats the same fetch.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.api.ApiIssueList;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.PDFStatus;

import java.util.HashMap;
import java.util.Map;

public class IssueListFragment extends BaseIssueFragment implements SwipeRefreshLayout.OnRefreshListener, ApiIssueList.OnIssueListener {
    private SwipeRefreshLayout refreshLayout;

    /**
     * The section code is stored under the "section" key, which onAttach reads back.
     */
    public static IssueListFragment newInstance(String section) {
        IssueListFragment fragment = new IssueListFragment();

        Bundle args = new Bundle();
        args.putString("section", section);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The section is set only when arguments exist; a missing or empty "section" value falls
        // back to "daily".
        if (getArguments() != null) {
            section = getArguments().getString("section");
            if (TextUtils.isEmpty(section)) {
                section = "daily";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_issuelist, container, false);
        init();
        return view;
    }

    /**
     * 初始化SwipeRefreshLayout、RecyclerView及Adapter
     */
    private void init() {
        refreshLayout = view.findViewById(R.id.issue_refresh_layout);
        recyclerView = view.findViewById(R.id.issue_recycler_view);
        // The spinner cycles through these four colors while a refresh runs.
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_dark));
        refreshLayout.setOnRefreshListener(this);
        // The first fetch starts as soon as the view is built, so the list fills without waiting
        // for a pull.
        setupRecyclerView();
        // 獲取最新一期的列表
        getLatestIssueList();
    }

    @Override
    public void onRefresh() {
        // Visible rows are cleared first so old items do not stay on screen while the new fetch
        // runs.
        clearData();
        getLatestIssueList();
    }

    @Override
    public void onIssueList() {
        // Called by ApiIssueList when its request is done; the list itself is then read from local
        // storage.
        refreshLayout.setRefreshing(false);
        updateIssueList();
    }

    /**
     * 重新載入期數列表
     */
    public void updateIssueList() {
        // The callback can arrive after the fragment has left its activity, when getContext()
        // would no longer have a host to read from.
        if(!isAdded()) return;

        // The list comes from PDFStatus for this section, not from the network reply.
        issueList = PDFStatus.getIssueList(getContext(), section);

        // 更新下载进度
        setDownloadStatus(0, 0);

        issueAdapter.setIssueList(issueList);
        issueAdapter.notifyDataSetChanged();
    }

    private void clearData() {
        // issueList is null until the first load, and then there is nothing to clear.
        if (issueList != null) {
            issueList.clear();

            issueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取最新一期的資料
     */
    public void getLatestIssueList() {
        // With no network, no ApiIssueList callback will come, so the spinner is stopped here and
        // the stored list is shown.
        if (!Network.isConnected()) {
            refreshLayout.setRefreshing(false);
            updateIssueList();
        } else {
            ApiIssueList asyncTaskIssueList = new ApiIssueList(getContext(), getLatestURL(), section, this);
            asyncTaskIssueList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 通过section，获取最新一期的地址
     */
    private String getLatestURL() {
        // The first menu entry whose "code" equals the section supplies its "latest" URL; with no
        // match this returns null.
        String url = null;
        Map<String, HashMap<String, String>> menu = Config.getMenu();
        for (Map.Entry<String, HashMap<String, String>> entry : menu.entrySet()) {
            if (entry.getValue().get("code").equals(section)) {
                url = entry.getValue().get("latest");
                break;
            }
        }
        return url;
    }
}
