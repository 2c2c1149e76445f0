/*
 * Runs the app's startup sequence before handing off to MainActivity. When online, it chains
 * background downloads: first the config, then the publication and icon files. Each task's
 * onPostExecute starts the next step. It then checks the saved token with the server and, if the
 * server rejects it, logs in again automatically through LoginController, whose callback opens the
 * main screen. When offline, it reads login state from the saved status file and opens the
 * downloads section instead. Login state is written to the shared Globals instance, and paths end
 * by starting MainActivity and finishing this activity.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.LoginController;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.Decompress;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.OpenJSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginController.AsyncResponse so the outcome of autoLogin comes back through
 * processFinish.
 */
public class WelcomeActivity extends Activity implements LoginController.AsyncResponse {

    private Intent mIntent;
    private Globals g = Globals.getInstance();
    private LoginController mLoginController;
    private static String ISSUELIST_FILENAME = "issuelist.json";
    /**
     * Both timeouts are in milliseconds, so the token check waits up to 10 seconds to connect and
     * 10 seconds to read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 10000;
    /**
     * Counts GET_ISSUELIST downloads still pending; each one that finishes decrements it, and the
     * second finish (2 → 1 → 0) starts updateIcon.
     */
    private Integer allDownloadCount = 2;
    private String localPath, coverPath, configPath;
    private ArrayList<CoverImage> coverImageList;
    private String mSection;
    private HKEJApplication hkejApp;

    /**
     * Callback from LoginController after autoLogin. Only the exact string "success" marks the
     * user logged in, in both Globals and the controller. The issue screen opens either way.
     */
    public void processFinish(String output) {
        if (output.equals("success")) {
            g.setIsLogin(true);
            mLoginController.setIsLogin(true);
        } else {
            g.setIsLogin(false);
        }
        openIssue();
    }

    /**
     * Runs after the icon download finishes. A saved LoginID with a non-empty Token leads to a
     * server check through refreshToken. A missing file, a missing key, an empty token or
     * unreadable JSON goes straight to openIssue as logged out.
     */
    private void getIssueListFinish() {
        JSONObject statusJSON = null;

        try {
            if ((new File(Config.statusJSONPath)).exists())
                statusJSON = new OpenJSON(Config.statusJSONPath).read();

            if (statusJSON != null && statusJSON.has("LoginID") && statusJSON.has("Token") && !statusJSON.getString("Token").equals("")) {
                new refreshToken().execute();
            } else {
                g.setIsLogin(false);
                openIssue();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            g.setIsLogin(false);
            openIssue();
        }
    }

    /**
     * Marks the cover at pos as downloaded and opens the issue only once no entry in
     * coverImageList is still "N"; with three covers, the first two calls return early and the
     * third opens the issue.
     */
    private void getIssuePhotoFinish(Integer pos) {
        coverImageList.get(pos).setStatus("Y");
        String finishDownload = "Y";
        for (int i = 0; i < coverImageList.size(); i++) {
            if (coverImageList.get(i).getStatus().equals("N")) {
                finishDownload = "N";
                break;
            }
        }
        if (finishDownload.equals("Y"))
            openIssue();
    }

    private void init() {
        updateConfig_New();

    }

    private void initMenu() {
        Config.initMenu_New();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An "article" intent only reads its extras here. An "ad" intent opens BrowserActivity
        // with its URL, or an empty string when URL is absent.
        if (intent.hasExtra("TYPE")) {
            String selectSection = "", issueno = "";
            if (intent.getStringExtra("TYPE").equals("article")) {
                if (intent.hasExtra("SECTION"))
                    selectSection = intent.getStringExtra("SECTION");
                if (intent.hasExtra("ISSUENO"))
                    issueno = intent.getStringExtra("ISSUENO");
            } else if (intent.getStringExtra("TYPE").equals("ad")) {
                String url = intent.hasExtra("URL") ? intent.getStringExtra("URL") : "";
                Intent it = new Intent(this, BrowserActivity.class);
                it.putExtra("URL", url);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When another activity already sits at the root of this task, this one finishes at once
        // so the startup sequence does not run a second time.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_welcome);

        hkejApp = HKEJApplication.getInstance();
        hkejApp.setMemoryState(true);

	    /* phones are locked to portrait */
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cover and config paths are derived from the app's private files directory.
        localPath = getFilesDir().toString();
        coverPath = localPath + "/Cover/";
        configPath = localPath + "/Config/";
        mIntent = this.getIntent();

        new Network();
        Network.init(this);
        // When connected, init starts the download chain, and navigation happens later from its
        // callbacks rather than from here.
        if (Network.isConnected()) {
            init();
        } else {
            // When offline, the login flag comes from the saved status file and the menu from the
            // config already on disk, before the downloads section opens.
            checkLastLogin();
            initMenu();
            openMyDownload();
        }


        // Created after the downloads start, but AsyncTask callbacks run on the main thread only
        // after onCreate returns, so autoLogin finds it set.
        mLoginController = new LoginController(WelcomeActivity.this);

    }

    /**
     * Sets the login flag from the saved status file only when both LoginID and Token exist: an
     * empty token means logged out, and any other token means logged in. Otherwise the flag in
     * Globals is left unchanged.
     */
    private void checkLastLogin() {

        JSONObject statusJSON = null;

        try {

            if ((new File(Config.statusJSONPath)).exists())
                statusJSON = new OpenJSON(Config.statusJSONPath).read();

            if (statusJSON != null && statusJSON.has("LoginID") && statusJSON.has("Token")) {
                if (statusJSON.getString("Token").equals("")) {
                    g.setIsLogin(false);
                } else {
                    g.setIsLogin(true);
                }
            }


        } catch (JSONException e) {

            e.printStackTrace();
        }


    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array, trying the object form
     * first.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Background check of the saved token against Config.verifyURL. doInBackground returns the raw
     * server reply or an error text, and onPostExecute decides the login state and whether to log
     * in again.
     */
    private class refreshToken extends AsyncTask<String, String, String> {

        private String url;
        private boolean socketTimedOut = false;
        HttpsURLConnection conn;

        public refreshToken() {
            url = Config.verifyURL;
        }

        protected String doInBackground(String... args) {

            JSONObject statusJSON = null;

            try {
                if ((new File(Config.statusJSONPath)).exists())
                    statusJSON = new OpenJSON(Config.statusJSONPath).read();
                // The connection is opened only when both keys are present; getIssueListFinish has
                // already checked them before starting this task.
                if (statusJSON != null && statusJSON.has("LoginID") && statusJSON.has("Token")) {
                    URL urlToRequest = new URL(url);

                    conn = (HttpsURLConnection) urlToRequest.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(CONNECTION_TIMEOUT);

                    // The token is sent as a URL-encoded form body of the shape token=<value> in
                    // the POST.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("token", statusJSON.getString("Token"));
                    String query = builder.build().getEncodedQuery();


                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                }
            } catch (SocketTimeoutException e) {
                // The flag makes onPostExecute skip reply parsing entirely and keep the saved
                // login.
                socketTimedOut = true;
                return e.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String result = "";

            // The result is the full response body on HTTP 200, "unsuccessful" on any other status
            // or when no status file was read, and the exception text when reading fails.
            if (statusJSON != null) {
                try {
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }

                        result = sb.toString();

                    } else {
                        result = "unsuccessful";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = e.toString();
                } finally {
                    conn.disconnect();
                }
            } else {
                result = "unsuccessful";
            }
            return result;

        }

        protected void onPostExecute(String result) {
            if (!socketTimedOut) {
                try {
                    if (isJSONValid(result)) {
                        JSONObject obj = new JSONObject(result);
                        // Only an explicit false, such as {"success":false}, counts as rejected
                        // and triggers autoLogin; {"success":true} or an object with no "success"
                        // key keeps the login.
                        if (obj.has("success") && !Boolean.valueOf(obj.get("success").toString())) {
                            g.setIsLogin(false);
                            autoLogin();
                        } else {
                            g.setIsLogin(true);
                            openIssue();
                        }
                    } else {
                        // Non-JSON results, such as "unsuccessful" from a non-200 status or an
                        // exception text, also keep the saved login.
                        g.setIsLogin(true);
                        openIssue();
                    }
                } catch (JSONException e) {

                }


            } else {
                // No answer in time counts as no answer at all: the saved login stands.
                g.setIsLogin(true);
                openIssue();
            }
        }
    }


    private void autoLogin() {
        String loginURL = Config.loginURL;
        UUID uuid = Config.getUUID();
        mLoginController.autoLogin(loginURL, uuid.toString());
    }

    /**
     * Forwards TYPE, ISSUENO, URL and the launch intent's data URI to MainActivity. SECTION
     * defaults to "hkej" when it is missing or empty. Finishing removes the welcome screen from
     * the back stack.
     */
    private void openIssue() {
        Intent intent = new Intent(this, MainActivity.class);
        String mSection = "";
        if (mIntent.getStringExtra("SECTION") != null && !mIntent.getStringExtra("SECTION").equals(""))
            mSection = mIntent.getStringExtra("SECTION");
        else
            mSection = "hkej";
        intent.putExtra("TYPE", mIntent.getStringExtra("TYPE"));
        intent.putExtra("ISSUENO", mIntent.getStringExtra("ISSUENO"));
        intent.putExtra("SECTION", mSection);
        intent.putExtra("URL", mIntent.getStringExtra("URL"));

        Uri deepLink = mIntent.getData();
        intent.putExtra("DEEP_LINK", deepLink);

        startActivity(intent);
        finish();
    }

    /**
     * Used by the offline path: opens MainActivity on the "download" section and finishes this
     * activity.
     */
    private void openMyDownload() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("SECTION", "download");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Swaps the downloaded tmp_config.json in as config.json: the old file moves to
     * config_backup.json, the new file is renamed into place, and then the backup is deleted.
     * Nothing happens when no tmp_config.json exists, and exceptions are ignored.
     */
    private void renameConfig() {
        try {
            File config = new File(Config.appConfigPath, "config.json");
            File new_config = new File(Config.appConfigPath, "tmp_config.json");
            File old_config = new File(Config.appConfigPath, "config.json");
            File back_config = new File(Config.appConfigPath, "config_backup.json");
            if (new_config.exists()) {
                if (old_config.exists()) {
                    old_config.renameTo(back_config);
                }
                new_config.renameTo(config);
                if (back_config.exists()) {
                    back_config.delete();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Starts the download chain by fetching the new config into tmp_config.json, so a failed
     * download never overwrites config.json directly.
     */
    private void updateConfig_New() {

        String url = Config.config_newURL;
        String dest = Config.appConfigPath + "tmp_config.json";
        Integer position = 0;
        new getURLContent(url, dest, position, "UPDATE_CONFIG_new").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateIcon() {
        String url = Config.iconURL;
        String dest = Config.iconPath + "icon.zip";
        Integer position = 0;
        new getURLContent(url, dest, position, "UPDATE_ICON").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes the publication URL from the first menu entry whose code is "daily". onPostExecute has
     * no UPDATE_PUBLICATION branch, so this download's outcome, including an error from an empty
     * URL, starts no further step.
     */
    private void updatePublication() {

        String url = "";
        for (Map.Entry<String, HashMap<String, String>> entry : Config.getMenu().entrySet()) {
            if (entry.getValue().containsKey("code") && entry.getValue().get("code").equals("daily")) {
                url = entry.getValue().get("publication");
                break;
            }
        }

        String dest = Config.appConfigPath + Config.publicationFileName;

        Integer position = 0;
        new getURLContent(url, dest, position, "UPDATE_PUBLICATION").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Downloads url into the file dest on the thread pool. The act tag selects which follow-up
     * step onPostExecute runs; pos is stored but not read here.
     */
    public class getURLContent extends AsyncTask<String, String, String> {

        private String url;
        private String dest;
        private Integer pos;
        private String act;

        public getURLContent(String url, String dest, Integer pos, String act) {
            this.url = url;
            this.dest = dest;
            this.pos = pos;
            this.act = act;
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                URL urlToRequest = new URL(url);
                URLConnection conection = urlToRequest.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = conection.getInputStream();
                OutputStream output = new FileOutputStream(dest);

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                return e.toString();
            }
            // A null result means the download succeeded; any failure returns the exception text
            // instead.
            return null;
        }

        protected void onPostExecute(String strResult) {
            if (act.equals("GET_ISSUELIST")) {
                if (--allDownloadCount == 0) {
                    updateIcon();
                }

            } else if (act.equals("UPDATE_CONFIG_new")) {
                // A download that failed leaves the config as it was.
                if (strResult == null)
                    renameConfig();
                // This order matters: the menu is built only after the new config is in place, and
                // updatePublication reads that menu to find its URL.
                initMenu();
                updatePublication();
                updateIcon();
            } else if (act.equals("UPDATE_ICON")) {
                // The icon archive is unpacked on another thread while the login check starts at
                // once, without waiting for the unzip. This happens whether or not the download
                // succeeded.
                new Decompress(getApplicationContext(), "", Config.iconPath, "icon.zip", "", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                getIssueListFinish();
            }
        }
    }

    /**
     * Tracks one cover by name with status "N" until getIssuePhotoFinish sets it to "Y".
     */
    private class CoverImage {
        private String name, status;

        private CoverImage(String name) {
            this.name = name;
            status = "N";
        }

        private String getName() {
            return name;
        }

        private String getStatus() {
            return status;
        }

        private void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Re-inflates the welcome layout so the screen is rebuilt for the new orientation or size
     * without restarting the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setContentView(R.layout.activity_welcome);
        super.onConfigurationChanged(newConfig);
    }

}
