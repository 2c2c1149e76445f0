/*
 * Lists the issues of one section for a chosen year and month, fetching a feed when online and
 * building the list from local data either way. onAttach reads the section, defaulting to "daily",
 * and the title. init wires the views and calls loadData, which computes spinner data off the UI
 * thread and then calls getLatestIssueList. The feed's completion reaches onIssueList, which
 * rebuilds the list through PDFStatus.getDetailIssueList. currentYear goes into the feed URL,
 * while currentMonth only filters the local list.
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
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.api.ApiIssueList;
import com.ixbevo.universalreader.listener.OnIssueListener;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.widget.IssueDateSpinner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetailListFragment extends BaseIssueFragment implements SwipeRefreshLayout.OnRefreshListener, ApiIssueList.OnIssueListener, IssueDateSpinner.OnDateSelectedListener, OnIssueListener {

    private static final String PARAM_TITLE = "title";
    private IssueDateSpinner dateSpinner;

    private List<Integer> yearList;
    private int currentYear;
    private int currentMonth;
    private TextView titleText;
    private String title;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Section and title go into the arguments that onAttach reads.
     */
    public static DetailListFragment newInstance(String section, String title) {
        DetailListFragment fragment = new DetailListFragment();
        Bundle args = new Bundle();
        args.putString("section", section);
        args.putString(PARAM_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getArguments() != null) {
            section = getArguments().getString("section");
            // A missing or empty section falls back to "daily".
            if(TextUtils.isEmpty(section)){
                section = "daily";
            }

            title = getArguments().getString(PARAM_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_detaillist, container, false);
        init();

        return view;
    }

    private void init() {
        dateSpinner = view.findViewById(R.id.detail_date_spinner);
        refreshLayout = view.findViewById(R.id.detail_refresh_layout);
        recyclerView = view.findViewById(R.id.detail_recycler_view);
        titleText = view.findViewById(R.id.detail_title);
        titleText.setText(title);

        refreshLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_dark)
        );

        setupRecyclerView();

        refreshLayout.setOnRefreshListener(this);
        // The spinner stays hidden until loadData's onPostExecute has filled it.
        dateSpinner.setVisibility(View.INVISIBLE);
        dateSpinner.setSection(section);
        dateSpinner.setOnDateSelectedListener(this);
        loadData();
    }

    /**
     * initSpinnerData runs on a background thread; the spinner update and getLatestIssueList
     * follow on the UI thread, so the feed URL uses the year initSpinnerData chose.
     */
    public void loadData()
    {
        dateSpinner.reset();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initSpinnerData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                dateSpinner.setVisibility(View.VISIBLE);
                dateSpinner.updateSpinner(yearList, currentYear, currentMonth);

                getLatestIssueList();
            }
        }.execute();

    }

    public void getLatestIssueList() {
        // Offline, the refresh indicator is stopped and the list is built from local data without
        // the feed.
        if (!Network.isConnected()) {
            refreshLayout.setRefreshing(false);
            updateIssueList();
        } else {
            // Runs on the thread pool executor rather than the default serial one; this is passed
            // as the listener, whose onIssueList builds the list.
            new ApiIssueList(getContext(), getLatestURL(), section, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRefresh() {
        // The list is emptied first, so old rows disappear while the feed loads.
        clearData();
        getLatestIssueList();
    }

    @Override
    public void onIssueList() {
        refreshLayout.setRefreshing(false);
        updateIssueList();
    }

    private void updateIssueList() {
        // A feed can arrive after the fragment is replaced, when getContext() is null.
        if (!isAdded()) return;

        issueList = PDFStatus.getDetailIssueList(getContext(), section, currentYear, currentMonth);

        setDownloadStatus(currentYear, currentMonth);
        issueAdapter.setIssueList(issueList);
        issueAdapter.notifyDataSetChanged();
    }

    private void clearData() {
        if (issueList != null) {
            issueList.clear();
            issueAdapter.notifyDataSetChanged();
        }
    }

    private void initSpinnerData() {
        // Freebies and books have no year picker, so yearList, currentYear and currentMonth keep
        // their earlier values.
        if(TextUtils.equals(section, "freebies") || TextUtils.equals(section, "books")) {
            return;
        }

        yearList = PDFStatus.getPublicationYear(section);
        if (yearList == null || (yearList != null && yearList.size() == 0)) {
            return;
        }

        if (currentYear == 0) {
            currentYear = yearList.get(0);

        }

        // The month defaults to the current month (MONTH is zero-based, so June gives 5 + 1 = 6),
        // but any section other than daily is reset to 0, so only daily filters by month.
        if(currentMonth == 0){
            Calendar cal = Calendar.getInstance();
            currentMonth = cal.get(Calendar.MONTH) + 1;
        }

        if(!TextUtils.equals(section,"daily")){
            currentMonth = 0;
        }
    }

    @Override
    public void onDateSelected(int y, int m) {
        // A new year needs a new feed because the year is part of the URL, while a month change in
        // daily only refilters local data.
        clearData();
        currentMonth = m;
        if (currentYear == y && TextUtils.equals(section, "daily")) {        // same year, only the month changed
            updateIssueList();
        } else {
            currentYear = y;
            getLatestIssueList();
        }
    }

    /**
     * Finds the menu entry whose "code" equals section; freebies and books use its "latest" link,
     * and the others use "issue" with "yyyy" replaced by the year, e.g. 2019, or by "all" when the
     * year is 0; null is returned if no entry matches.
     */
    private String getLatestURL() {
        String url = null;
        for (Map.Entry<String, HashMap<String, String>> entry : Config.getMenu().entrySet()) {
            HashMap<String, String> listItem = entry.getValue();
            if (listItem.get("code").equals(section)) {
                if(TextUtils.equals(section, "freebies") || TextUtils.equals(section, "books")) {
                    url = listItem.get("latest");
                }
                else{
                    url = listItem.get("issue");
                }
                break;
            }
        }

        if (!TextUtils.isEmpty(url)) {
            if(TextUtils.equals(section, "freebies") || TextUtils.equals(section, "books")) {
                // no year parameter for freebies and books
            }
            else if (currentYear==0) {
                url = url.replace("yyyy", "all");
            } else {
                url = url.replace("yyyy", "" + currentYear);
            }
        }

        return url;
    }

    @Override
    public void onReload(boolean allData) {
        if(allData) {
            updateIssueList();
        }else{
            updateAdapter();
        }
    }

    @Override
    public void prepareOpenPDF(Issue issue){
        openPDF(issue);
    }

    /**
     * No select-all checkbox is shown here.
     */
    @Override public void displayCheckBox() {}
}
