/*
 * Shows the issues of one section in a grid. onCreateView reads the section type from the
 * arguments, defaulting to "daily", and read_Latest_IssueList loads a decoded JSON file from the
 * app's files directory. That method flattens the folios, years, months and dates levels into
 * Issue objects for the folio whose name equals the type. The filled list and the type are handed
 * to SectionListAdapter, which gets a reference to this fragment. openPDF starts
 * MultiplePDFViewAct for an issue with a page count of 1.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.adapter.SectionListAdapter;
import com.ixbevo.universalreader.util.OpenJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionFragment extends Fragment {

    private View view;
    private GridView gridview;
    private ArrayList<Issue> currentIssueList;
    private String filePath;
    private String currentSection ="daily";
    /**
     * Used when the fragment has no arguments; otherwise it is replaced by the "type" argument.
     */
    private String type ="daily";
    public SectionListAdapter adapter;

    public SectionFragment() {

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_section, container, false);

        filePath = ((MainActivity) getActivity()).getFilesDir().toString();

        Bundle bundle = getArguments();
        if(bundle != null) {
            // If the bundle lacks "type" this becomes null; the equals call in
            // read_Latest_IssueList then throws inside its try block, so the list stays empty.
            type = bundle.getString("type");
        }

        gridview = view.findViewById(R.id.gridview_Maina);
        // The list must exist before the read fills it, and the adapter keeps this same list
        // instance.
        currentIssueList = new ArrayList<>();
        read_Latest_IssueList(type);
        adapter = new SectionListAdapter(getActivity(), R.layout.list_single, currentIssueList, SectionFragment.this,type);
        gridview.setAdapter(adapter);

        return view;
    }

    private void read_Latest_IssueList(String curFolio){
        try {
            JSONObject thisIssueList;
            // daily, others and lj all read the file in the daily folder; any other type reads its
            // own folder, so "monthly" reads
            // filesDir/monthly/Config/daily_latest_issue_decoded.json.
            if (curFolio.equals("daily") || curFolio.equals("others") || curFolio.equals("lj")) {
                OpenJSON openJSON = new OpenJSON(filePath + "/daily/Config/daily_latest_issue_decoded.json");
                thisIssueList = openJSON.read();
            } else {
                OpenJSON openJSON = new OpenJSON(filePath + "/" + curFolio + "/Config/daily_latest_issue_decoded.json");
                thisIssueList = openJSON.read();
            }
            JSONArray folios = thisIssueList.getJSONArray("folios");
            // Clearing first means a repeated read replaces the issues instead of adding to them.
            currentIssueList.clear();
            if (folios.length() > 0) {
                for (int p = 0; p < folios.length(); p++) {
                    // Only the folio whose name equals the requested type is used, so the daily
                    // file must also hold folios named others and lj for those types to show
                    // issues.
                    if (folios.getJSONObject(p).getString("folio").equals(curFolio)) {
                        JSONArray years = folios.getJSONObject(p).getJSONArray("years");
                        for (int y = 0; y < years.length(); y++) {
                            JSONArray months = years.getJSONObject(y).getJSONArray("months");
                            for (int m = 0; m < months.length(); m++) {
                                JSONArray dates = months.getJSONObject(m).getJSONArray("dates");

                                for (int d = 0; d < dates.length(); d++) {
                                    // Each date entry becomes one Issue; issueNo fills the first
                                    // two arguments, and the zip and cover paths are prefixed with
                                    // Config.hostURL, so a path "x/y" becomes hostURL + "x/y.zip".
                                    currentIssueList.add(new Issue(dates.getJSONObject(d).getString("issueNo"),
                                            dates.getJSONObject(d).getString("issueNo"),
                                            dates.getJSONObject(d).getString("description"), "",
                                            Config.hostURL + dates.getJSONObject(d).getString("path") + ".zip",
                                            Config.hostURL + dates.getJSONObject(d).getJSONObject("cover").getString("small"),
                                            Config.hostURL + dates.getJSONObject(d).getJSONObject("cover").getString("large"),
                                            folios.getJSONObject(p).getString("isRTL"), null, dates.getJSONObject(d).getString("releaseDate"),
                                            dates.getJSONObject(d).getString("ChineseDate"),null,null,curFolio,
                                            dates.getJSONObject(d).getString("productType"),months.getJSONObject(m).getString("month"),
                                            years.getJSONObject(y).getString("year"),folios.getJSONObject(p).getString("folio"),dates.getJSONObject(d).getString("productId")));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            // Any failure, such as a missing file or key, is only logged; issues added before the
            // failure stay in the list.
            e.printStackTrace();
        }

    }

    public String getCurrentSection(){
        return currentSection;
    }
    public void openPDF(String issueNo, String issueType) {
        // The page count is always 1 on this path.
        openNewspaper(issueNo, 1, issueType);
    }
    private void openNewspaper(String issueNo, Integer pageCount, String issueType){
        // The action string and the PAGECOUNT, ISSUENO and TYPE extras are what the viewer
        // activity receives.
        Intent i = new Intent(getActivity(), MultiplePDFViewAct.class);
        i.setAction("ReadNewspaper");
        i.putExtra("PAGECOUNT",pageCount);
        i.putExtra("ISSUENO",issueNo);
        i.putExtra("TYPE",issueType);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void finishDownload() {

    }
}
