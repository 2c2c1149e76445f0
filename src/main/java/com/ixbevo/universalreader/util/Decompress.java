/*
 * An AsyncTask that extracts every file entry of a zip into the zip's own directory, keeping only
 * each entry's file name, and deletes the zip after a complete pass. doInBackground returns false
 * when the zip is missing or an IOException occurs, and the zip then stays on disk. onPostExecute
 * broadcasts the outcome locally, but only when both section and issueNo are set. DownloadTask
 * overrides onPostExecute to record the issue's status before it calls up to this broadcast.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips dir + zipName into dir, flat (folders inside the zip are dropped), then deletes the zip.
 * For an issue (section given) the result goes out as the DOWNLOAD_RESULT broadcast with ACTION
 * "unzip_success" or "unzip_unsuccess".
 */
public class Decompress extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private String section;
    private String dir;
    private String zipName;
    private String productId;
    private String issueNo;

    public Decompress(Context context, String section, String dir, String zipName, String productId, String issueNo) {
        this.context = context;
        this.section = section;
        // dir is joined to zipName by plain concatenation, so it must end in a slash: ".../123"
        // and "123.zip" give ".../123/123.zip".
        this.dir = dir.endsWith("/") ? dir : dir + "/";
        this.zipName = zipName;
        this.productId = productId;
        this.issueNo = issueNo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = new File(dir + zipName);
        if (!zip.exists())
            return false;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped, but files inside folders are still extracted,
                // flattened into dir.
                if (entry.isDirectory())
                    continue;
                // Only the last segment of the entry path is kept, so "pages/p1.pdf" becomes
                // dir/p1.pdf. Two entries with the same name in different folders overwrite each
                // other, and the later one wins.
                File out = new File(dir, new File(entry.getName()).getName());
                try (OutputStream os = new FileOutputStream(out)) {
                    int count;
                    // read on a ZipInputStream returns -1 at the end of the current entry, so this
                    // loop copies exactly one entry.
                    while ((count = in.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached only after every entry has been written. The result of delete is not checked.
        zip.delete();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A plain unzip with no issue attached sends nothing.
        if (TextUtils.isEmpty(section) || TextUtils.isEmpty(issueNo))
            return;
        Intent intent = new Intent("com.ixbevo.universalreader.DOWNLOAD_RESULT");
        intent.putExtra("ACTION", success ? "unzip_success" : "unzip_unsuccess");
        intent.putExtra("SECTION", section);
        intent.putExtra("PRODUCTID", productId);
        intent.putExtra("ISSUENO", issueNo);
        // PCT is always "100" here, because unzipping only starts after a finished download.
        intent.putExtra("PCT", "100");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
