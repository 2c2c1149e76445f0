/*
 * Handles the sign-in session against remote endpoints: it posts AES-encrypted stored credentials
 * to log in, checks the saved token, and posts the token to log out. Each network call runs in an
 * AsyncTask whose doInBackground returns the response body, "unsuccessful" for a non-200 status,
 * or an exception's text, and whose onPostExecute interprets that string on the main thread. The
 * Globals login flag is set by a successful login and cleared by a successful logout. The login ID
 * and token persist in the JSON file at Config.statusJSONPath, which refreshToken and logout read
 * back. A LoginController must be constructed before any loginRequest, because its constructor
 * sets the static context and delegate that the task uses.
 */
package com.ixbevo.universalreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixbevo.universalreader.util.CryptoUtil;
import com.ixbevo.universalreader.util.EJPaperAES;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

public class LoginController {

    /**
     * Shared singleton whose login flag loginRequest sets to true and logoutRequest sets to false.
     */
    private static Globals g = Globals.getInstance();

    private static final String PREFS_NAME = "preferences";
    private static final String PREF_SAVE = "SaveLogin";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String DefaultUnameValue = "";
    private static final String DefaultPasswordValue = "";
    /**
     * Both timeouts are in milliseconds, so connecting and each read wait up to 10 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 10000;
    /**
     * Static, so one flag is shared by every loginRequest: doInBackground sets it on a
     * connect-phase timeout and onPostExecute reads it to report "fail".
     */
    private static Boolean socketTimedOut = false;
    /**
     * Static context set by the constructor; UserInfo reads SharedPreferences through it, so it
     * must be set before a loginRequest is created.
     */
    static Context mContext;

    /**
     * Per-instance flag, separate from the Globals login flag; only setIsLogin and logout change
     * it.
     */
    private Boolean isLogin = false;
    private String email;
    private String password;
    /**
     * Receiver of "success" or "fail" from loginRequest; being static, it is whichever context was
     * passed to the most recently constructed controller.
     */
    public static AsyncResponse delegate = null;


    public interface AsyncResponse {
        void processFinish(String output);
    }

    public LoginController(Context context) {
        mContext = context;
        // The cast throws ClassCastException unless the context implements AsyncResponse.
        delegate = (AsyncResponse) context;
    }

    public void setIsLogin(Boolean isLogin) {
        this.isLogin = isLogin;
    }

    public Boolean getIsLogin() {
        return isLogin;
    }

    /**
     * Merges the login ID and token into the status JSON and rewrites the file, keeping any other
     * keys. Every branch ends with LoginID equal to lgID and Token equal to token; for example
     * {"LoginID":"a","Token":"x"} with ("a","y") becomes {"LoginID":"a","Token":"y"}. A missing
     * file, or a read that yields null, starts from an empty object; any exception ends the method
     * without reporting.
     */
    public static void updateLogin(String lgID, String token) {
        JSONObject status = null;
        try {
            File statusFile = new File(Config.statusJSONPath);
            if (statusFile.exists()) {
                status = (new OpenJSON(Config.statusJSONPath)).read();
            }
            if (status == null) {
                status = new JSONObject();
            }
            if (!status.has("LoginID")) {
                status.put("LoginID", lgID);
                status.put("Token", token);
            } else if (status.getString("LoginID").equals(lgID)) {
                status.put("Token", token);
            } else {
                status.put("LoginID", lgID);
                status.put("Token", token);
            }
            // Writing the whole object replaces the file's previous contents.
            BufferedWriter writer = new BufferedWriter(new FileWriter(statusFile));
            writer.write(status.toString());
            writer.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the status file and, only when it holds both LoginID and Token, puts the token in
     * place of the literal "tokenid" in Config.verifyURL and runs checkToken. A missing file or
     * key returns quietly.
     */
    public void refreshToken() {
        String url = Config.verifyURL;
        try {
            File statusFile = new File(Config.statusJSONPath);
            JSONObject status = null;
            if (statusFile.exists()) {
                status = (new OpenJSON(Config.statusJSONPath)).read();
            }
            if (status != null) {
                if (!status.has("LoginID") || !status.has("Token")) {
                    return;
                }

                url = url.replace("tokenid", status.getString("Token"));
                new checkToken(url).execute();
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Clears the local flag at once, then posts the saved token through logoutRequest if the
     * status file holds both LoginID and Token; the Globals flag is cleared only when the server
     * reports success.
     */
    public void logout() {
        String url = Config.logoutURL;

        isLogin = false;
        try {
            File statusFile = new File(Config.statusJSONPath);
            JSONObject status = null;
            if (statusFile.exists()) {
                status = (new OpenJSON(Config.statusJSONPath)).read();
            }
            if (status != null) {
                if (!status.has("LoginID") || !status.has("Token")) {
                    return;
                }
                new logoutRequest(url, status.getString("Token")).execute();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Starts a background login that posts the stored credentials to url with uuid as the device
     * id; the outcome reaches delegate.processFinish.
     */
    public void autoLogin(String url, String uuid) {
        new loginRequest(url, uuid).execute();
    }

    /**
     * Forwards a login outcome to the delegate; it is called from onPostExecute, so it runs on the
     * main thread.
     */
    private static void autoLoginResponse(String result) {
        delegate.processFinish(result);
    }

    /**
     * Snapshot of the saved username and password, read from the private preferences file at
     * construction; absent entries default to empty strings.
     */
    private static class UserInfo {
        String email;
        String password;

        private UserInfo() {
            SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            email = settings.getString(PREF_UNAME, DefaultUnameValue);
            password = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        }

        private String getEmail() {
            return this.email;
        }

        private String getPassword() {
            return this.password;
        }
    }

    /**
     * Because UserInfo is built in the constructor, preferences are read on the thread that
     * creates the task, not in the background.
     */
    public static class loginRequest extends AsyncTask<String, String, String> {

        private UserInfo userInfo;
        private HttpsURLConnection conn;
        private String url;
        private String uuid;

        public loginRequest(String url, String uuid) {
            super();
            this.userInfo = new UserInfo();
            this.url = url;
            this.uuid = uuid;
        }

        @Override
        protected String doInBackground(String... params) {
            // Each attempt starts afresh, so an earlier timeout does not fail this one.
            socketTimedOut = false;
            try {
                //Connect
                URL urlToRequest = new URL(this.url);
                conn = (HttpsURLConnection) urlToRequest.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);

                // 128-bit AES with the configured key and IV; both credentials are encrypted with
                // it before sending.
                EJPaperAES aes = new EJPaperAES(Config.AESEncryptKey, 128, Config.AESEncryptIV);

                //Get user's info

                String username = userInfo.getEmail();
                String password = userInfo.getPassword();
                // Credentials not stored as a plain e-mail are in the legacy encrypted format
                if (!Utils.isValidEmail(username) && !username.equals(""))
                {
                    username = CryptoUtil.decryptBase64EncodedStringOrNull(username, Config.CryptSettingsKey);
                    password = CryptoUtil.decryptBase64EncodedStringOrNull(password, Config.CryptSettingsKey);
                }

                //Encrypt
                String encrypt_un = aes.encrypt(username);
                String encrypt_pw = aes.encrypt(password);

                // Builds a form body such as username=A&password=B&udid=C, percent-encoding each
                // value.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("username", encrypt_un)
                        .appendQueryParameter("password", encrypt_pw)
                        .appendQueryParameter("udid", this.uuid);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch(SocketTimeoutException e) {
                // Recorded so that onPostExecute reports "fail" directly instead of parsing the
                // exception text.
                socketTimedOut = true;
                return e.toString();
            } catch(IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                // A read timeout here is caught by the IOException branch, which does not set
                // socketTimedOut; its text is not JSON, so onPostExecute still reports "fail".
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpsURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops the line breaks, so the lines are joined without them; JSON
                    // parsing does not need them.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    return result.toString();
                }else {
                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs on every path once the connection was opened, including the non-200 return
                // and the exception return.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (socketTimedOut) {
                delegate.processFinish("fail");
            } else {
                try {
                    // An error page or a failed request is no login.
                    if (!Utils.isJSONValid(result)) {
                        autoLoginResponse("fail");
                        return;
                    }

                    JSONObject obj = new JSONObject(result);
                    // Boolean.valueOf is true only for "true" in any case, so a success value of
                    // false, "no" or "0" fails. A reply with no success key, such as
                    // {"token":"t1"}, counts as a login.
                    if (obj.has("success") && !Boolean.valueOf(obj.get("success").toString())) {
                        autoLoginResponse("fail");
                    } else {
                        g.setIsLogin(true);
                        // Stores the e-mail string as read from preferences, not the decrypted
                        // username, together with the new token.
                        updateLogin(this.userInfo.email, (String)obj.get("token"));
                        autoLoginResponse("success");
                    }


                } catch (JSONException e) {
                    // An answer without a token is no login either.
                    autoLoginResponse("fail");
                }

            }
        }

    }

    /**
     * Inner task that GETs the verify URL built by refreshToken; because the connection is cast to
     * HttpURLConnection, both http and https URLs work.
     */
    public class checkToken extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        private String url;
        private String dest;
        private String act;
        private Integer pos;

        public checkToken(String url) {
            super();
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Connect to API passing query I.E. url
                URL urlToRequest = new URL(this.url);
                conn = (HttpURLConnection) urlToRequest.openConnection();

                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);

            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    return result.toString();
                }else {
                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A non-JSON reply such as "unsuccessful" throws JSONException, which is ignored.
            try {

                JSONObject obj = new JSONObject(result);
                if (obj.has("success")) {
                    obj.getString("success").equals("true");
                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Inner task that POSTs the saved token as a form field named token to the logout URL.
     */
    public class logoutRequest extends AsyncTask<String, String, String> {

        HttpsURLConnection conn;
        private String url;
        private String token;
        private String dest;
        private String act;
        private Integer pos;

        public logoutRequest(String url, String token) {
            super();
            this.url = url;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //Connect
                URL urlToRequest = new URL(this.url);
                conn = (HttpsURLConnection) urlToRequest.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", this.token);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpsURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    return result.toString();
                }else {
                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                JSONObject obj = new JSONObject(result);
                // Android's org.json getString coerces a JSON boolean true to "true", so both true
                // and "true" clear the Globals flag; any other reply, including non-JSON text,
                // leaves the flag unchanged.
                if (obj.has("success") && obj.getString("success").equals("true") ) {
                    g.setIsLogin(false);
                }

            } catch (JSONException e) {

            }
        }
    }
}
