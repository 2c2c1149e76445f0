/*
 * Shows a table of contents for one issue's section, read from a JSON file in app storage, and
 * returns the page the user picks to the calling activity. onCreate reads the ISSUENO, SECTION and
 * PAGENO extras. initTOC then flattens the file's sections, pages, articles and ads into OtherToc
 * entries and binds them to the ListView, and setDefaultPosition scrolls to the entry for the
 * current page. Tapping an entry finishes the activity with RESULT_OK and a PAGENO extra. While
 * resumed, a local broadcast receiver and CustomAlertCheckService show custom alerts, and onPause
 * stops both.
 */
package com.ixbevo.universalreader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.OtherToc;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.adapter.OtherTocAdapter;
import com.ixbevo.universalreader.util.OpenJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocOtherActivity extends Activity {

	private String issueNo;
	private String section;
	private Integer pageno; // current page no
	private ImageView btn_Close;
	private RelativeLayout m_layout;
	private ListView toclist;
	private ArrayList<OtherToc> tocList;
	private OtherTocAdapter adapter;
	private OtherToc toc;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(this);
		m_layout = (RelativeLayout) factory.inflate(R.layout.activity_other_toc, null);
		setContentView(m_layout);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		issueNo = intent.getStringExtra("ISSUENO");
		section = intent.getStringExtra("SECTION");
		// PAGENO arrives as a string and is parsed here, so a missing or non-numeric extra throws
		// before any view is set up.
		pageno = Integer.parseInt(intent.getStringExtra("PAGENO"));

		btn_Close = m_layout.findViewById(R.id.btn_tocClose);
		btn_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// initTOC must run before setDefaultPosition because it creates both tocList and toclist.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			initTOC(pageno, "P");
		} else {
			initTOC(pageno, "L");
		}
		setDefaultPosition(pageno);
	}

	/**
	 * Walks the entries in list order, so page numbers are expected to ascend. Example: entry
	 * pages 2, 2, 4, 6 with pageno 5 pass indexes 0 to 2, then at index 3 the test 5 < 6 selects
	 * index 2, the page-4 entry. With pageno 4, index 2 is selected as the first exact match.
	 */
	private void setDefaultPosition(Integer pageno) {
		int listsize = tocList.size();
		// A page past the last entry's page selects the last entry.
		toclist.setSelection(listsize - 1);
		for (int i = 0; i < listsize; i++) {
			// Equality compares the string forms, while the ordering test below parses the entry's
			// page as an integer.
			if(tocList.get(i).getPageno().equals(String.valueOf(pageno))) {
				toclist.setSelection(i);
				break;
			} else if(pageno < Integer.parseInt(tocList.get(i).getPageno())) {
				toclist.setSelection(i-1);
				break;
			}

		}
		return;
	}

	@SuppressWarnings("unused")
	private void initTOC(Integer _cur_page_no, String format) {
		Integer cur_page_no = _cur_page_no;
		Boolean isPhone = false;

		// check single or double view
		PackageManager pm = this.getPackageManager();
		if(format.equals("P")) {
			cur_page_no++;
			cur_page_no--;
		} else {
			if(cur_page_no == 1) {
			} else if(cur_page_no%2 == 0){
			} else {
			}
		}

		// check is phone
		isPhone = pm.hasSystemFeature( PackageManager.FEATURE_TELEPHONY);

		// For issue 123 in section A, the path is <filesDir>/A/Pdf/123/123_A_toc.json.
		String tocfilepath = issueNo + "_" + section + "_toc.json";
		OpenJSON atocfile = new OpenJSON(getFilesDir()+"/"+section+"/Pdf/"+issueNo+"/"+tocfilepath);
		JSONObject tocfile = atocfile.read();
		// A new list is built on each call, so an orientation change rebuilds the entries from the
		// file instead of appending to them.
		tocList = new ArrayList<OtherToc>();
		try {
			JSONArray tsectionarray = tocfile.getJSONArray("sections");
			for(int k = 0; k < tsectionarray.length(); k++) {
				// The alias goes only on the first entry added under a section, whether that entry
				// is an article or an ad, because tsection_name is cleared after each add.
				String tsection_name = tsectionarray.getJSONObject(k).getString("alias");
				JSONArray tarticlesarray = tsectionarray.getJSONObject(k).getJSONArray("pages");
				for(int m = 0; m < tarticlesarray.length(); m++) {
					// Within one page, articles are added before ads, and every entry copies that
					// page's seq and page values.
					if(tarticlesarray.getJSONObject(m).has("articles")) {
						JSONArray ttxtarray = tarticlesarray.getJSONObject(m).getJSONArray("articles");
						for(int n = 0; n < ttxtarray.length(); n++) {
							tocList.add(toc = new OtherToc("", section, tsection_name, "articles", ttxtarray.getJSONObject(n).getString("title"),
									ttxtarray.getJSONObject(n).getString("subhead"), ttxtarray.getJSONObject(n).getString("author"),
									tarticlesarray.getJSONObject(m).getString("seq"), tarticlesarray.getJSONObject(m).getString("page"), "", ""));
							tsection_name = "";
						}
					}
					if(tarticlesarray.getJSONObject(m).has("ad")) {
						JSONArray tadarray = tarticlesarray.getJSONObject(m).getJSONArray("ad");
						for(int n = 0; n < tadarray.length(); n++) {
							String urlpath = "";
							String tel = "";
							// A non-empty url wins and leaves tel empty, so a tel is kept only
							// when url is absent or empty and the device has telephony.
							if (tadarray.getJSONObject(n).has("url") && !tadarray.getJSONObject(n).getString("url").equals("")) {
								urlpath = tadarray.getJSONObject(n).getString("url");
							} else if (tadarray.getJSONObject(n).has("tel") && !tadarray.getJSONObject(n).getString("tel").equals("") && isPhone) {
								tel = tadarray.getJSONObject(n).getString("tel");
							}
							tocList.add(toc = new OtherToc("", section, tsection_name, "ad", tadarray.getJSONObject(n).getString("title"),
									tadarray.getJSONObject(n).getString("subhead"), "", tarticlesarray.getJSONObject(m).getString("seq"),
									tarticlesarray.getJSONObject(m).getString("page"), urlpath, tel));
							tsection_name = "";
						}
					}
				}
			}
		} catch (JSONException e) {
			// Entries parsed before the failure stay in tocList and are still shown.
			e.printStackTrace();
		}

		toclist = m_layout.findViewById(R.id.tocListView);
		// The adapter receives the unmodified page number passed in, not the local copy.
		adapter = new OtherTocAdapter(this, tocList, _cur_page_no);
		toclist.setAdapter(adapter);
		toclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page of the tapped entry becomes the activity's result.
				PDFGotoPage(tocList.get(position).getPageno());
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each orientation change rebuilds the list and adapter from the file; the default
		// selection is not reapplied here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			initTOC(pageno, "L");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initTOC(pageno, "P");
		}
		adapter.notifyDataSetChanged();
	}

	public void PDFGotoPage(String scrollto) {
		// The page is sent back as an int extra, although the TOC stores it as a string.
		int target = Integer.parseInt(scrollto);
		Intent intent = new Intent();
		intent.putExtra("PAGENO", target);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Opens the URL in the app's own BrowserActivity, while popupAdvOUT hands it to any app that
	 * handles ACTION_VIEW.
	 */
	public void popupAdvIN(String response) {
		Intent intent = new Intent(TocOtherActivity.this, BrowserActivity.class);
		intent.putExtra("URL", response);
		startActivity(intent);
		return;
	}

	public void popupAdvOUT(String response) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response));
		startActivity(intent);
		return;
	}

	public void onUrl(String url) {
		popupAdvOUT(url);
		return;
	}


	// check alert
	private boolean didStartAlertCheckService = false;
	private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
	/**
	 * A broadcast shows an alert only when its message is non-empty; the title and button label
	 * may be null.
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
		// Stopping the service, clearing the flag and unregistering the receiver mean alerts are
		// only shown while this activity is in the foreground.
		stopService(new Intent (this, CustomAlertCheckService.class));
		didStartAlertCheckService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized(this) {
			// The flag keeps the receiver from being registered twice and the service from being
			// started twice before the next onPause resets it.
			if(!didStartAlertCheckService) {
				didStartAlertCheckService = true;
				LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, customAlertFilter);
				startService(new Intent(this, CustomAlertCheckService.class));
			}
		}
	}

	public void handleCustomAlert(String title, String content, String buttonLabel) {
		HKEJApplication.displayCustomAlert(this, title, content, buttonLabel);
	}

	public void phoneCall(String num) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent myIntentCall = new Intent(Intent.ACTION_DIAL);
		myIntentCall.setData(Uri.parse("tel:" + num));
		startActivity(myIntentCall);
	}

}
