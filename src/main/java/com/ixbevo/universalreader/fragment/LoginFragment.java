/*
 * Runs the sign-in form: it checks the email and password, shows a spinner dialog and posts the
 * credentials with the device UUID to Config.loginURL from a background task. login() copies the
 * typed email and password into fields before starting loginRequest, and the task reads them from
 * there. The task returns the response body, "unsuccessful" or exception text, and onPostExecute
 * tells these apart by trying to parse JSON. A "success" of "true" passes the email and token to
 * MainActivity.loginSuccess; "false" marks both fields; anything that is not JSON shows a failure
 * toast.
 */
package com.ixbevo.universalreader.fragment;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Timeouts in milliseconds for the login connection: 10 s to connect and 15 s to read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    private Button btnLogin;
    private EditText eTextEmail;
    private EditText eTextPassword;
    private String filePath;
    private String email;
    private String password;
    /**
     * Static, so it is shared by every instance; onPostExecute dismisses whichever dialog was
     * created last.
     */
    static ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null);
        btnLogin = view.findViewById(R.id.btn_login);
        eTextEmail = view.findViewById(R.id.input_email);
        eTextPassword = view.findViewById(R.id.input_password);
        // 獲取檔案路徑
        filePath = getActivity().getFilesDir().toString();
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        return view;
    }

    /**
     *  登入
     */
    public void login() {

        // The URL and UUID are passed to the task through its constructor; the execute()
        // parameters are not used.
        String loginURL = Config.loginURL;
        UUID uuid = Config.getUUID();

        // Validation runs before the dialog is shown, so bad input never shows a spinner or sends
        // a request.
        if (!validate()) {
            onLoginFailed();
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        // These must be set before execute() because doInBackground builds the request body from
        // these fields.
        email = eTextEmail.getText().toString();
        password = eTextPassword.getText().toString();

        new loginRequest(loginURL,uuid.toString()).execute();

    }

    /**
     * 登入成功
     */
    public void onLoginSuccess(String token) {
        // The host activity must be MainActivity for this cast to succeed.
        btnLogin.setEnabled(true);
        ((MainActivity)getActivity()).loginSuccess(email,token);
    }

    /**
     * 登入失敗
     */
    public void onLoginFailed() {
        Toast.makeText(getActivity(), "Login failed", Toast.LENGTH_LONG).show();
        btnLogin.setEnabled(true);
    }

    /**
     *  用戶輸入驗證
     */
    public boolean validate() {
        // Both checks always run, so both fields get their error marks even when the email already
        // failed.
        Boolean valid = true;

        String email = eTextEmail.getText().toString();
        String password = eTextPassword.getText().toString();

        // An email must be non-empty and match Android's Patterns.EMAIL_ADDRESS; the password only
        // has to be non-empty.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            eTextEmail.setError("電郵錯誤!");
            valid = false;
        } else {
            eTextEmail.setError(null);
        }

        if (password.isEmpty()) {
            eTextPassword.setError("密碼錯誤!");
            valid = false;
        } else {
            eTextPassword.setError(null);
        }
        return valid;
    }

    /**
     * The String result is the body on HTTP 200, the literal "unsuccessful" for any other status,
     * or an exception's text.
     */
    public class loginRequest extends AsyncTask<String, String, String> {

        private String url;
        private String uuid;
        private HttpsURLConnection conn;

        public loginRequest(String url, String uuid) {
            this.url = url;
            this.uuid = uuid;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL urlToRequest = new URL(url);
                // loginURL must be an https address, or this cast to HttpsURLConnection fails.
                conn = (HttpsURLConnection) urlToRequest.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);

                // Uri.Builder is used only to percent-encode the form body, giving
                // "username=…&password=…&udid=…".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("username", email)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("udid", uuid);
                String query = builder.build().getEncodedQuery();

                // Opening the output stream already connects, so the later connect() call has no
                // further effect.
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
                // getResponseCode waits for the server's reply; any status other than 200 becomes
                // "unsuccessful".
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops the line breaks, so a multi-line JSON body is joined into one
                    // string, which still parses.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                }else{
                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // The finally block disconnects on every path through this second try, including
                // after the returns.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before the isAdded check so the spinner never stays up.
            progressDialog.dismiss();
            // A form that was left meanwhile has nothing to show the answer in.
            if (!isAdded())
                return;
            JSONObject jsonObject;

            try {
                // "unsuccessful" and exception text are not JSON, so they end in the catch, which
                // reports the failure.
                jsonObject = new JSONObject(s);
                // A JSON reply without a "success" key shows nothing and changes no field.
                if(jsonObject.has("success")){
                    String success = jsonObject.getString("success");
                    if (success.equals("true")){
                        Toast.makeText(getActivity(), "登入成功", Toast.LENGTH_LONG).show();
                        // If "token" is missing, getString throws JSONException after the success
                        // toast, and the catch then reports a failure.
                        onLoginSuccess(jsonObject.getString("token"));
                    }else{
                        Toast.makeText(getActivity(), "登入失敗", Toast.LENGTH_LONG).show();
                        eTextEmail.setError("電郵錯誤!");
                        eTextPassword.setError("密碼錯誤!");
                    }
                }

            } catch (JSONException e) {
                onLoginFailed();
            }

        }
    }
}
