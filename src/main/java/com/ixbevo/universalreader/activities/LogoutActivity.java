/*
 * Shows the saved username on a logout confirmation screen. OK finishes with RESULT_OK and extras
 * ACTION "logout" and EMAIL, while the close button finishes without setting a result. While the
 * activity is in the foreground it starts CustomAlertCheckService and listens for local
 * "BROADCAST_CUSTOM_ALERT" broadcasts, passing each alert that has message text to the application
 * to display. onPause stops the service and the listening.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.CryptoUtil;
import com.ixbevo.universalreader.util.Utils;

public class LogoutActivity extends Activity {

	private ImageView btnClose;
	private Button btnOk;
	private TextView txtEmail;

	private String email;

	private static final String PREFS_NAME = "preferences";
	private static final String PREF_UNAME = "Username";
	private final String DefaultUnameValue = "";

    /**
     * Set in onResume and cleared in onPause, so each foreground period registers the receiver and
     * starts the service once.
     */
    private boolean didStartAlertCheckService = false;
    private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
    private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("CUSTOM_ALERT_TITLE");
            String content = bundle.getString("CUSTOM_ALERT_MESSAGE");
            String buttonLabel = bundle.getString("CUSTOM_ALERT_BUTTON_LABEL");
            // An alert with a null or empty message is dropped, while a null title or button label
            // is passed on unchanged.
            if (content != null && content.length() > 0) {
                handleCustomAlert(title, content, buttonLabel);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_logout);

		btnClose = this.findViewById(R.id.btn_loginclose);
		// Close never calls setResult, so the caller gets the default cancelled result and no
		// logout action.
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogoutActivity.this.finish();
			}
		});

		btnOk = this.findViewById(R.id.btn_OK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				LogoutActivity.this.setResult(RESULT_OK, result);
				result.putExtra("ACTION", "logout");
                // Carries the value loadPreferences stored during onCreate, which is the decrypted
                // form when the preference was saved encrypted.
                result.putExtra("EMAIL", email);
                LogoutActivity.this.finish();
            }
		});

		txtEmail = this.findViewById(R.id.txt_email);
		loadPreferences();
	}

	private void loadPreferences(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String username = settings.getString(PREF_UNAME, DefaultUnameValue);
		// A stored value that is not a plain e-mail address is kept encrypted
		if (!Utils.isValidEmail(username) && !username.equals(""))
		{
			// This method may return null, and that result becomes both the displayed name and the
			// EMAIL extra.
			username = CryptoUtil.decryptBase64EncodedStringOrNull(username, Config.CryptSettingsKey);
		}
		// The login title is followed by a full-width colon and a space, then the name.
		txtEmail.setText(getResources().getString(R.string.logintitle) + "\uff1a " +  username);
        email = username;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes both steps of onResume, so alerts stop while another screen is in front.
		stopService(new Intent(this, CustomAlertCheckService.class));
        didStartAlertCheckService = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
        // The flag is checked and set under the activity's lock, so only one caller can register
        // the receiver and start the service.
        synchronized(this) {
            if (!didStartAlertCheckService) {
                didStartAlertCheckService = true;
                LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, customAlertFilter);
                startService(new Intent(this, CustomAlertCheckService.class));
            }
        }
	}

    public void handleCustomAlert(String title, String content, String buttonLabel) {
        HKEJApplication.displayCustomAlert(this, title, content, buttonLabel);
    }
}
