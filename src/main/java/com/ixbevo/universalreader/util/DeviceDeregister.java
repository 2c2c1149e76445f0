/*
 * An AsyncTask that sends username, password and udid as a form-encoded POST to
 * Config.deregisterURL over HTTPS and hands the answer to an AsyncResponse. doInBackground returns
 * one of three things: the response body, "unsuccessful" for a non-200 status, or the exception
 * text for an I/O failure. A socket timeout also sets socketTimedOut. onPostExecute checks that
 * flag first, then parses the text as JSON and calls exactly one delegate method. Anything that is
 * not JSON carrying a "success" field counts as an other failure.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixbevo.universalreader.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the encrypted login fields and the device UUID to the deregister URL, so that this device
 * no longer counts against the user's device limit. The answer goes to the delegate on the UI
 * thread.
 */
public class DeviceDeregister extends AsyncTask<String, String, String> {

    /**
     * Both timeouts are in milliseconds (10 seconds). They are static and not final, so one change
     * applies to every later instance.
     */
    public static int CONNECTION_TIMEOUT = 10000;
    public static int READ_TIMEOUT = 10000;
    public AsyncResponse delegate = null;
    private String deregisterURL = Config.deregisterURL;
    private Boolean socketTimedOut = false;
    private String username, password, udid;

    public DeviceDeregister(Context context, String username, String password, String udid) {
        // The context must implement AsyncResponse; otherwise the cast throws ClassCastException
        // in the constructor.
        this.delegate = (AsyncResponse) context;
        this.username = username;
        this.password = password;
        this.udid = udid;
    }

    @Override
    protected String doInBackground(String... arg0) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(deregisterURL);
            // The cast needs an https URL, because a plain http URL yields a different connection
            // class and throws ClassCastException.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("udid", udid);

            // The encoded query, "username=...&password=...&udid=..." with each value
            // percent-encoded, becomes the POST body.
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // "unsuccessful" is not JSON, so onPostExecute reports it through processOtherFailed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "unsuccessful";

            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line breaks, which the JSON parse does not need.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (SocketTimeoutException e) {
            socketTimedOut = true;
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * "success" true frees the device. "success" false with an "error" is a refusal with its
     * message; without one the credentials were not accepted. Anything else is an other failure.
     */
    @Override
    protected void onPostExecute(String s) {
        if (socketTimedOut) {
            delegate.processTimeout();
            return;
        }
        try {
            JSONObject json = new JSONObject(s);
            if (!json.has("success")) {
                delegate.processOtherFailed();
            } else if (json.getString("success").equals("true")) {
                delegate.processDeregisterSucceeded();
            } else if (json.has("error")) {
                // optString gives "" when there is no "message".
                delegate.processDeregisterFailed(json.getString("error"), json.optString("message"));
            } else {
                delegate.processLoginFailed();
            }
        } catch (JSONException e) {
            delegate.processOtherFailed();
        }
    }

    /**
     * onPostExecute calls exactly one of these per task, on the UI thread.
     */
    public interface AsyncResponse {

        void processDeregisterSucceeded();

        void processDeregisterFailed(String errCode, String errMessage);

        void processLoginFailed();

        void processOtherFailed();

        void processTimeout();
    }
}
