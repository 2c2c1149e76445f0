/*
 * Collects an email and password, checks them with a login request, and returns the result to the
 * calling activity. onCreate wires the buttons and calls loadPreferences to prefill the form. The
 * OK button disables itself and calls login, which stores the form, runs validate and a network
 * check, then starts a loginRequest task. That task posts the AES-encrypted credentials and device
 * UUID off the main thread. Its onPostExecute calls onLoginSuccess or onLoginFailed, which restore
 * the button and the dimmed layout. While resumed, the screen also runs CustomAlertCheckService
 * and shows any custom alert it broadcasts locally.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.CryptoUtil;
import com.ixbevo.universalreader.util.EJPaperAES;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.PDFUtil;
import com.ixbevo.universalreader.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Both timeouts are in milliseconds, so connecting and each read may wait up to 10 seconds.
     */
    private static final Integer CONNECTION_TIMEOUT = 10000;
    private static final Integer READ_TIMEOUT = 10000;

    private EditText etEmail;
    private EditText etPassword;
    private TextView errMessage;
    private ImageView btnClose;
    private LinearLayout mainLayout;
    private LinearLayout pbLayout;
    private CheckBox cbSave;
    private Button btnOk;
    private Button btnHelp;

    /**
     * Copied from the text fields when login starts, then read by the background task and by
     * onLoginSuccess.
     */
    private String email;
    private String password;

    private final String DefaultPasswordValue = "";
    private final String DefaultUnameValue = "";
    /**
     * Working copies of the credentials, used by loadPreferences and savePreferences.
     */
    private String emailValue;
    private String passwordValue;
    /**
     * Written on the background thread when the request times out and read in onPostExecute on the
     * main thread; login resets it before each attempt.
     */
    private Boolean socketTimedOut = false;
    /**
     * Opacity of the form while a request runs; onLoginFailed puts it back to 1.0.
     */
    private Float layoutAlpha = 0.2f;

    private static final String PREFS_NAME = "preferences";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_UNAME = "Username";
    /**
     * Key for the email of the last successful login, which onLoginSuccess compares to report a
     * user change.
     */
    private static final String PREF_LASTUNAME = "LastUername";
    /**
     * Holds "Y" or "N"; only "Y" makes loadPreferences prefill the form.
     */
    private static final String PREF_SAVE = "SaveLogin";

    /**
     * Guards onResume so the receiver and service are started once, until onPause resets it.
     */
    private boolean didStartAlertCheckService = false;

    /**
     * Returns true when the text parses as a JSON object or array, and false for anything else,
     * such as exception text or the "unsuccessful" marker from loginRequest.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a JSON array counts as valid as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the stored credentials but puts them into the form only if the save box was ticked
     * when they were stored.
     */
    private void loadPreferences() {

        SharedPreferences sharedPref = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        this.emailValue = sharedPref.getString(PREF_UNAME, DefaultUnameValue);
        this.passwordValue = sharedPref.getString(PREF_PASSWORD, DefaultUnameValue);

        //convert email if not plain test
        if (!Utils.isValidEmail(emailValue) && !emailValue.equals("")) {
            this.emailValue = CryptoUtil.decryptBase64EncodedStringOrNull(sharedPref.getString(PREF_UNAME, DefaultUnameValue), Config.CryptSettingsKey);
            this.passwordValue = CryptoUtil.decryptBase64EncodedStringOrNull(sharedPref.getString(PREF_PASSWORD, DefaultUnameValue), Config.CryptSettingsKey);
        }

        // A missing key gives "", which is not "Y", so a first run leaves the form empty and the
        // box unticked.
        String isSaved = sharedPref.getString(PREF_SAVE, "");
        if (isSaved.equals("Y")) {
            this.cbSave.setChecked(true);
            etEmail.setText(emailValue);
            etPassword.setText(passwordValue);
        }
    }

    /**
     * Runs on the main thread from the OK handler. Each early return re-enables the OK button that
     * the handler disabled; when a request starts, the button stays disabled until the task
     * reports back.
     */
    public void login() {
        String loginURL = Config.loginURL;
        UUID uuid = Config.getUUID();
        email = etEmail.getText().toString();
        password = etPassword.getText().toString();

        // Preferences are written before validation, so the save-box state is recorded even for an
        // attempt that fails validation.
        if (cbSave.isChecked()) {
            savePreferences(etEmail.getText().toString(), etPassword.getText().toString());
        } else {
            savePreferences("", "");
        }

        if (!validate()) {
            btnOk.setEnabled(true);
            return;
        }

        Network network = new Network();
        network.init(this);

        if (network.isConnected()) {
            mainLayout.setAlpha(layoutAlpha);
            pbLayout.setVisibility(View.VISIBLE);
            // Cleared here because the task only ever sets it; otherwise a timeout on an earlier
            // attempt would make this one report failure too.
            socketTimedOut = false;
            new loginRequest(loginURL, uuid.toString()).execute();
        } else {
            errMessage.setText(getResources().getString(R.string.withoutnetwork));
            btnOk.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting them afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.input_email);
        etPassword = findViewById(R.id.input_password);
        errMessage = findViewById(R.id.error_message);
        mainLayout = findViewById(R.id.main_layout);
        pbLayout = findViewById(R.id.progressdailog);
        cbSave = findViewById(R.id.cb_save);
        btnHelp = findViewById(R.id.btn_Help);

        btnClose = findViewById(R.id.btn_loginclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOk = findViewById(R.id.buttonOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errMessage.setText("");
                btnOk.setEnabled(false);
                login();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInAppBrowser(Config.subscribeHelpURL);
            }
        });
        // Runs last because it needs cbSave and the text fields already found.
        loadPreferences();
    }

    /**
     * Called on the main thread from onPostExecute; it undoes the dimming and the progress view
     * that login set up.
     */
    public void onLoginFailed(String message) {
        errMessage.setText(message);
        btnOk.setEnabled(true);
        mainLayout.setAlpha(1.0f);
        pbLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Compares the submitted email with the last stored one. On the first login the stored value
     * is "", so any email counts as a change and USERCHANGED becomes "Y".
     */
    public void onLoginSuccess(String token) {
        String userChanged = "N";
        SharedPreferences sharedPref = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        String uName = sharedPref.getString(PREF_LASTUNAME, "");
        if (!uName.equals(email)) {
            new PDFUtil();
            userChanged = "Y";
        }

        // commit writes synchronously, so the new name is stored before the result is sent and the
        // screen finishes.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_LASTUNAME, email);
        editor.commit();

        btnOk.setEnabled(true);

        // The caller receives EMAIL, TOKEN and USERCHANGED ("Y" or "N") with RESULT_OK; the close
        // button finishes without setting a result here.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EMAIL", email);
        returnIntent.putExtra("TOKEN", token);
        returnIntent.putExtra("USERCHANGED", userChanged);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void openInAppBrowser(String url) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }

    /**
     * Stores the current text of the email and password fields, each encrypted with
     * Config.CryptSettingsKey, along with the save-box state as "Y" or "N".
     */
    private void savePreferences(String key, String value) {
        SharedPreferences sharedPref = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        emailValue = etEmail.getText().toString();
        passwordValue = etPassword.getText().toString();

        // encrypt the credentials before storing them
        String emailEncryptedValue = CryptoUtil.encryptOrNull(emailValue, Config.CryptSettingsKey);
        String passwordEncryptedValue = CryptoUtil.encryptOrNull(passwordValue, Config.CryptSettingsKey);

        editor.putString(PREF_UNAME, emailEncryptedValue);
        editor.putString(PREF_PASSWORD, passwordEncryptedValue);

        if (cbSave.isChecked()) {
            editor.putString(PREF_SAVE, "Y");
        } else {
            editor.putString(PREF_SAVE, "N");
        }
        editor.commit();
    }

    /**
     * Checks the form in order and shows only the first problem. An empty or malformed email hides
     * any password message, and the password is only checked for being empty.
     */
    public boolean validate() {
        Boolean valid = true;

        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        errMessage.setText("");

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errMessage.setText(getResources().getString(R.string.inputemail));
            valid = false;
        } else if (password.isEmpty()) {
            errMessage.setText(getResources().getString(R.string.inputpassword));
            valid = false;
        }
        return valid;
    }

    /**
     * An AsyncTask runs only once, so login creates a new instance per attempt. execute takes no
     * parameters because the URL and UUID come through the constructor and the credentials from
     * the outer email and password fields.
     */
    public class loginRequest extends AsyncTask<String, String, String> {
        private String url;
        private String uuid;
        private HttpsURLConnection conn;

        public loginRequest(String requestUrl, String uuid) {
            this.url = requestUrl;
            this.uuid = uuid;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL getUrl = new URL(url);
                conn = (HttpsURLConnection) getUrl.openConnection();

                // Output must be enabled before getOutputStream below so the form body can be
                // written.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);

                // The credentials are AES-encrypted with the same key and IV that the
                // deregistration screen uses, then URL-encoded as form parameters.
                final EJPaperAES aes = new EJPaperAES(Config.AESEncryptKey, 128, Config.AESEncryptIV);
                String enUsername = aes.encrypt(email);
                String enPassword = aes.encrypt(password);


                // The builder only percent-encodes the pairs; getEncodedQuery yields
                // username=...&password=...&udid=..., which is written as the UTF-8 request body.
                Uri uri = new Uri.Builder()
                        .appendQueryParameter("username", enUsername)
                        .appendQueryParameter("password", enPassword)
                        .appendQueryParameter("udid", this.uuid)
                        .build();

                String query = uri.getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            }catch(SocketTimeoutException e) {
                socketTimedOut = true;
                return e.toString();
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                int response_code = conn.getResponseCode();

                // Any status other than 200 returns "unsuccessful", which fails isJSONValid and is
                // shown as a connection failure.
                if (response_code == HttpsURLConnection.HTTP_OK) {
                    //Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line body is joined into one string;
                    // JSON parsing does not need them.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else {
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs on every path out of this try, including the returns.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread

            if (socketTimedOut) {
                onLoginFailed(getResources().getString(R.string.connectionfail));
            } else {
                try {
                    if (isJSONValid(result)) {
                        JSONObject returnedResult = new JSONObject(result);
                        // A JSON body without "success" counts as a connection failure. Otherwise
                        // getString turns a boolean true into "true", so either form of true means
                        // success and any other value means wrong credentials.
                        if (returnedResult.has("success")) {
                            if (returnedResult.getString("success").equals("true")) {
                                onLoginSuccess(returnedResult.getString("token"));
                            } else {
                                onLoginFailed(getResources().getString(R.string.inputincorrect));
                            }
                        } else {
                            onLoginFailed(getResources().getString(R.string.connectionfail));
                        }
                    } else {
                        onLoginFailed(getResources().getString(R.string.connectionfail));
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Undoes what onResume set up, so the alert service runs and broadcasts are handled only while
     * this screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(this, CustomAlertCheckService.class));
        didStartAlertCheckService = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
    }

    public void onResume() {
        super.onResume();
        synchronized(this) {
            if (!didStartAlertCheckService) {
                didStartAlertCheckService = true;
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        customAlertReceiver, customAlertFilter);
                startService(new Intent(this, CustomAlertCheckService.class));
            }
        }
    }

    private final IntentFilter customAlertFilter =
            new IntentFilter("BROADCAST_CUSTOM_ALERT");

    /**
     * Alerts with a null or empty message are dropped; title and label are passed on even when
     * null.
     */
    private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String title = extras.getString("CUSTOM_ALERT_TITLE");
            String message = extras.getString("CUSTOM_ALERT_MESSAGE");
            String label = extras.getString("CUSTOM_ALERT_BUTTON_LABEL");
            if (message != null && message.length() > 0) {
                handleCustomAlert(title, message, label);
            }
        }
    };

    /**
     * Shows the alert through the application-wide displayCustomAlert, using this activity as the
     * context.
     */
    public void handleCustomAlert(String title, String message, String label) {
        HKEJApplication.displayCustomAlert(this, title, message, label);
    }
}
