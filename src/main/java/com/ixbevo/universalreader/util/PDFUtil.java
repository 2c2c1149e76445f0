/*
 * Manages downloaded issue PDFs on disk under a root folder. Each menu section whose entry has
 * "hmenu" set to "true" keeps its files at <root>/<code>/Pdf/<issue>/. The section, date and
 * Issue-list deletion methods all build one JSONObject that maps product id to "section,issueNo"
 * and pass it to deletePDF(JSONObject). That method removes the folders and the matching entries
 * in the download JSON file. The size methods walk the same folder layout, summing file lengths
 * two levels below each Pdf folder, and readableFileSize turns a byte count into a display string.
 */
package com.ixbevo.universalreader.util;

import android.text.TextUtils;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFUtil {
    /**
     * Read from Config.rootPath once, when the class is initialised; a later reassignment of
     * Config.rootPath is not seen here.
     */
    private static String downloadPath = Config.rootPath;

    /**
     * Removes every downloaded PDF of the "hmenu" sections along with the download JSON file, but
     * leaves each Pdf folder itself in place.
     */
    public static void deleteAllPDF() {

        LinkedHashMap<String, HashMap<String, String>> menuData = Config
                .getMenu();

        File JSONFile = new File(Config.downloadJSONPath);

        // The JSON record is deleted up front, so it is removed even when no section folder exists
        // on disk.
        JSONFile.delete();

        for (Map.Entry<String, HashMap<String, String>> entry : menuData.entrySet()) {
            // Only sections flagged "hmenu" equal to "true" hold PDFs; checking for the key first
            // keeps get() from returning null before equals is called.
            if (!entry.getValue().containsKey("hmenu")) {
                continue;
            }
            if (!entry.getValue().get("hmenu").equals("true")) {
                continue;
            }

            File rootFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code"));

            if (!rootFolder.isDirectory()) {
                continue;
            }

            File pdfFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code") + "/Pdf/");

            if (!pdfFolder.isDirectory()) {
                continue;
            }

            // Each child of Pdf is an issue folder holding flat files; the files go first because
            // File.delete does not remove a non-empty directory.
            for (File sfolder : pdfFolder.listFiles()) {
                for (File folder : sfolder.listFiles()) {
                    folder.delete();
                }

                sfolder.delete();
            }

        }
    }

    /**
     * Deletes each issue folder named in deleteList, drops its entry from the download JSON file
     * and then rewrites that file. Each key is a product id and each value is "section,issueNo":
     * key "P1" with "news,12" removes <root>/news/Pdf/12 and json["news"]["P1"]. The result is
     * always true, and a null deleteList leaves both disk and file untouched.
     */
    public static Boolean deletePDF(JSONObject deleteList) {

        JSONObject json = new JSONObject();

        File JSONFile = new File(Config.downloadJSONPath);

        // Starts from the current record if one exists and from an empty object otherwise, so the
        // rewrite below still produces a valid file.
        if (JSONFile.exists()) {
            json = new OpenJSON(Config.downloadJSONPath).read();
        }

        if (deleteList != null) {
            Iterator<String> iter = deleteList.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {

                    String[] deletePath = deleteList.get(key).toString()
                            .split(",");

                    String roofPath = deletePath[0];
                    String pdfPath = deletePath[1];

                    File pdfFolder = new File(downloadPath + "/"
                            + roofPath.toString() + "/Pdf/" + pdfPath);

                    // A missing folder makes both this step and the delete below no-ops; an
                    // existing one is emptied first so that delete can succeed.
                    if (pdfFolder.isDirectory()) {
                        for (File s : pdfFolder.listFiles()) {
                            s.delete();
                        }
                    }
                    pdfFolder.delete();

                    // The record is nested by section and then by product id, so both levels are
                    // checked before removing.
                    if (json.has(roofPath)) {
                        if (json.getJSONObject(roofPath).has(key)) {
                            json.getJSONObject(roofPath).remove(key);
                        }

                    }

                } catch (JSONException e) {
                }
            }

            // The whole object is written back over the file, so entries of other sections survive
            // unchanged.
            try {

                BufferedWriter writer = new BufferedWriter(
                        new FileWriter(JSONFile));
                writer.write(json.toString());
                writer.close();

            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Sums the bytes of every file inside each issue folder of the "hmenu" sections and formats
     * the total with readableFileSize; with nothing downloaded it returns "0MB".
     */
    public static String getSize() {
        Long totalFileSize = 0L;

        LinkedHashMap<String, HashMap<String, String>> menuData = Config
                .getMenu();
        for (Map.Entry<String, HashMap<String, String>> entry : menuData.entrySet()) {
            if (!entry.getValue().containsKey("hmenu")) {
                continue;
            }
            if (!entry.getValue().get("hmenu").equals("true")) {
                continue;
            }

            File rootFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code"));

            if (!rootFolder.isDirectory()) {
                continue;
            }

            File pdfFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code") + "/Pdf/");

            if (!pdfFolder.isDirectory()) {
                continue;
            }

            for (File sfolder : pdfFolder.listFiles()) {
                for (File f : sfolder.listFiles()) {
                    totalFileSize += f.length();
                }
            }
        }

        return readableFileSize(totalFileSize);
    }

    /**
     * Uses the same traversal as getSize() but returns the raw byte total as a float instead of a
     * formatted string.
     */
    public static float getSizeInBytes() {
        float totalFileSize = 0;

        LinkedHashMap<String, HashMap<String, String>> menuData = Config
                .getMenu();
        for (Map.Entry<String, HashMap<String, String>> entry : menuData.entrySet()) {
            if (!entry.getValue().containsKey("hmenu")) {
                continue;
            }
            if (!entry.getValue().get("hmenu").equals("true")) {
                continue;
            }

            File rootFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code"));

            if (!rootFolder.isDirectory()) {
                continue;
            }

            File pdfFolder = new File(downloadPath + "/"
                    + entry.getValue().get("code") + "/Pdf/");

            if (!pdfFolder.isDirectory()) {
                continue;
            }

            for (File sfolder : pdfFolder.listFiles()) {
                for (File f : sfolder.listFiles()) {
                    totalFileSize += f.length();
                }
            }
        }

        return totalFileSize;
    }

    /**
     * Size of one issue folder at <root>/<filePath>/Pdf/<fileName>; a missing folder, or a path
     * that names a plain file, gives "0MB".
     */
    public static String getSize(String fileName, String filePath) {

        Long totalFileSize = 0L;

        File pdfFolder = new File(downloadPath + "/" + filePath + "/Pdf/"
                + fileName);

        if (!pdfFolder.exists() || !pdfFolder.isDirectory()) {
            return "0MB";
        }

        for (File f : pdfFolder.listFiles()) {
            totalFileSize += f.length();
        }

        return readableFileSize(totalFileSize);

    }

    /**
     * Picks the largest 1024-based unit that does not exceed the value, because digitGroups is
     * floor(log1024(size)). For example, 1536 gives 1 and prints "1.5 KB", while 500 gives 0 and
     * prints "500 B". The pattern keeps at most one decimal and groups thousands. Zero and
     * negative sizes return "0MB" with no space.
     */
    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0MB";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Collects the downloaded PDFs (status "Y") of one section whose date falls on a day strictly
     * before limitDate, and deletes them through deletePDF(JSONObject). When compareReleaseDate is
     * true, the release date is compared. Otherwise the download date is used, falling back to the
     * release date when the record has none.
     */
    public static void deletePDFBySectionBeforeDate(Date limitDate, boolean compareReleaseDate, String section) {
        JSONObject localPdfJSON = PDFStatus.getPDF();
        if (localPdfJSON != null) {
            Iterator<String> productTypeIterator = localPdfJSON.keys();
            JSONObject deleteObject = new JSONObject();
            while (productTypeIterator.hasNext()) {
                JSONObject localPdfJSONByType = localPdfJSON.optJSONObject(productTypeIterator.next());
                // PDFStatus.getPDF() is nested by product type and then by PDF name, with one
                // record object per PDF.
                Iterator<String> pdfNameIterator = localPdfJSONByType.keys();
                while (pdfNameIterator.hasNext()) {
                    JSONObject localPdfJSONByName = localPdfJSONByType.optJSONObject(pdfNameIterator.next());
                    String productId = localPdfJSONByName.optString("productid");
                    String sectionString = localPdfJSONByName.optString("section");
                    String issueNo = localPdfJSONByName.optString("issueno");
                    String releaseDateString = localPdfJSONByName.optString("releasedate");
                    String downloadDateString = localPdfJSONByName.optString("downloaddate");
                    String status = localPdfJSONByName.optString("status");
                    if (TextUtils.equals("Y", status)) {
                        if (TextUtils.equals(sectionString, section)) {
                            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day,
                            // so a release at 18:30 compares as midnight of that day.
                            Date releaseDateDate = Utils.parseDate(releaseDateString, "yyyy-MM-dd HH:mm:ss");
                            String sReleaseDate = Utils.formatDate(releaseDateDate, "yyyy-MM-dd");
                            Date releaseDate = Utils.parseDate(sReleaseDate, "yyyy-MM-dd");
                            Date downloadDate;
                            if (!compareReleaseDate) {
                                if (!TextUtils.isEmpty(downloadDateString)) {
                                    Date downloadDateTemp = Utils.parseDate(downloadDateString, "yyyy-MM-dd HH:mm:ss");
                                    String sdownloadDate = Utils.formatDate(downloadDateTemp, "yyyy-MM-dd");
                                    downloadDate = Utils.parseDate(sdownloadDate, "yyyy-MM-dd");
                                } else {
                                    downloadDate = releaseDate;
                                }
                            } else {
                                downloadDate = Utils.parseDate(sReleaseDate, "yyyy-MM-dd");
                            }
                            // Both sides are at day start when limitDate is midnight, so a PDF
                            // from that same day is equal rather than earlier and is kept.
                            if (downloadDate.getTime() < limitDate.getTime()) {
                                try {
                                    // Entries are keyed by product id, so a later record with the
                                    // same productid replaces an earlier one in the delete list.
                                    deleteObject.put(productId, sectionString + "," + issueNo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            deletePDF(deleteObject);
        }
    }

    /**
     * Delete all downloaded PDFs of a section
     *
     * @param section
     */
    public static void deletePDFBySection(String section) {
        JSONObject localPdfJSON = PDFStatus.getPDF();
        if (localPdfJSON != null) {
            Iterator<String> productTypeIterator = localPdfJSON.keys();
            JSONObject deleteObject = new JSONObject();
            while (productTypeIterator.hasNext()) {
                JSONObject localPdfJSONByType = localPdfJSON.optJSONObject(productTypeIterator.next());
                Iterator<String> pdfNameIterator = localPdfJSONByType.keys();
                while (pdfNameIterator.hasNext()) {
                    JSONObject localPdfJSONByName = localPdfJSONByType.optJSONObject(pdfNameIterator.next());
                    String productId = localPdfJSONByName.optString("productid");
                    String sectionString = localPdfJSONByName.optString("section");
                    String issueNo = localPdfJSONByName.optString("issueno");
                    String status = localPdfJSONByName.optString("status");
                    // Only records marked "Y" are collected, using the same product-id key and
                    // "section,issueNo" value that deletePDF(JSONObject) splits apart.
                    if (TextUtils.equals("Y", status)) {
                        if (TextUtils.equals(sectionString, section)) {
                            try {
                                deleteObject.put(productId, sectionString + "," + issueNo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            deletePDF(deleteObject);
        }
    }

    /**
     * Builds the same product-id to "section,issueNo" map from the issues and deletes them; a null
     * or empty list does nothing. A JSONException ends the loop early, but the entries gathered so
     * far are still deleted.
     */
    public static void deletePDF(List<Issue> issueList) {
        if (issueList != null && issueList.size() > 0) {
            JSONObject deleteObject = new JSONObject();
            try {
                for (Issue issue: issueList) {
                    deleteObject.put(issue.getProductId(), issue.getSection() + "," + issue.getIssueNo());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deletePDF(deleteObject);
        }
    }

    public void deleteSinglePDF(String issueName) {
    }

}
