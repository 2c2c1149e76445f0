/*
 * Shows a swipeable tutorial of image pages with a dot indicator and a close button. The
 * SHOW_ALL_GUIDE extra chooses between the full page set and the text-panel set. While resumed, it
 * registers a local broadcast receiver and runs CustomAlertCheckService so custom alerts can
 * appear over the tutorial, and onPause undoes both.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.ixbevo.universalreader.Constants;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.adapter.TutorialAdapter;
import com.ixbevo.universalreader.util.CirclePageIndicator;

import java.util.ArrayList;

public class TutorialActivity extends Activity {
	private View view;
	private ImageButton btn_close;
	private TutorialAdapter mCustomPagerAdapter;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = getLayoutInflater().inflate(R.layout.activity_tutorial, null);
		setContentView(view);
		Intent intent = getIntent();
		// When the extra is absent, the full guide is shown.
		boolean showAllGuide = intent.getBooleanExtra("SHOW_ALL_GUIDE", true);

		btn_close = view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		pager = findViewById(R.id.tutorial_view_pager);
		// Keeps two pages on each side of the current one alive, so swiping does not rebuild them.
		pager.setOffscreenPageLimit(2);
		ArrayList<String> assetsList = new ArrayList();

		assetsList.add("guide_p1a.jpg");
		assetsList.add("guide_p2a.jpg");
		assetsList.add("guide_p3a.jpg");
		assetsList.add("guide_p4a.jpg");
		assetsList.add("guide_p5a.jpg");
		assetsList.add("guide_p6a.jpg");
		assetsList.add("guide_googlea.jpg");

		// Starts with the full page set and switches to the text-panel set only when
		// SHOW_ALL_GUIDE is false.
		int[] tPage = Constants.tutorialPage;
		if(!showAllGuide) {
			tPage = Constants.tutorialPageTextPanel;
		}

		mCustomPagerAdapter = new TutorialAdapter(this, tPage);
		pager.setAdapter(mCustomPagerAdapter);
		// The indicator is bound after the adapter is set, so it can read the page count from the
		// pager.
		CirclePageIndicator mIndicator = view.findViewById(R.id.tutorial_indicator);
		mIndicator.setViewPager(pager);
	}


	// check alert
	private boolean didStartAlertCheckService = false;
	private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
	/**
	 * Reacts only to broadcasts whose message is non-empty; the title and button label are passed
	 * on even when null.
	 */
	private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent bIntent) {
			Bundle extras = bIntent.getExtras();
			String title = extras.getString("CUSTOM_ALERT_TITLE");
			String content = extras.getString("CUSTOM_ALERT_MESSAGE");
			String buttonLabel = extras.getString("CUSTOM_ALERT_BUTTON_LABEL");
			if(content != null && content.length() > 0) {
				handleCustomAlert(title, content, buttonLabel);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the service and unregistering the receiver here limits alerts to the time the
		// tutorial is in the foreground.
		stopService(new Intent (this, CustomAlertCheckService.class));
		didStartAlertCheckService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized(this) {
			// The flag ensures that the receiver is registered and the service is started once per
			// resume.
			if(!didStartAlertCheckService) {
				didStartAlertCheckService = true;
				LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, customAlertFilter);
				startService(new Intent(this, CustomAlertCheckService.class));
			}
		}
	}

	public void handleCustomAlert(String title, String content, String buttonLabel) {
		// The application-level helper draws the alert over this activity.
		HKEJApplication.displayCustomAlert(this, title, content, buttonLabel);
	}
}
