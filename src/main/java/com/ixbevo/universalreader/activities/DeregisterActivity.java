/*
 * Shows a deregistration prompt built from intent extras and, when the user asks for a reset,
 * deregisters this device using the saved login. onCreate fills the message views and picks one of
 * two button groups from the "errorCode" extra. The reset button clears any old error and calls
 * deregisterDevice, which starts a DeviceDeregister task whose callbacks come back to this
 * activity. On success, the "issue" extra goes back to the caller with RESULT_OK. A deregistration
 * failure shows the server message, while the other failure callbacks leave the screen as it is.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.CryptoUtil;
import com.ixbevo.universalreader.util.DeviceDeregister;
import com.ixbevo.universalreader.util.EJPaperAES;
import com.ixbevo.universalreader.util.Utils;

import java.util.UUID;

public class DeregisterActivity extends Activity implements DeviceDeregister.AsyncResponse {

    private ImageView btnBack;
    private Button btnClose1;
    private Button btnClose2;
    private Button btnReset;
    private LinearLayout btnContent1;
    private LinearLayout btnContent2;
    private TextView txtError;
    private TextView txtMessage;
    private TextView txtRemark;
    /**
     * Application instance used to track the current activity in onResume and onDestroy.
     */
    private HKEJApplication hkejApp;

    private String errorCode;
    /**
     * Kept only so it can be returned in the result intent on success.
     */
    private Issue issue;
    private String message1;
    private String message2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deregister);
        hkejApp = HKEJApplication.getInstance();

        button_init();
        message_init();
        other_init();

        // Callers must supply the "errorCode" and "message2" extras, because both are compared
        // with equals below and need non-null values. An empty message2 hides the remark view.
        errorCode = getIntent().getStringExtra("errorCode");
        txtMessage.setText(getIntent().getStringExtra("message1"));

        issue = (Issue)getIntent().getSerializableExtra("issue");
        if(getIntent().getStringExtra("message2").equals("")) {
            txtRemark.setVisibility(View.GONE);
        } else {
            txtRemark.setText(getIntent().getStringExtra("message2"));
        }

        txtError.setVisibility(View.GONE);
        // Only code "118" shows btnContent1; every other code shows btnContent2.
        if (errorCode.equals("118")) {
            btnContent1.setVisibility(View.VISIBLE);
            btnContent2.setVisibility(View.GONE);
        } else {
            btnContent1.setVisibility(View.GONE);
            btnContent2.setVisibility(View.VISIBLE);
        }
    }

    private void button_init() {
        btnClose1 = findViewById(R.id.btn_close1);
        btnClose2 = findViewById(R.id.btn_close2);
        btnReset = findViewById(R.id.btn_reset);
        btnClose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Clearing the error first means a retry never shows the previous attempt's message while
        // the new request runs.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtError.setText("");
                txtError.setVisibility(View.GONE);
                deregisterDevice();
            }
        });
    }

    /**
     * Sends the stored credentials and the device UUID to DeviceDeregister. Both credentials are
     * AES-encrypted with the config key and IV before they are passed on.
     */
    private void deregisterDevice() {
        UUID uuid = Config.getUUID();

        SharedPreferences sharedPref = this.getSharedPreferences(
                "preferences", MODE_PRIVATE);

        final EJPaperAES aes = new EJPaperAES(Config.AESEncryptKey, 128, Config.AESEncryptIV);

        String username = sharedPref.getString("Username", "");
        String password = sharedPref.getString("Password", "");

        // A stored username that is neither empty nor a plain email address is treated as Base64
        // ciphertext, and both stored values are decrypted with Config.CryptSettingsKey. Plain
        // values, including an empty username, are encrypted and sent as stored.
        if (!Utils.isValidEmail(username) && !username.equals("")) {
            username = CryptoUtil.decryptBase64EncodedStringOrNull(sharedPref.getString("Username", ""), Config.CryptSettingsKey);
            password = CryptoUtil.decryptBase64EncodedStringOrNull(sharedPref.getString("Password", ""), Config.CryptSettingsKey);
        }

        String enUsername = aes.encrypt(username);
        String enPassword = aes.encrypt(password);

        new DeviceDeregister(this, enUsername.toString(), enPassword.toString(), uuid.toString()).execute();
    }

    /**
     * Returns the issue received in the intent to the caller and closes the screen.
     */
    @Override
    public void processDeregisterSucceeded() {
        Intent intent = new Intent();
        intent.putExtra("issue", issue);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Login, other and timeout failures do nothing here, so the screen stays as it was with no
     * error shown.
     */
    @Override
    public void processLoginFailed() {}

    @Override
    public void processOtherFailed() {}

    @Override
    public void processTimeout() {}

    /**
     * This is the only failure path that shows text: the server message with an asterisk in front.
     */
    @Override
    public void processDeregisterFailed(String errCode, String errMessage) {
        txtError.setText("*" + errMessage);
        txtError.setVisibility(View.VISIBLE);
    }

    private void message_init() {
        txtError = findViewById(R.id.txtError);
        txtMessage = findViewById(R.id.txtMessage);
        txtRemark = findViewById(R.id.txtRemark);
    }
    private void other_init() {
        btnContent1 = findViewById(R.id.btnContent1);
        btnContent2 = findViewById(R.id.btnContent2);
    }

    public void onDestroy() {
        super.onDestroy();
        // The screen below may already have registered itself.
        if (hkejApp.getCurrentActivity() == this)
            hkejApp.clearCurrentActivity();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered as the application's current activity while resumed, and cleared in
        // onDestroy if still current.
        hkejApp.setCurrentActivity(this);
    }

}
