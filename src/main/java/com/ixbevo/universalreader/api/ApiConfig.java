/*
 * Downloads a JSON document from the URL given to the constructor on a background thread, wraps it
 * in AppConfig and hands it to the listener on the main thread. Arguments passed to execute are
 * ignored. Any failure while connecting, reading or parsing is logged and the listener receives
 * null instead.
 */
package com.ixbevo.universalreader.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixbevo.universalreader.bean.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApiConfig extends AsyncTask<String, String, AppConfig> {
    private OnConfigListener onConfigListener;
    private String url = "";

    public interface OnConfigListener {
        public void onConfig(AppConfig appConfig);
    }

    public ApiConfig(String url, OnConfigListener onConfigListener) {
        this.url = url;
        this.onConfigListener = onConfigListener;
    }

    @Override
    protected AppConfig doInBackground(String... arg0) {
        ByteArrayOutputStream outstr = null;
        InputStream is = null;

        try {
            URL rssfeed = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)
                    rssfeed.openConnection();
            // Connecting gives up after 3 seconds.
            connection.setConnectTimeout(3000);
            connection.connect();
            is = connection.getInputStream();
            outstr = new ByteArrayOutputStream();
            int buff_length = 0;
            byte[] buffer = new byte[1024];

            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            while ((buff_length = is.read(buffer)) != -1) {
                outstr.write(buffer, 0, buff_length);
            }

            outstr.flush();

            // toString decodes the bytes with the default charset before parsing.
            JSONObject root = new JSONObject(outstr.toString());
            return new AppConfig(root);

        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        } finally {
            // Runs on both success and failure, after the return value is built, so the streams
            // opened above are closed either way.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (outstr != null)
                try {
                    outstr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Reached only when an exception was caught above.
        return null;
    }

    @Override
    protected void onPostExecute(AppConfig obj) {
        // Runs on the main thread; without a listener the result is dropped.
        if (onConfigListener != null)
            onConfigListener.onConfig(obj);
    }
}
