/*
 * Keeps a per-device JSON record of issue downloads and turns it, and the menus' downloaded
 * catalog config files, into Issue lists. The record lives in the file at Config.downloadJSONPath
 * as an object keyed by section, then by product ID, and each product holds one entry of mostly
 * string fields. saveStatus reads the whole file, creates or merges one entry and rewrites it,
 * while the getPDF overloads and the list builders read it back. The catalog methods walk a
 * folios, years, months, dates tree read from each menu's Config folder and match preview images
 * from Config.getPreview. New entries get a rising order number from a SharedPreferences counter,
 * so init must run with a Context before such an entry is saved.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and share the one Context handed to init; no instance is ever created by
 * the code here.
 */
public class PDFStatus {
    /**
     * Name of the private SharedPreferences file that holds the counter used by
     * generateIssueOrder.
     */
    private static final String PDF_ORDER_FILE = "pdf_info_file";
    /**
     * Key of the int counter inside that file; a missing key reads as 0.
     */
    private static final String PREF_ORDER = "order";
    /**
     * Set only by init; generateIssueOrder dereferences it, so it must be non-null before a new
     * status entry is saved without an order.
     */
    private static Context context;

    /**
     * Must be called before saveStatus creates an entry with an empty order; the stored Context is
     * used only for the SharedPreferences lookup.
     */
    public static void init(Context c) {
        context = c;
    }

    /**
     * 獲取全部已下載/正下載之PDF資料
     *
     * @return All pdf information
     */
    public static JSONObject getPDF() {
        // Stays null if OpenJSON throws, so callers can still receive null despite the
        // empty-object fallback below.
        JSONObject fileJson = null;

        try {
            File file = new File(Config.downloadJSONPath);
            if (file.exists()) {
                fileJson = new OpenJSON(Config.downloadJSONPath).read();
            }

            // Covers both a missing file and a read that yields null: the caller then sees an
            // empty record rather than null.
            if (fileJson == null) {
                fileJson = new JSONObject();
            }
        } catch (Exception e) {
        }
        return fileJson;
    }

    /**
     * 覆寫本地JSON中的下載狀況
     *
     * @param section   Section代碼
     * @param productId 產品ID
     * @param status    狀態
     */
    public static void saveStatus(final String section, final String productId, final String status) {
        // Passes null order and autoDownload, so an existing entry keeps both and only its status
        // changes.
        saveStatus(section, productId, status, null, null);
    }

    public static void saveStatus(final String section, final String productId, final String status, final String order, final String autoDownload) {
        // Every other field is null here. For an existing entry the merge below skips empty values
        // except status; for a new entry, putting null removes the key in org.json, so the entry
        // holds only section, productid, status, order, filesize, zipfilename and autoDownload
        // when one is given.
        saveStatus(null, null, status, null, null, null, null, section, null, null, null, null, null, productId,
                null, null, null, autoDownload, null, null, order, null, null);
    }

    /**
     * Reads the whole record, creates or merges one entry under section then productId, and writes
     * the whole record back. There are three cases: the section is missing, the section exists
     * without this product, or the entry already exists. Any exception, including a failed read or
     * write, is swallowed and the caller is not told.
     */
    public static void saveStatus(String issueNo, String releaseDate, String status, String chineseDate,
                                  String coverUrl, String downloadUrl, String isrtl, String section,
                                  String ts, String productType, String month, String year,
                                  String folio, String productId, String filesize,
                                  String zipfilename, String forceUpdateTS, String autoDownload,String downloadFail,String percent,String order,String downloadDate,String description) {
        try {
            File file = new File(Config.downloadJSONPath);
            // Starts empty so that a missing file yields a record holding only the new section.
            JSONObject fileJson = new JSONObject();
            // b becomes the inner object of a newly created section; c is the single product
            // entry.
            JSONObject b = new JSONObject();
            JSONObject c = new JSONObject();

            if (file.exists()) {
                fileJson = new OpenJSON(Config.downloadJSONPath).read();
            }

            // Reached only when the file exists but OpenJSON returns null; the record is then
            // rebuilt holding just this one entry, so earlier sections are not carried over.
            if(fileJson == null){
                fileJson = new JSONObject();
                c.put("chinesedate", chineseDate);
                c.put("coverurl", coverUrl);
                c.put("downloadurl", downloadUrl);
                c.put("folio", folio);
                c.put("isrtl", isrtl);
                c.put("issueno", issueNo);
                c.put("month", month);
                c.put("name", issueNo);
                c.put("productid", productId);
                c.put("producttype", productType);
                c.put("releasedate", releaseDate);
                c.put("section", section);
                c.put("status", status);
                c.put("timestamp", ts);
                c.put("year", year);
                // A new entry always starts with size "0" and an empty zip name, whatever the
                // filesize and zipfilename arguments are; only the merge branch can set them.
                c.put("filesize", "0");
                c.put("zipfilename", "");
                c.put("forceUpdateTS", forceUpdateTS);
                c.put("autoDownload", autoDownload);
                // order is stored as the given String or, when empty, as the next int from
                // generateIssueOrder; optInt on read accepts both forms.
                c.put("order", TextUtils.isEmpty(order) ? generateIssueOrder() : order);
                c.put("downloadFail",downloadFail);
                c.put("percent",percent);
                c.put("downloaddate",downloadDate);
                c.put("description",description);
                b.put(productId, c);
                // The section object is created fresh and holds this product only.
                fileJson.put(section,b);

            } else {
                // 需要更新
                if (!fileJson.has(section)) {
                    // 沒有Section 建立新Section
                    c.put("chinesedate", chineseDate);
                    c.put("coverurl", coverUrl);
                    c.put("downloadurl", downloadUrl);
                    c.put("folio", folio);
                    c.put("isrtl", isrtl);
                    c.put("issueno", issueNo);
                    c.put("month", month);
                    c.put("name", issueNo);
                    c.put("productid", productId);
                    c.put("producttype", productType);
                    c.put("releasedate", releaseDate);
                    c.put("section", section);
                    c.put("status", status);
                    c.put("timestamp", ts);
                    c.put("year", year);
                    c.put("filesize", "0");
                    c.put("zipfilename", "");
                    c.put("forceUpdateTS", forceUpdateTS);
                    c.put("autoDownload", autoDownload);
                    c.put("order", TextUtils.isEmpty(order) ? generateIssueOrder() : order);
                    c.put("downloadFail",downloadFail);
                    c.put("percent",percent);
                    c.put("downloaddate",downloadDate);
                    c.put("description",description);
                    b.put(productId, c);
                    fileJson.put(section, b);
                } else {
                    // Merge branch: only non-empty arguments overwrite, so callers pass null for
                    // fields they do not want to change.
                    if (fileJson.getJSONObject(section).has(productId)) {
                        // This is the nested object inside fileJson, so the puts below change the
                        // record in place and no re-insert is needed.
                        c = (JSONObject) fileJson.getJSONObject(section).getJSONObject(productId);

                        if (!TextUtils.isEmpty(chineseDate)) {
                            c.put("chinesedate", chineseDate);
                        }
                        if (!TextUtils.isEmpty(coverUrl)) {
                            c.put("coverurl", coverUrl);
                        }
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            c.put("downloadurl", downloadUrl);
                        }
                        if (!TextUtils.isEmpty(folio)) {
                            c.put("folio", folio);
                        }
                        if (!TextUtils.isEmpty(isrtl)) {
                            c.put("isrtl", isrtl);
                        }
                        if (!TextUtils.isEmpty(issueNo)) {
                            c.put("issueno", issueNo);
                        }
                        if (!TextUtils.isEmpty(month)) {
                            c.put("month", month);
                        }
                        if (!TextUtils.isEmpty(issueNo)) {
                            c.put("name", issueNo);
                        }
                        if (!TextUtils.isEmpty(productId)) {
                            c.put("productid", productId);
                        }
                        if (!TextUtils.isEmpty(productType)) {
                            c.put("producttype", productType);
                        }
                        if (!TextUtils.isEmpty(releaseDate)) {
                            c.put("releasedate", releaseDate);
                        }
                        if (!TextUtils.isEmpty(section)) {
                            c.put("section", section);
                        }
                        // status is written even when null or empty; with null, org.json removes
                        // the key from the entry.
                        c.put("status", status);
                        if (!TextUtils.isEmpty(ts)) {
                            c.put("timestamp", ts);
                        }
                        if (!TextUtils.isEmpty(year)) {
                            c.put("year", year);
                        }
                        // A size of "0" is ignored so that a recorded size is not reset by callers
                        // that do not know it.
                        if (!TextUtils.isEmpty(filesize) && !filesize.equals("0")) {
                            c.put("filesize", filesize);
                        }
                        if (!TextUtils.isEmpty(zipfilename)) {
                            c.put("zipfilename", zipfilename);
                        }
                        if (!TextUtils.isEmpty(forceUpdateTS)) {
                            c.put("forceUpdateTS", forceUpdateTS);
                        }
                        if (!TextUtils.isEmpty(autoDownload)) {
                            c.put("autoDownload", autoDownload);
                        }
                        // 保存之前的逻辑，如果有值就保存，如果没有就不管
                        if (!TextUtils.isEmpty(order)) {
                            c.put("order", order);
                        }
                        if(!TextUtils.isEmpty(downloadDate)){
                            c.put("downloaddate",downloadDate);
                        }
                        if(!TextUtils.isEmpty(percent)){
                            c.put("percent",percent);
                        }
                        if(!TextUtils.isEmpty(downloadFail)){
                            c.put("downloadFail",downloadFail);
                        }
                        if(!TextUtils.isEmpty(description)){
                            c.put("description",description);
                        }

                    } else {
                        // 有該Section 但沒有該PID
                        c.put("chinesedate", chineseDate);
                        c.put("coverurl", coverUrl);
                        c.put("downloadurl", downloadUrl);
                        c.put("folio", folio);
                        c.put("isrtl", isrtl);
                        c.put("issueno", issueNo);
                        c.put("month", month);
                        c.put("name", issueNo);
                        c.put("productid", productId);
                        c.put("producttype", productType);
                        c.put("releasedate", releaseDate);
                        c.put("section", section);
                        c.put("status", status);
                        c.put("timestamp", ts);
                        c.put("year", year);
                        c.put("filesize", "0");
                        c.put("zipfilename", "");
                        c.put("forceUpdateTS", forceUpdateTS);
                        c.put("autoDownload", autoDownload);
                        c.put("order", TextUtils.isEmpty(order) ? generateIssueOrder() : order);
                        c.put("downloadFail",downloadFail);
                        c.put("percent",percent);
                        c.put("downloaddate",downloadDate);
                        c.put("description",description);
                        b.put(productId, c);
                        // Inserts into the section object already held by fileJson, leaving its
                        // other products untouched.
                        fileJson.getJSONObject(section).put(productId, c);
                    }
                }
            }

            // 保存JSON至下載狀態檔
            Writer output = null;

            // FileWriter truncates the file and the full serialized record replaces it, so every
            // call rewrites all sections, not just the one changed.
            output = new BufferedWriter(new FileWriter(file));
            output.write(fileJson.toString());
            output.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the file on every call and returns the entry for productId in section, or null when
     * the file, section or product is absent or reading fails.
     */
    public static JSONObject getPDF(final String section, final String productId) {
        JSONObject obj = null;
        try {
            JSONObject fileJson = null;
            File file = new File(Config.downloadJSONPath);
            if (file.exists()) {
                fileJson = new OpenJSON(Config.downloadJSONPath).read();
            }

            if (fileJson != null && fileJson.has(section)) {
                // 判斷是否有本杂志PDF
                JSONObject fileSection = fileJson.getJSONObject(section);
                // The key scan with TextUtils.equals finds the same entry as a direct has check;
                // since keys are never null, a null productId matches nothing.
                Iterator<?> fileJsonIter = fileSection.keys();

                while (fileJsonIter.hasNext()) {
                    String fileProductId = (String) fileJsonIter.next();
                    if (TextUtils.equals(productId, fileProductId)) {
                        return fileSection.getJSONObject(productId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds an Issue from the stored entry. Every key read with getString must be present; an
     * entry missing one, such as one created through the short saveStatus forms, throws and the
     * method returns null. A missing status becomes "N" and a missing forceUpdateTS becomes null.
     */
    public static Issue getIssuePDF(String section, String productId) {
        try {
            JSONObject obj = PDFStatus.getPDF(section, productId);
            if (obj != null) {
                Issue issue = new Issue(obj.getString("issueno"), obj.getString("productid"), obj.getString("description"), "",
                        obj.getString("downloadurl"), obj.getString("coverurl"), null,
                        obj.getString("isrtl"), null, obj.getString("releasedate"), obj.getString("chinesedate"), null,
                        obj.getString("timestamp"), section, obj.getString("producttype"), obj.getString("month"),
                        obj.getString("year"), obj.getString("folio"), obj.getString("productid"), obj.has("forceUpdateTS") ? obj.getString("forceUpdateTS") : null, obj.has("status") ? obj.getString("status") : "N");
                // percent, order and autoDownload are optional: optString gives "" and optInt
                // gives 0 when the key is absent.
                issue.setPercent(obj.optString("percent"));
                issue.setOrder(obj.optInt("order"));
                issue.setAutoDownload(obj.optString("autoDownload"));
                return issue;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same lookup as the two-argument overload but on a record the caller already holds, so many
     * lookups can share one file read from getPDF().
     */
    public static JSONObject getPDF(JSONObject fileJson, final String section, final String productId) {
        try {
            if (fileJson != null && fileJson.has(section)) {
                // 判斷是否有本杂志PDF
                JSONObject fileSection = fileJson.getJSONObject(section);
                Iterator<?> fileJsonIter = fileSection.keys();

                while (fileJsonIter.hasNext()) {
                    String fileProductId = (String) fileJsonIter.next();
                    if (TextUtils.equals(productId, fileProductId)) {
                        return fileSection.getJSONObject(productId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sorts the list in place, smallest order first; an entry without a numeric order reads as 0
     * and sorts to the front. Example: orders 5, absent, 2 come out as absent, 2, 5.
     */
    public static void sortByOrderAsc(List<JSONObject> jsonObjects) {
        Collections.sort(jsonObjects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                int leftValue = left.optInt("order");
                int rightValue = right.optInt("order");
                if (leftValue < rightValue)
                    return -1;
                else if (leftValue > rightValue)
                    return 1;
                else
                    return 0;
            }
        });
    }

    // ======== Start Batch download utility ========
    public static List<Issue> getBatchDownloadIssueUrlList(Date startTime, Date endTime,
                                                           List<String> menuCodeLst, LinkedHashMap<String, HashMap<String, String>> recordMap) {


        // Turns each issue-number template of the selected menu codes into concrete Issues by
        // replacing the literal "yyyy" with the four-digit year of startTime and of endTime. When
        // both fall in the same year each template yields one Issue; otherwise it yields two,
        // start year first. Returns null when no record matches any code.
        List<Issue> overlappedMenuIssueList = new ArrayList<>();
        // Formats in the device's default time zone, so the year picked for an instant near a year
        // boundary follows that zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
        String startTimeYearString = dateFormat.format(startTime);
        String endTimeYearString = dateFormat.format(endTime);

        LinkedHashMap<String, String> menuMap = getIssueUrlByMenuCode(menuCodeLst, recordMap);
        if (menuMap == null || menuMap.size() == 0) {
            return null;
        } else {
            for (String issueNoKey : menuMap.keySet()) {
                String menuCode = menuMap.get(issueNoKey);
                if (!TextUtils.equals(endTimeYearString, startTimeYearString)) {
                    Issue issue = new Issue(issueNoKey.replace("yyyy", startTimeYearString), menuCode);
                    overlappedMenuIssueList.add(issue);
                    issue = new Issue(issueNoKey.replace("yyyy", endTimeYearString), menuCode);
                    overlappedMenuIssueList.add(issue);
                } else {
                    Issue issue = new Issue(issueNoKey.replace("yyyy", endTimeYearString), menuCode);
                    overlappedMenuIssueList.add(issue);
                }
            }
        }
        return overlappedMenuIssueList;
    }

    /**
     * @param selectedMenuCode
     * @param recordMap
     * @return key:issueNo value:code
     */
    public static LinkedHashMap<String, String> getIssueUrlByMenuCode(List<String> selectedMenuCode,
                                                                      LinkedHashMap<String, HashMap<String, String>> recordMap) {
        // The result keeps insertion order: grouped by the order of selectedMenuCode, then by
        // recordMap's order. Keys come from each record's "issue" value, not the recordMap key; if
        // two matching records share an issue value, the later one overwrites the value but the
        // key keeps its first position.
        LinkedHashMap<String, String> urlMap = new LinkedHashMap<>();
        Set<String> allIssueNo = recordMap.keySet();

        for (String selectedCode : selectedMenuCode) {
            for (String issueNo : allIssueNo) {
                HashMap<String, String> subIssueMap = recordMap.get(issueNo);
                // A record without a "code" gives null, which matches only a null selected code.
                String code = subIssueMap.get("code");
                if (TextUtils.equals(selectedCode, code)) {
                    // key = issue no, value = menu code
                    urlMap.put(subIssueMap.get("issue"), code);
                }
            }
        }
        return urlMap;
    }

    /**
     * 找出下載狀態JSON中屬於本Section之Issue, 可按年及月篩選
     *
     * @param fileJson 下載狀態JSON
     * @return 已下載Issue列表, 按發佈日期降序
     */
    public static List<Issue> getDownloadedIssueList(JSONObject fileJson, String section, int y, int m) {
        // Filter rules: y and m both 0 keep every entry; otherwise the year must equal y, and m of
        // 0 keeps the whole year while a non-zero m also needs the month to match. Example: y=5,
        // m=0 keeps every entry whose year reads 5, and y=5, m=2 keeps only those whose month also
        // reads 2.
        List<Issue> downloadFileList = new ArrayList<>();

        try {
            if (fileJson != null && fileJson.has(section)) {
                // 判斷是否有本杂志PDF
                JSONObject fileSection = fileJson.getJSONObject(section);
                Iterator<?> fileJsonIter = fileSection.keys();

                while (fileJsonIter.hasNext()) {
                    String fileProductId = (String) fileJsonIter.next();
                    JSONObject issue = fileSection.getJSONObject(fileProductId);
                    // An entry that only a status or progress update wrote is no download.
                    if (!issue.has("issueno"))
                        continue;

                    // preview photos
                    JSONArray preview = Config.getPreview();
                    String[] previewPhoto = null;

                    for (int k = 0; k < preview.length(); k++) {
                        if (preview.getJSONObject(k).getString("code").equals(section)) {
                            JSONArray textArray = preview.getJSONObject(k).getJSONObject("details")
                                    .getJSONArray("url");
                            previewPhoto = new String[textArray.length()];
                            for (int l = 0; l < textArray.length(); l++) {
                                previewPhoto[l] = textArray.getJSONObject(l).getString("image");
                            }
                        }
                    }

                    // optInt yields 0 for a missing or non-numeric year or month, which can only
                    // pass a filter that itself uses 0.
                    int year = issue.optInt("year");
                    int month = issue.optInt("month");

                    // Without a stored description, one is made from a fixed prefix plus
                    // chinesedate minus its last three characters; a 10-character chinesedate
                    // contributes its first 7. A chinesedate shorter than three characters makes
                    // substring throw.
                    Issue i = new Issue(issue.getString("issueno"),
                            fileProductId,
                            issue.has("description")?issue.getString("description"):"《晨訊》─ "+issue.getString("chinesedate").substring(0,issue.getString("chinesedate").length()-3),
                            "",
                            issue.getString("downloadurl"),
                            issue.getString("coverurl"),
                            null, issue.getString("isrtl"),
                            previewPhoto, issue.getString("releasedate"),
                            issue.getString("chinesedate"),
                            null, issue.getString("timestamp"), section,
                            issue.getString("producttype"),
                            issue.getString("month"),
                            issue.getString("year"),
                            issue.getString("folio"),
                            issue.getString("productid"),
                            issue.has("forceUpdateTS") ? issue.getString("forceUpdateTS") : null,
                            issue.optString("status"));
                    i.setPercent(issue.optString("percent"));
                    i.setOrder(issue.optInt("order"));
                    i.setAutoDownload(issue.optString("autoDownload"));
                    if (y == 0 && m == 0) {
                        downloadFileList.add(i);
                    } else {
                        if (year == y) {
                            if (m == 0) {
                                downloadFileList.add(i);
                            } else if (m == month) {
                                downloadFileList.add(i);
                            }
                        }
                    }

                }
                // Descending string order on releasedate puts newest first only while every date
                // has the same fixed-width, zero-padded format. An exception inside the loop skips
                // this sort and returns the entries gathered so far, unsorted.
                Collections.sort(downloadFileList, new Comparator<Issue>() {
                    @Override
                    public int compare(Issue lhs, Issue rhs) {
                        //降序
                        return rhs.getReleaseDate().compareToIgnoreCase(lhs.getReleaseDate());
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return downloadFileList;
    }

    /**
     * 从已下载PDF信息中找出所有日期
     *
     * @param fileJson 下载信息
     * @param section  section
     * @return 所有日期
     */
    public static List<Date> getDownloadPDFReleaseDate(JSONObject fileJson, String section) {
        try {
            // Collects one date per stored entry with a non-empty releasedate, parsed as
            // yyyy-MM-dd HH:mm:ss; an entry lacking the key makes getString throw and the method
            // return null instead of a partial list.
            List<Date> list = new ArrayList<>();
            if (fileJson != null && fileJson.has(section)) {
                // 判斷是否有本杂志PDF
                JSONObject fileSection = fileJson.getJSONObject(section);
                Iterator<?> fileJsonIter = fileSection.keys();
                while (fileJsonIter.hasNext()) {
                    String fileProductId = (String) fileJsonIter.next();
                    JSONObject obj = fileSection.getJSONObject(fileProductId);
                    String releaseDate = obj.getString("releasedate");
                    if (TextUtils.isEmpty(releaseDate)) continue;
                    Date date = Utils.parseDate(releaseDate, "yyyy-MM-dd HH:mm:ss");
                    list.add(date);
                }
            }
            // Newest first; comparing the long values directly avoids the truncation an int cast
            // of their difference would cause.
            Collections.sort(list, new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    if (lhs.getTime() > rhs.getTime())
                        return -1;
                    else if (lhs.getTime() < rhs.getTime())
                        return 1;
                    else
                        return 0;
                }
            });
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 從日期列表取出年列表
     *
     * @param dateList 日期列表
     * @return 年列表
     */
    public static List<Integer> getDownloadPDFReleaseYear(List<Date> dateList) {
        // Returns null, not an empty list, for null or empty input.
        if (dateList == null || dateList.size() == 0) return null;
        List<Integer> years = new ArrayList<>();
        // One Calendar in the default time zone is reused for every date.
        Calendar calendar = Calendar.getInstance();
        for (Date date : dateList) {
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Keeps the first occurrence of each year, so input sorted newest first, as
            // getDownloadPDFReleaseDate returns it, gives years in descending order.
            if (!years.contains(year)) {
                years.add(year);
            }
        }
        return years;
    }

    /** Advertisement List */
    public static List<Issue> getTodayIssueList() {
        // Builds one Issue per advertisement entry from Config.getAdv, filling only name, url,
        // image and code; every other constructor slot is null or empty. An entry missing one of
        // those keys stops the loop, and the entries built before it are still returned.
        List<Issue> todayIssueList = new ArrayList<>();
        try {
            JSONArray adv = Config.getAdv();
            for (int j = 0; j < adv.length(); j++) {
                Issue todayIssue = new Issue(null, adv.getJSONObject(j).getString("name"),
                        "",
                        "",
                        adv.getJSONObject(j).getString("url"),
                        null,
                        adv.getJSONObject(j).getString("image"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        adv.getJSONObject(j).getString("code"),
                        null,
                        null,
                        null,
                        null,
                        null);
                todayIssueList.add(todayIssue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return todayIssueList;
    }

    /**
     * 得到該menuCode之Config JSON中的全部Issue資料
     */
    public static List<Issue> getIssueList(Context c, String menuCode) {
        // Lists every issue in the menu's downloaded config file, with no year or month filter, in
        // file order: folios, then years, then months, then dates.
        List<Issue> singleIssueList = new ArrayList<>();

        try {
            // The config is read from the app files directory under menuCode/Config; a missing or
            // unreadable file ends in the catch and an empty list.
            String path = c.getFilesDir().toString() + "/" + menuCode + "/Config/" + Config.dailyLatestFileName;
            JSONObject jsonObject = new OpenJSON(path).read();
            JSONArray folioArray = jsonObject.getJSONArray("folios");
            // An empty folios array yields an empty list; a missing one throws and also yields an
            // empty list.
            if (folioArray.length() > 0) {
                for (int i = 0; i < folioArray.length(); i++) {
                    JSONArray yearArray = folioArray.getJSONObject(i).getJSONArray("years");
                    // previewPhoto is recomputed for each issue but always from the same folio
                    // code, so all issues of a folio share the last matching preview config's
                    // images, or null.
                    String[] previewPhoto = null;
                    for (int j = 0; j < yearArray.length(); j++) {
                        JSONArray monthArray = yearArray.getJSONObject(j).getJSONArray("months");
                        for (int k = 0; k < monthArray.length(); k++) {
                            JSONArray singleIssueArray = monthArray.getJSONObject(k).getJSONArray("dates");

                            // check the preview is same as menu code
                            for (int l = 0; l < singleIssueArray.length(); l++) {
                                try {
                                    // preview photos
                                    JSONArray preview = Config.getPreview();
                                    for (int m = 0; m < preview.length(); m++) {
                                        if (preview.getJSONObject(m).getString("code").equals(folioArray.getJSONObject(i).getString("folio"))) {
                                            JSONArray textArray = preview.getJSONObject(m).getJSONObject("details").getJSONArray("url");
                                            previewPhoto = new String[textArray.length()];
                                            for (int n = 0; n < textArray.length(); n++) {
                                                previewPhoto[n] = textArray.getJSONObject(n).getString("image");
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                String num = singleIssueArray.getJSONObject(l).getString("issueNo");
                                String description = singleIssueArray.getJSONObject(l).getString("description");
                                // URLs are built by prefixing Config.hostURL; the download URL
                                // also appends ".zip" to the issue's path.
                                String downloadUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getString("path") + ".zip";
                                String smallCoverImageUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getJSONObject("cover").getString("small");
                                String largeCoverImageUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getJSONObject("cover").getString("large");
                                String isRTL = singleIssueArray.getJSONObject(l).getString("isRTL");
                                String releaseDate = singleIssueArray.getJSONObject(l).getString("releaseDate");
                                String chineseDate = singleIssueArray.getJSONObject(l).getString("ChineseDate");
                                String ts = singleIssueArray.getJSONObject(l).getString("ts");
                                String productType = singleIssueArray.getJSONObject(l).getString("productType");
                                String month = monthArray.getJSONObject(k).getString("month");
                                String year = yearArray.getJSONObject(j).getString("year");
                                String folio = folioArray.getJSONObject(i).getString("folio");
                                String productId = singleIssueArray.getJSONObject(l).getString("productId");
                                // forceUpdateTS is optional; every other key read here must exist,
                                // or the whole listing stops at that issue and keeps the ones
                                // already added.
                                String forceUpdateTS = singleIssueArray.getJSONObject(l).has("forceUpdateTS") ? singleIssueArray.getJSONObject(l).getString("forceUpdateTS") : null;
                                // menuCode fills both the second slot and the section slot, and
                                // status starts empty.
                                Issue issue = new Issue(num,
                                        menuCode,
                                        description,
                                        "",
                                        downloadUrl,
                                        smallCoverImageUrl,
                                        largeCoverImageUrl,
                                        isRTL,
                                        previewPhoto,
                                        releaseDate,
                                        chineseDate,
                                        null,
                                        ts, menuCode, productType, month, year, folio, productId, forceUpdateTS, "");
                                singleIssueList.add(issue);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return singleIssueList;
    }

    public static List<Issue> getDetailIssueList(Context c, String menuCode, int y, int m) {
        // y and m become strings compared with the config's year and month values, so those must
        // be unpadded decimal strings: m=3 matches "3" but not "03". m of 0 means no month was
        // chosen.
        String yearSection = y + "";
        String monthSection;
        if (m == 0) {
            monthSection = null;
        } else {
            monthSection = m + "";
        }

        List<Issue> singleIssueList = new ArrayList<>();
        Issue issue;

        try {
            String path = c.getFilesDir().toString() + "/" + menuCode + "/Config/" + Config.dailyLatestFileName;
            JSONObject jsonObject = new OpenJSON(path).read();
            JSONArray folioArray = jsonObject.getJSONArray("folios");
            if (folioArray.length() > 0) {
                // index counts issues added so far across all folios, starting at 1; only the
                // monthly rule with year 0 reads it.
                int index = 1;
                for (int i = 0; i < folioArray.length(); i++) {
                    // Only the folio named by menuCode is used, except for "freebies", which takes
                    // every folio.
                    if (folioArray.getJSONObject(i).getString("folio").equals(menuCode) || menuCode.equals("freebies")) {
                        JSONArray yearArray = folioArray.getJSONObject(i).getJSONArray("years");
                        // previewPhoto carries over between issues and months. An issue whose lookup
                        // fails or finds no match keeps the previous value.
                        String[] previewPhoto = null;
                        for (int j = 0; j < yearArray.length(); j++) {
                            JSONArray monthArray = yearArray.getJSONObject(j).getJSONArray("months");
                            for (int k = 0; k < monthArray.length(); k++) {
                                // 所選年份有月份選項 代表這是日刊 比對JSON中的月份
                                if (monthSection == null && menuCode.equals("daily")) {
                                    monthSection = monthArray.getJSONObject(k).getString("month");
                                }

                                // 日刊比對年及月份 其他只比對年
                                Boolean showPDF = false;
                                // daily needs both year and month to match; other menus need only
                                // the year, and freebies accepts any year.
                                if (menuCode.equals("daily")) {
                                    if (yearSection.equals(yearArray.getJSONObject(j).getString("year")) &&
                                            monthSection.equals(monthArray.getJSONObject(k).getString("month"))) {
                                        showPDF = true;
                                    }
                                } else {
                                    if (yearSection.equals(yearArray.getJSONObject(j).getString("year")) ||
                                            menuCode.equals("freebies")) {
                                        showPDF = true;
                                    }

                                    // Monthly with year 0, the choice getPublicationYear adds when
                                    // monthlyOption is enabled: a month is accepted while index is
                                    // at most numberofissue, checked once before its issues are
                                    // added. Example with numberofissue 3 and two issues per
                                    // month: the first month at index 1 adds two (index 3), the
                                    // second at index 3 adds two (index 5), the third is refused,
                                    // so four issues result.
                                    if (!showPDF && menuCode.equals("monthly") &&
                                            yearSection.equals("0")) {
                                        ///only show latest N monthly issues
                                        if (index <= Config.monthlyOption.getInt("numberofissue")) {
                                            showPDF = true;
                                        }
                                    }
                                }
                                //支援書籍類型
                                if (TextUtils.equals(menuCode, "books"))
                                    showPDF = true;

                                // All issues of an accepted month are added; there is no per-issue
                                // filter.
                                if (showPDF) {
                                    JSONArray singleIssueArray = monthArray.getJSONObject(k).getJSONArray("dates");
                                    // check the preview is same as menu code
                                    for (int l = 0; l < singleIssueArray.length(); l++) {
                                        // each issue must carry a preview array
                                        JSONArray preview = singleIssueArray.getJSONObject(l).getJSONArray("preview");
                                        try {
                                            // The array read above is replaced at once; previewPhoto
                                            // comes from the global preview config matched on
                                            // folio code.
                                            preview = Config.getPreview();
                                            for (int m1 = 0; m1 < preview.length(); m1++) {
                                                if (preview.getJSONObject(m1).getString("code").equals(folioArray.getJSONObject(i).getString("folio"))) {
                                                    JSONArray textArray = preview.getJSONObject(m1).getJSONObject("details").getJSONArray("url");
                                                    previewPhoto = new String[textArray.length()];
                                                    for (int n = 0; n < textArray.length(); n++) {
                                                        previewPhoto[n] = textArray.getJSONObject(n).getString("image");
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // Fields are read as in getIssueList; a missing required
                                        // key stops the walk and returns the issues gathered so
                                        // far.
                                        String num = singleIssueArray.getJSONObject(l).getString("issueNo");
                                        String description = singleIssueArray.getJSONObject(l).getString("description");
                                        String downloadUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getString("path") + ".zip";
                                        String smallCoverImageUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getJSONObject("cover").getString("small");
                                        String largeCoverImageUrl = Config.hostURL + singleIssueArray.getJSONObject(l).getJSONObject("cover").getString("large");
                                        String isRTL = singleIssueArray.getJSONObject(l).getString("isRTL");
                                        String releaseDate = singleIssueArray.getJSONObject(l).getString("releaseDate");
                                        String chineseDate = singleIssueArray.getJSONObject(l).getString("ChineseDate");
                                        String ts = singleIssueArray.getJSONObject(l).getString("ts");
                                        String productType = singleIssueArray.getJSONObject(l).getString("productType");
                                        String month = monthArray.getJSONObject(k).getString("month");
                                        String year = yearArray.getJSONObject(j).getString("year");
                                        String folio = folioArray.getJSONObject(i).getString("folio");
                                        String productId = singleIssueArray.getJSONObject(l).getString("productId");
                                        String forceUpdateTS = singleIssueArray.getJSONObject(l).has("forceUpdateTS") ? singleIssueArray.getJSONObject(l).getString("forceUpdateTS") : null;
                                        issue = new Issue(num,
                                                menuCode,
                                                description,
                                                "",
                                                downloadUrl,
                                                smallCoverImageUrl,
                                                largeCoverImageUrl,
                                                isRTL,
                                                previewPhoto,
                                                releaseDate,
                                                chineseDate,
                                                null,
                                                ts, menuCode, productType, month, year, folio, productId, forceUpdateTS, "");
                                        singleIssueList.add(issue);

                                        ///only show latest N monthly issues
                                        index++;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return singleIssueList;
    }

    public static List<Integer> getPublicationYear(String menuCode) {
        // Year 0 goes first for monthly when monthlyOption enables it, and getDetailIssueList
        // reads y=0 as the latest-issues view. The rest are the publication's years in their JSON
        // order.
        List<Integer> yearList = new ArrayList<>();
        // Only JSONException is caught below, so any other exception, such as one from a null
        // menuJSON, reaches the caller. If the monthly option read throws, the list is returned
        // before any year is added.
        JSONObject menuJSON = Utils.getPublication(menuCode);


        try {
            if (menuCode.equals("monthly") && Config.monthlyOption.getBoolean("enable")) {
                yearList.add(0);
            }

            JSONArray years = menuJSON.getJSONArray("years");
            for (int i = 0; i < years.length(); i++) {
                yearList.add(years.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return yearList;
    }


    public static boolean checkPDF(Issue oldTask, Issue newTask) {
        // Two tasks are the same download when section and productId match; TextUtils.equals
        // treats two nulls as equal. Either task being null gives false.
        if (oldTask != null && newTask != null) {
            return TextUtils.equals(oldTask.getSection(), newTask.getSection()) &&
                    TextUtils.equals(oldTask.getProductId(), newTask.getProductId());
        } else return false;
    }

    /**
     * Compares only the first task of the list with the new task.
     */
    public static boolean checkPDF(List<Issue> list, Issue newTask) {
        // A null or empty list gives false.
        if (list == null || list.size() == 0) return false;
        for (Issue pdfIssue : list) {
            return checkPDF(pdfIssue, newTask);
        }
        return false;
    }


    public static List<Issue> getLastUnFinishDownloadTask() {
        // Collects every entry in every section whose status is "D" or "W" as an Issue, in the
        // record's key order. Returns null only when getPDF returns null; an entry missing a
        // required key, or a section value that is not an object, stops the scan and the tasks
        // found so far are returned.
        List<Issue> list = new ArrayList<>();
        try {
            JSONObject fileJson = PDFStatus.getPDF();
            if (fileJson == null) return null;
            Iterator<?> fileJsonIter = fileJson.keys();

            while (fileJsonIter.hasNext()) {
                String section = (String) fileJsonIter.next();
                JSONObject sectionObject = fileJson.optJSONObject(section);
                Iterator<?> productIdIter = sectionObject.keys();

                while (productIdIter.hasNext()) {
                    String productId = (String) productIdIter.next();
                    JSONObject downloadStatus = (JSONObject) sectionObject.getJSONObject(productId);

                    String status = downloadStatus.getString("status");
                    // Only the statuses "D" and "W" count as unfinished; any other value,
                    // including an empty one, is skipped.
                    if (TextUtils.equals("D", status) || TextUtils.equals("W", status)) {
                        Issue issue = new Issue(downloadStatus.getString("issueno"), productId, downloadStatus.getString("description"),
                                "", downloadStatus.getString("downloadurl"), downloadStatus.getString("coverurl"),
                                null, downloadStatus.getString("isrtl"), null, downloadStatus.getString("releasedate"),
                                downloadStatus.getString("chinesedate"), null, downloadStatus.getString("timestamp"), downloadStatus.getString("section"), downloadStatus.getString("producttype"),
                                downloadStatus.getString("month"), downloadStatus.getString("year"), downloadStatus.getString("folio"), downloadStatus.getString("productid")
                                , downloadStatus.has("forceUpdateTS") ? downloadStatus.getString("forceUpdateTS") : null,
                                status);
                        issue.setPercent(downloadStatus.optString("percent"));
                        issue.setOrder(downloadStatus.optInt("order"));
                        issue.setAutoDownload(downloadStatus.optString("autoDownload"));
                        list.add(issue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据下载优先级找出新的任务
     */
    public static List<Issue> getLastUnFinishDownloadTask(List<Issue> list, final String status) {
        // Returns null for null or empty input, otherwise the tasks with exactly this status,
        // possibly none, sorted by order highest first. Since generateIssueOrder counts up, the
        // most recently ordered task leads: orders 3, 7, 5 come out 7, 5, 3.
        if (list == null || list.size() == 0) return null;
        List<Issue> result = new ArrayList<>();
        for (Issue model : list) {
            if (TextUtils.equals(model.getStatus(), status)) {
                result.add(model);
            }
        }
        Collections.sort(result, new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                if (lhs.getOrder() < rhs.getOrder()) {
                    return 1;
                } else if (lhs.getOrder() > rhs.getOrder()) {
                    return -1;
                }
                return 0;
            }
        });
        return result;
    }

    public static int generateIssueOrder() {
        // Increments a persisted counter and returns the new value, so the first call on a fresh
        // install returns 1. commit writes synchronously before the value is returned. Throws
        // NullPointerException if init has not been called.
        SharedPreferences sharedPref = context.getSharedPreferences(PDF_ORDER_FILE, Context.MODE_PRIVATE);
        int order = sharedPref.getInt(PREF_ORDER, 0);
        order++;
        sharedPref.edit().putInt(PREF_ORDER, order).commit();
        return order;
    }
}
