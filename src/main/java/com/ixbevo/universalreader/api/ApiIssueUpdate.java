/*
 * Checks whether a newer edition of one issue is published and tells a listener which of three
 * outcomes applies. In the background it finds the section's issue URL in the menu, then downloads
 * the issue listing to a file shared by one folio and year. On the UI thread it searches that file
 * for the issue's year, month and product id, and compares the timestamps it finds with the local
 * record from PDFStatus. The result is a forced update, an ordinary update or opening the local
 * copy. A missing or unreadable listing ends in processTimeout, and a listing left by an earlier
 * run is used if this run's download fails.
 */
package com.ixbevo.universalreader.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.PDFStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * The String result is always null; outcomes reach callers only through the listener.
 */
public class ApiIssueUpdate extends AsyncTask<String, String, String> {
    /**
     * May be null; every callback below is guarded, so the task can run without one.
     */
    private OnCheckIssueUpdateListener onCheckIssueUpdateListener;

    /**
     * Stays null when no menu entry has a code equal to section; the replace call then throws and
     * the catch ends the download.
     */
    String latestURL = null;
    /**
     * Maps each menu key to its attributes; only "code" and "issue" are read here.
     */
    LinkedHashMap<String, HashMap<String, String>> menu;
    String folio, section, issueno, productid, month, year, isRTL, ts;
    String filename;
    String url;
    Issue issue;

    public ApiIssueUpdate(Issue issue, OnCheckIssueUpdateListener onCheckIssueUpdateListener) {
        this.onCheckIssueUpdateListener = onCheckIssueUpdateListener;
        menu = Config.getMenu();
        section     = issue.getSection();
        issueno     = issue.getIssueNo();
        productid   = issue.getProductId();
        month       = issue.getMonth();
        year        = issue.getYear();
        ts          = issue.getTimeStamp();
        isRTL       = issue.getIsRTL();
        folio       = issue.getFolio();
        this.issue = issue;
        // For example, folio "F" and year "Y" give "F_Y_issue.json", so every issue of one folio
        // and year shares one listing file.
        filename = folio+"_"+year+"_issue.json";
    }

    @Override
    protected String doInBackground(String... s) {
        try {
            String path = Config.appConfigPath + filename;

            // The first entry whose code equals section wins, in the LinkedHashMap's insertion
            // order.
            for (Map.Entry<String, HashMap<String, String>> entry : menu.entrySet()) {
                if (entry.getValue().get("code").equals(section)) {
                    latestURL = entry.getValue().get("issue");
                    break;
                }
            }
            // String.replace swaps every occurrence of the "yyyy" placeholder, not only the first.
            latestURL = latestURL.replace("yyyy", year);
            // for prevent 304, web cache
            String timesample = "" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // The value is whole seconds since the epoch, so requests made in different seconds
            // get different URLs.
            latestURL = latestURL + "?t=" + timesample;

            URLConnection connection = new URL(latestURL).openConnection();
            // Connecting and each read are bounded, at 3000 ms.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();

            connection.getContentLength();

            // download the file
            InputStream input = connection.getInputStream();
            // Written beside any earlier copy and renamed over it once complete. If a step fails,
            // onPostExecute reads the copy left by an earlier run, if one exists.
            OutputStream output = new FileOutputStream(path + ".tmp");
            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
            // The listing at path changes only after the whole body has been written.
            new File(path + ".tmp").renameTo(new File(path));
            return null;

        } catch (Exception e) {}
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread after doInBackground; s is always null and unused.
        File issueFile = new File(Config.appConfigPath + filename);
        if (issueFile.exists()) {
            try {
                JSONObject data = new OpenJSON(issueFile.toString()).read();

                // Expected shape is folios[].years[].months[].dates[], each date holding
                // productId, ts and optionally forceUpdateTS; a missing key makes getJSONArray or
                // getString throw, which leads to processTimeout.
                JSONArray folios = data.getJSONArray("folios");
                // Both stay empty when no date matches, and the comparisons below then fall
                // through to opening the local copy.
                String ts = "", forceTS = "";
                if (folios.length() > 0){
                    for (int i=0; i<folios.length(); i++){
                        JSONArray years = folios.getJSONObject(i).getJSONArray("years");
                        for (int j=0; j<years.length(); j++){
                            if (years.getJSONObject(j).getString("year").equals(year)){
                                JSONArray months = years.getJSONObject(j).getJSONArray("months");
                                for (int k=0; k<months.length(); k++){
                                    if (months.getJSONObject(k).getString("month").equals(month)){
                                        JSONArray dates = months.getJSONObject(k).getJSONArray("dates");
                                        for (int l=0; l<dates.length(); l++){
                                            if (dates.getJSONObject(l).getString("productId").equals(productid)){
                                                ts = dates.getJSONObject(l).getString("ts");
                                                if (dates.getJSONObject(l).has("forceUpdateTS")) {
                                                    forceTS = dates.getJSONObject(l).getString("forceUpdateTS");
                                                }
                                                // This break leaves only the dates loop; the ts
                                                // checks below unwind the months, years and folios
                                                // loops, so the first match wins.
                                                break;
                                            }
                                        }
                                    }
                                    if (!ts.equals(""))
                                        break;
                                }
                            }
                            if (!ts.equals(""))
                                break;
                        }
                        if (!ts.equals(""))
                            break;
                    }
                }

                JSONObject pdfStatus = PDFStatus.getPDF();

                String pdfTS = null;
                String pdfForceTS = null;
                // With no local record for this section and product there is nothing to compare,
                // so the local copy opens.
                if (pdfStatus.has(section) && pdfStatus.getJSONObject(section).has(productid)) {
                    pdfTS = pdfStatus.getJSONObject(section).getJSONObject(productid).getString("timestamp");
                    if (pdfStatus.getJSONObject(section).getJSONObject(productid).has("forceUpdateTS")) {
                        pdfForceTS = pdfStatus.getJSONObject(section).getJSONObject(productid).getString("forceUpdateTS");
                    }
                    // A recorded forced-update stamp takes precedence over the plain timestamp as
                    // the baseline for the forced comparison.
                    String myTimestamp = pdfForceTS;
                    if (TextUtils.isEmpty(myTimestamp)) {
                         myTimestamp = pdfTS;
                    }
                    // Example: local timestamp 100 with no forced stamp, listing ts 120 and
                    // forceUpdateTS 110; 110 > 100 signals a forced update. With a local forced
                    // stamp of 110, 110 is not > 110, so 120 > 100 gives an ordinary update.
                    // Non-numeric values throw and lead to processTimeout.
                    if (!TextUtils.isEmpty(forceTS) && Long.parseLong(forceTS) > Long.parseLong(myTimestamp)) {
                        // 強制更新版本必須不同於 App 目前版本
                        if (onCheckIssueUpdateListener != null) {
                            onCheckIssueUpdateListener.forceUpdateAfterChecking(issue, ts, forceTS, true);
                        }
                    } else if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > Long.parseLong(pdfTS)) {
                        if (onCheckIssueUpdateListener != null) {
                            onCheckIssueUpdateListener.forceUpdateAfterChecking(issue, ts, forceTS, false);
                        }
                    } else {
                        if (onCheckIssueUpdateListener != null) {
                            onCheckIssueUpdateListener.openPDFAfterChecking(issue);
                        }
                    }
                } else if (onCheckIssueUpdateListener != null) {
                    onCheckIssueUpdateListener.openPDFAfterChecking(issue);
                }

            } catch (Exception e) {
                // Covers malformed JSON, missing keys and unparsable numbers alike.
                e.printStackTrace();
                if (onCheckIssueUpdateListener != null) {
                    onCheckIssueUpdateListener.processTimeout();
                }
            }
        }
        else {
            // No listing was downloaded by this run or left by an earlier one.
            if (onCheckIssueUpdateListener != null) {
                onCheckIssueUpdateListener.processTimeout();
            }
        }
    }

    /**
     * When the task completes with a listener set, exactly one of these methods is called.
     */
    public interface OnCheckIssueUpdateListener {
        void openPDFAfterChecking(Issue issue);
        void forceUpdateAfterChecking(Issue issue, String ts, String forceTS, boolean forceUpdate);
        void processTimeout();
    }
}
