/*
 * Shows the downloaded issues of one section, filtered by the year and month picked in a date
 * spinner, and lets the user mark every shown issue for deletion with a select-all checkbox.
 * onAttach reads the section, onCreateView inflates the layout, and init wires the views and calls
 * loadDataDelay. loadDataDelay takes a PDF status snapshot, fills the spinner, and after a short
 * delay starts a background query whose result goes to the adapter and then to the checkbox sync.
 * currentYear and currentMonth are shared by spinner setup, the query and date selection, and zero
 * means not chosen yet.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.IssueMarkingTrashManager;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.widget.IssueDateSpinner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BookShelfFragment extends BaseIssueFragment implements IssueDateSpinner.OnDateSelectedListener {

    /**
     * Milliseconds between refreshing the spinner and starting the background query in
     * loadDataDelay.
     */
    private static final int LOAD_DATA_DELAY = 500;
    private IssueDateSpinner dateSpinner;
    /**
     * Snapshot from PDFStatus.getPDF(), retaken on each loadDataDelay and read by both
     * initSpinnerData and the background query.
     */
    private JSONObject pdfStatus;

    private List<Integer> yearList;
    private int currentYear;
    private int currentMonth;
    private CheckBox chkSelectAll;

    /**
     * The section is stored under "section", the key onAttach reads back.
     */
    public static BookShelfFragment newInstance(String section) {
        BookShelfFragment fragment = new BookShelfFragment();
        Bundle args = new Bundle();
        args.putString("section", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        init();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getArguments() != null) {
            section = getArguments().getString("section");
        }
    }

    /**
     * Uses view, so it must run after inflation in onCreateView.
     */
    private void init() {
        dateSpinner = view.findViewById(R.id.bookshelf_date_spinner);
        recyclerView = view.findViewById(R.id.bookshelf_recycler_view);
        chkSelectAll = view.findViewById(R.id.chkSelectAll);

        setupRecyclerView();

        dateSpinner.setSection(section);
        dateSpinner.setOnDateSelectedListener(this);
        loadDataDelay();

        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the state after the click, so the loop marks or unmarks
                // every issue the adapter currently holds.
                if (chkSelectAll.isChecked()){
                    for (Issue issue: issueAdapter.getIssueList() ) {
                        IssueMarkingTrashManager.getInstance().addIssue(issue);
                    }
                }else{
                    for (Issue issue: issueAdapter.getIssueList() ) {
                        IssueMarkingTrashManager.getInstance().removeIssue(issue);
                    }
                }
                issueAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadDataDelay()
    {
        // Returns early when the fragment is not attached, since reloadData is public and can be
        // called at any time.
        if (!isAdded()) {
            return;
        }

        pdfStatus = PDFStatus.getPDF();
        dateSpinner.reset();
        // Spinner data is built only for sections other than freebies, books and monthly; for
        // those three yearList is not filled here and the spinner gets whatever it already holds.
        if(!TextUtils.equals(section, "freebies") && !TextUtils.equals(section, "books") && !TextUtils.equals(section,"monthly")) {
            initSpinnerData();
        }

        dateSpinner.updateSpinner(yearList, currentYear, currentMonth);

        // The Handler is bound to the calling thread's looper, so getDownloadedIssueList runs on
        // that thread after LOAD_DATA_DELAY ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDownloadedIssueList();
            }
        }, LOAD_DATA_DELAY);
    }

    /**
     * Zeroing the date makes initSpinnerData fall back to its defaults instead of keeping the last
     * selection.
     */
    public void reloadData(){
        currentYear = 0;
        currentMonth = 0;

        loadDataDelay();
    }

    private void initSpinnerData() {
        // init year list and current year & month from downloaded pdf
        List<Date> downloadPDFDate = PDFStatus.getDownloadPDFReleaseDate(pdfStatus,section);
        // With no downloaded dates yearList becomes null and the current year and month are left
        // unchanged.
        if(downloadPDFDate == null || (downloadPDFDate != null && downloadPDFDate.size() == 0))
        {
            yearList = null;
            return;
        }

        yearList = PDFStatus.getDownloadPDFReleaseYear(downloadPDFDate);
        // A non-zero year or month is kept, so a user's choice survives a reload; only zero takes
        // the default.
        if (currentYear == 0) {
            currentYear = yearList.get(0);
        }

        if(currentMonth == 0){
            // Only daily sections get a default month, taken from the first downloaded date;
            // Calendar.MONTH is zero-based, so a March date gives 2 + 1 = 3, while other sections
            // keep month 0.
            if(TextUtils.equals(section,"daily")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(downloadPDFDate.get(0));
                currentMonth = cal.get(Calendar.MONTH) + 1;
            }
        }

    }

    /**
     * The query reads pdfStatus, section, currentYear and currentMonth on a background thread, and
     * onPostExecute replaces issueList on the UI thread before syncing the checkbox.
     */
    private void getDownloadedIssueList() {
        new AsyncTask<Void, Void, List<Issue>>() {

            @Override
            protected List<Issue> doInBackground(Void... params) {
                return PDFStatus.getDownloadedIssueList(pdfStatus, section, currentYear, currentMonth);
            }

            @Override
            protected void onPostExecute(List<Issue> result) {
                super.onPostExecute(result);
                issueList = result;
                issueAdapter.setIssueList(issueList);
                issueAdapter.notifyDataSetChanged();
                onUpdateCheckBox();
            }
        }.execute();
    }

    @Override
    public void onDateSelected(int y, int m) {
        currentYear = y;
        currentMonth = m;
        getDownloadedIssueList();
    }

    /**
     * The checkbox is visible only while trashing mode is on and the adapter holds at least one
     * issue.
     */
    public void displayCheckBox() {
        if(chkSelectAll == null)
            return;
        Boolean onTrashing = IssueMarkingTrashManager.getInstance().isOnTrashing();
        if(onTrashing){
            if(issueAdapter != null && issueAdapter.getIssueList().size()>0){
                chkSelectAll.setVisibility(View.VISIBLE);
            }else{
                chkSelectAll.setVisibility(View.GONE);
            }
        }else{
            chkSelectAll.setVisibility(View.GONE);
        }
    }
    @Override
    public void onUpdateCheckBox(){
        // The box is checked only if every issue has a marked issue with an equal getIssueNo; for
        // issues 1 and 2 with only 2 marked, issue 1 finds no match and the box is left unchecked.
        if(issueList.size() == 0 || !IssueMarkingTrashManager.getInstance().isOnTrashing()){
            chkSelectAll.setVisibility(View.GONE);
            return;
        }
        List<Issue> markingIssueList = IssueMarkingTrashManager.getInstance().getDeletingIssueList();
        Boolean selectAll = true;
        for(Issue issue : issueList){
            Boolean isContained = false;
            for(Issue markingIssue : markingIssueList) {
                if (issue.getIssueNo().equals(markingIssue.getIssueNo())){
                    isContained = true;
                    break;
                }
            }
            if (!isContained){
                selectAll = false;
                break;
            }
        }
        chkSelectAll.setChecked(selectAll);
        chkSelectAll.setVisibility(View.VISIBLE);
    }
}
