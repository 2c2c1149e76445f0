/*
 * Posts a token, the issue's product type as service_code and its release date as issue_date,
 * form-encoded, to Config.serviceplanURL over HTTPS on a background thread. The task returns the
 * reply body, "unsuccessful" on a non-200 status, or an exception's text. onPostExecute then
 * interprets the JSON reply and reports the outcome to the AsyncResponse delegate. For types other
 * than "1", a retry counter kept through Utils lets a timeout reopen the issue until
 * Config.connectionRetry is reached.
 */
package com.ixbevo.universalreader.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicePlan extends AsyncTask<String, String, String> {

    /**
     * These fields are static and every constructor overwrites them from Config, so all instances
     * share the most recently set values.
     */
    public static int CONNECTION_TIMEOUT = 10000;
    public static int READ_TIMEOUT = 10000;
    public AsyncResponse delegate = null;
    private Context mContext;
    private Activity activity;
    private HttpsURLConnection conn;
    private String serviceplanURL = Config.serviceplanURL;
    private Boolean socketTimedOut = false;
    private String token, servicecode, issuedate;
    private Issue issue;
    private String type;

    /**
     * The issue must be non-null, since its product type and release date are read here.
     */
    public ServicePlan(Context mContext, AsyncResponse delegate,
                       String token, Issue issue, String type) {
        this.mContext = mContext;
        this.token = token;
        this.servicecode = issue.getProductType();
        this.issuedate = issue.getReleaseDate();
        this.delegate = delegate;
        this.issue = issue;
        this.type = type;

        CONNECTION_TIMEOUT = Config.servicePlanConnectTimeout;
        READ_TIMEOUT = Config.servicePlanReadTimeout;
    }

    @Override
    protected String doInBackground(String... arg0) {
        try {

            URL url = new URL(serviceplanURL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("token", token)
                    .appendQueryParameter("service_code", servicecode)
                    .appendQueryParameter("issue_date", issuedate);

            // The encoded query is "token=…&service_code=…&issue_date=…" with the values
            // percent-encoded, and it is written as the UTF-8 request body.
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

        } catch (SocketTimeoutException e) {
            // A timeout is only flagged here; the code below still asks for the response code, and
            // onPostExecute checks the flag before it looks at the result.
            socketTimedOut = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            int response_code = conn.getResponseCode();

            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {

                // Read data sent from server
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line body is joined into one line, which
                // the JSON parser still accepts.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                return (result.toString());
            } else {
                return ("unsuccessful");
            }
        } catch (SocketTimeoutException e) {
            socketTimedOut = true;
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            // Runs on every path, including the returns, so the connection is always disconnected.
            conn.disconnect();
        }

    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array. Because onPostExecute then
     * builds a JSONObject, an array passes this check but ends in the JSONException branch as a
     * timeout.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(String s) {
        JSONObject json;
        // A timeout takes priority over the returned string, which in that case holds only
        // exception text.
        if (socketTimedOut) {
            if (type.equals("1")) {
                delegate.processTimeout();
            } else {
                // With connectionRetry set to 3, stored counts 0, 1 and 2 are raised to 1, 2 and
                // 3, each followed by a fresh openPDF, and the fourth timeout reports
                // processTimeout.
                Integer retry = Utils.getRetry(mContext);
                if (retry < Config.connectionRetry) {
                    Utils.setRetry(mContext, ++retry);
                    delegate.openPDF(issue);
                } else {
                    delegate.processTimeout();
                }
            }
        } else {
            try {
                if (isJSONValid(s)) {
                    json = new JSONObject(s);
                    if (json.has("success")) {
                        // Any reply that carries "success", whether granted or refused, resets the
                        // retry count to 0.
                        Utils.setRetry(mContext, 0);
                        if (json.getString("success").equals("true")) {
                            // Type "1" ends in processFinish; any other type goes on to the
                            // force-update check.
                            if (type.equals("1")) {
                                delegate.processFinish(issue);
                            } else {
                                delegate.processCheckForceUpdate(issue);
                            }
                        } else {
                            // Errors "118" and "119" report a device limit, passing "message2"
                            // when present and an empty string otherwise. A refusal without an
                            // "error" key throws here and is reported as a timeout.
                            if (json.getString("error").equals("118") || json.getString("error").equals("119")) {
                                if (json.has("message2")) {
                                    delegate.processDeviceLimit(json.getString("error"),
                                            json.getString("message"), json.getString("message2"), issue);
                                } else {
                                    delegate.processDeviceLimit(json.getString("error"),
                                            json.getString("message"), "", issue);
                                }
                            } else {
                                delegate.processNoRight(issue,
                                        json.getString("message"));
                                // Error "101" reports no right like the other errors, and also
                                // clears the login state.
                                if (json.getString("error").equals("101")) {
                                    delegate.setLogin(false);
                                }
                            }
                        }
                    } else {
                        // A JSON reply without "success" is treated as a timeout, and so is
                        // non-JSON text such as "unsuccessful".
                        delegate.processTimeout();
                    }
                } else {
                    delegate.processTimeout();
                }
            } catch (JSONException e) {
                delegate.processTimeout();
            }
        }
    }

    /**
     * Callbacks through which the task reports its outcome; onPostExecute invokes them on the UI
     * thread.
     */
    public interface AsyncResponse {

        void processFinish(Issue issue);

        void processCheckForceUpdate(Issue issue);

        void processNoRight(Issue issue, String message);

        void processPreview(Issue issue);

        void processTimeout();

        void processErrorMessage(String code);

        void setLogin(Boolean login);

        void openPDF(Issue issue);

        void processDeviceLimit(String errorCode, String message, String message2, Issue issue);

    }

}
