/*
 * Shows a monthly issue's table of contents, read from a JSON file in app storage, lets the reader
 * jump to a page, open ad links or dial ad numbers, and drives text-to-speech of the listed
 * articles. onCreate reads the issue, section, folio and page extras, builds the autopage lists
 * and the TOC list from the same JSON file, selects the entry for the current page, and wires the
 * speed seekbar and language buttons. Speech runs through the application's shared myTextToSpeech
 * and TocMonthlyTTSService; state changes come back as local broadcasts on the tts action, and the
 * receiver scrolls the list, moves the PDF through another broadcast, or offers to resume. Picking
 * an entry returns its page number as the activity result and finishes.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.OtherToc;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.adapter.MonthlyTocAdapter;
import com.ixbevo.universalreader.util.MyTextToSpeech;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.TTS;
import com.ixbevo.universalreader.util.TTSSetting;
import com.ixbevo.universalreader.util.TocMonthlyTTSService;
import com.ixbevo.universalreader.widget.TTSNotificationPlayControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocMonthlyActivity extends Activity implements View.OnClickListener{	
	
	private ListView toclist;
	/**
	 * Rebuilt by initTOC; its positions match adapter and list view positions, and TOC_INDEX
	 * values from tts broadcasts index into it.
	 */
	private ArrayList<OtherToc> tocList;
	private MonthlyTocAdapter adapter;
	private OtherToc toc;
	/**
	 * Page numbers from the PAGENO and PAGECOUNT extras; changePDF later overwrites pageno with
	 * the spoken entry's page.
	 */
	private Integer pageno,pagecount;
	private String section;
	private RelativeLayout m_layout;
	private String folio,issueNo ;
	/**
	 * Set whenever the activity finishes itself (close button or page jump) and cleared again in
	 * onResume.
	 */
	private Boolean btnCloseClick = false; 
	private ImageView btn_Close;
	private SeekBar seekbar;
	private HKEJApplication hkejapplication = HKEJApplication.getInstance();
	/**
	 * tocList index of the entry being spoken, set by startSpeech and by tts broadcasts and read
	 * by changePDF and the rotation re-scroll.
	 */
	private Integer currpageTocIndex = 0;
	private Integer curr_speed;
	private TextView mandarin,cantonese;

	/**
	 * Page seq numbers that have articles; this list and the landscape one are filled only when
	 * folio is "monthly".
	 */
	private List<Integer> autopageList = new ArrayList();
	/**
	 * Like autopageList, but also holds a page directly before an article page, unless that page's
	 * seq is a key in disSinglePage.
	 */
	private List<Integer> autopageList_LandScape = new ArrayList();

	/**
	 * Guards against starting the alert service and registering its receiver twice; onPause clears
	 * it so the next onResume starts them again.
	 */
	private boolean didStartAlertCheckService = false;
	/**
	 * Keys are page seq numbers as plain decimal strings; onCreate replaces this map with the
	 * DISSINGLEPAGE extra.
	 */
	public HashMap<String,String> disSinglePage = new HashMap<String,String>();
	
	private static final int START_TTS_DELAY = 1;
	/**
	 * 500 ms, used both as the delay before reapplying the speech language and as the smooth
	 * scroll duration.
	 */
	private static final int TTS_DELAY_TIME = 500;
	
	/**
	 * Receives the delayed START_TTS_DELAY message from changeTTSLanguage and applies the saved
	 * language only after speech has been stopped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == START_TTS_DELAY) {
				hkejapplication.myTextToSpeech.setTTSLanguage();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The TOC is not rebuilt on rotation; the list only scrolls back so the spoken entry sits
		// at the top again.
		smoothScrollToPositionFromTop(toclist, currpageTocIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		m_layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_toc, null);
		setContentView(m_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// customAlertReceiver then also gets tts broadcasts, but those carry no
		// CUSTOM_ALERT_MESSAGE and its empty-body check drops them.
		customAlertFilter.addAction("com.ixbevo.universalreader.tts.RECEIVER");

		// Kept false while this screen is open; onDestroy sets it back to true.
		hkejapplication.myTextToSpeech.setRestartSpeech(false);

		// Registered here and unregistered in onDestroy, so tts changes are heard while the
		// activity is paused as well.
		LocalBroadcastManager.getInstance(this).registerReceiver(ttsStateChangeReceiver, ttsIntentFilter);
		Intent intent = getIntent();
		issueNo = intent.getStringExtra("ISSUENO");
		section = intent.getStringExtra("SECTION");
		folio = intent.getStringExtra("FOLIO");
		// A missing or non-numeric PAGENO or PAGECOUNT extra makes parseInt throw, and the
		// activity fails to start.
		pageno = Integer.parseInt(intent.getStringExtra("PAGENO"));
		pagecount = Integer.parseInt(intent.getStringExtra("PAGECOUNT"));
		// Must be non-null when folio is "monthly", because getAutoPageToc looks up every page in
		// this map.
		disSinglePage = (HashMap<String, String>) intent.getSerializableExtra("DISSINGLEPAGE");

		btn_Close = m_layout.findViewById(R.id.btn_tocClose);
		btn_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    btnCloseClick = true;
				finish();
			}
		});

		seekbar = m_layout.findViewById (R.id.seekBar1);
		// Example: a stored rate of "15" gives curr_speed 5, and the seekbar shows progress 15,
		// the stored value itself.
		curr_speed = Integer.parseInt (getTextToSpeechRate());
        curr_speed -= 10;
		seekbar.setProgress(curr_speed + 10);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				progress = progresValue;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging stops speech; onStopTrackingTouch restarts it at the new rate.
				hkejapplication.myTextToSpeech.ttsStopSpeech();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The stored rate is the seekbar progress; the speech rate is progress - 10
				saveTextToSpeechRate(progress);
				progress -= 10;
				hkejapplication.myTextToSpeech.setTTSSpeedRate(progress);
				// Resumes only when an article id is set; a null or empty id means nothing was
				// playing. Example: progress 20 saves "20" and sets rate 10.
				if(!TextUtils.isEmpty(hkejapplication.myTextToSpeech.getTTSArticleID())){
					hkejapplication.myTextToSpeech.ttsResumeSpeech(false);
				}
			}
		});
		seekbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // Returning false leaves touch handling to the seekbar itself.
			    return false;
			}
		});

		// Must run after issueNo, section, folio and disSinglePage are read above, since it builds
		// the file path and looks pages up in the map.
		this.getAutoPageToc();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			initTOC(pageno, "P");
		}else{
			initTOC(pageno, "L");
		}
		
		// Needs both tocList and toclist, so it must come after initTOC.
		setDefaultPosition(pageno);

		mandarin = findViewById(R.id.mandarin);
		cantonese = findViewById(R.id.cantonese);
		mandarin.setOnClickListener(this);
		cantonese.setOnClickListener(this);

		// Highlights the button for the language saved in settings.
		changeTTSLanguageButtonState(TTSSetting.getTextToSpeechLanguage(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopped and unregistered on every pause and restarted in onResume, so alerts are handled
		// only while the screen is in front.
		stopService(new Intent(this, CustomAlertCheckService.class));
		didStartAlertCheckService = false;

		LocalBroadcastManager.getInstance(TocMonthlyActivity.this).unregisterReceiver(customAlertReceiver);
	}

	@Override
	public void onResume() {
		btnCloseClick = false;
		
		// While speech is active the list jumps to the spoken entry; otherwise the article id is
		// cleared, which the seekbar listener checks before resuming.
		if (!hkejapplication.myTextToSpeech.isTTSStop()) {
			toclist.setSelection(hkejapplication.myTextToSpeech.getTTSTocIndex());
		} else {
			hkejapplication.myTextToSpeech.setTTSArticleID(null);
		}
		if(adapter!=  null){
			adapter.notifyDataSetChanged();
		}
		
		super.onResume();

		synchronized (TocMonthlyActivity.this) {
			if (!didStartAlertCheckService) {
				didStartAlertCheckService = true;

				LocalBroadcastManager.getInstance(TocMonthlyActivity.this).registerReceiver(customAlertReceiver, customAlertFilter);
				Intent intent = new Intent (this, CustomAlertCheckService.class);
				startService(intent);
			}
		}
	}


	public String getTextToSpeechRate() {
		return TTSSetting.getTextToSpeechRate(this);
	}
	public void saveTextToSpeechRate(Integer rate) {
		TTSSetting.saveTextToSpeechRate(this, rate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		hkejapplication.myTextToSpeech.setRestartSpeech(true);
		LocalBroadcastManager.getInstance(TocMonthlyActivity.this).unregisterReceiver(ttsStateChangeReceiver);
		if (adapter != null) {
			adapter.onDestroy();
		}
	}

	public void handleCustomAlert(String title, String body, String buttonLabel) {
		HKEJApplication.displayCustomAlert(this, title, body, buttonLabel);
	}


	/**
	 * Reads <filesDir>/<section>/Pdf/<issueNo>/<issueNo>_<section>_toc.json, e.g. issue "123" and
	 * section "m" give m/Pdf/123/123_m_toc.json, and flattens sections, pages, articles and ads
	 * into tocList in file order, with each page's articles before its ads. On a JSONException the
	 * entries parsed so far are kept and the rest are skipped.
	 */
	private void initTOC(Integer selectedPage, String orientation) {
		Boolean hasTelephony = false;
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			hasTelephony = true;
		}
		
		String tocFileName = issueNo+"_"+section+"_toc.json";
		JSONObject object = new OpenJSON(getFilesDir() + "/" + section + "/Pdf/"+ issueNo + "/" + tocFileName)
				.read();
		this.tocList = new ArrayList<OtherToc>();

		try {
			JSONArray sectionArr = object.getJSONArray("sections");
			JSONArray articleArr = null;
			String sectionAlias;
			for (int i = 0; i < sectionArr.length(); i++) {
				sectionAlias = sectionArr.getJSONObject(i).getString("alias");
				JSONArray pageArr = sectionArr.getJSONObject(i).getJSONArray(
						"pages");
				for (int j = 0; j < pageArr.length(); j++) {
					// A page without "articles" may still carry ads, so both keys are checked
					// separately.
					if(pageArr.getJSONObject(j).has("articles")){
						articleArr = pageArr.getJSONObject(j).getJSONArray("articles");
						for (int k = 0; k < articleArr.length(); k++) {
							// Each getString throws if its key is missing, which ends the whole
							// parse at this entry.
							tocList.add(toc = new OtherToc(articleArr.getJSONObject(k).getString("CMS_articleId"),section, sectionAlias,"article",
									articleArr.getJSONObject(k).getString("title"),
									articleArr.getJSONObject(k).getString("subhead"),
									articleArr.getJSONObject(k).getString("author"),
									pageArr.getJSONObject(j).getString("seq"), 
									pageArr.getJSONObject(j).getString("page"),"","")
									);
							// Only the first entry of a section shows its alias
							sectionAlias = "";
						}						
					}
				
					if(pageArr.getJSONObject(j).has("ad")){
						JSONArray adArr = pageArr.getJSONObject(j).getJSONArray("ad");
						for (int k = 0; k < adArr.length(); k++) {
							String dataURL = "";
							String dataTel = "";
							// A url wins over a tel; a tel is kept only on devices with telephony,
							// and an ad with neither gets empty url and tel.
							if (adArr.getJSONObject(k).has("url") && !adArr.getJSONObject(k).getString("url").equals("")) {
								dataURL = adArr.getJSONObject(k).getString("url");
							} else if (adArr.getJSONObject(k).has("tel") && !adArr.getJSONObject(k).getString("tel").equals("") && hasTelephony) {
								dataTel = adArr.getJSONObject(k).getString("tel");
							}
							tocList.add(toc = new OtherToc("",section, sectionAlias,"ad",
										adArr.getJSONObject(k).getString("title"),
										adArr.getJSONObject(k).getString("subhead"), "",
										pageArr.getJSONObject(j).getString("seq"), 
										pageArr.getJSONObject(j).getString("page"),dataURL,dataTel
										));
							// Same rule as for articles: the alias goes only to the section's
							// first entry, whether that is an article or an ad.
							sectionAlias = "";
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		toclist = m_layout.findViewById(R.id.tocListView);

		adapter = new MonthlyTocAdapter(this, tocList, selectedPage, issueNo, section);
		toclist.setAdapter(adapter);	

		// Tapping any entry, article or ad, returns its page number to the caller.
		toclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PDFGotoPage(tocList.get(position).getPageno());
			}
		});	
		
	}
	
	/**
	 * Takes a tocList position, shows the play control notification, then starts or moves speech
	 * to that entry.
	 */
	public void onVoice(int position) {
		hkejapplication.myTextToSpeech.setRestartSpeech(false);
		TTSNotificationPlayControl.getInstance(TocMonthlyActivity.this).createNotification();
		
		startSpeech(position);
    }

	public void offVoice(){

		hkejapplication.myTextToSpeech.ttsStopSpeech();

        // Tells the receivers, this activity's own included, to refresh the list after speech
        // stops.
        notifyChangeSpeech();
	}

	private void resumeSpeech(boolean isShowTip) {
		hkejapplication.myTextToSpeech.ttsResumeSpeech(isShowTip);
	}

	public void PDFGotoPage(String pageno){

		Intent resultIntent = new Intent();
		// A non-numeric page string makes parseInt throw; otherwise the caller gets RESULT_OK with
		// PAGENO as an int.
		resultIntent.putExtra("PAGENO", Integer.parseInt(pageno));
		TocMonthlyActivity.this.setResult(RESULT_OK, resultIntent);
        btnCloseClick = true;
		finish();
	}

    public void onUrl(String url) {
        popupAdvOUT(url);
    }
	
	public void phoneCall(String tel) {
		// ACTION_DIAL opens the dialer with the number filled in; it doesn't place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + tel));
		startActivity(callIntent);
	}
	
	public void popupAdvOUT(String dataURL) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataURL));
		startActivity(browserIntent);
	}
    
	// Selects the entry on the given page, or the one before the first entry on a later page
	private void setDefaultPosition(Integer pageno){
		// Assumes entries are in ascending page order. Example: entry pages 1, 1, 3, 5 and pageno
		// 4: no match until page 5, where 4 < 5 selects index 2, the last entry of page 3. A
		// pageno past every page selects nothing.
		for(int i=0; i<tocList.size();i++){
			if(tocList.get(i).getPageno().equals(String.valueOf(pageno))){
				toclist.setSelection(i);
				break;
			}else if( pageno < Integer.parseInt(tocList.get(i).getPageno())){
				toclist.setSelection(i-1);
				break;
			}
		}
	}
	
	private void continueDialog() throws Resources.NotFoundException {
		// Not cancelable, so the user must choose: the positive button resumes without the tip,
		// the negative one resumes with it.
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomTextToSpeechDialog))
		.setCancelable(false)
		.setMessage(getResources().getString(R.string.resumetexttospeech))
		.setPositiveButton(getResources().getString(R.string.PostiveYesButton2), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	resumeSpeech(false);
		    }
		})
		.setNegativeButton(getResources().getString(R.string.resumetexttospeechButton), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	resumeSpeech(true);
		    }
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).show();
	}
	
	/**
	 * onCreate also adds the tts action to this filter.
	 */
	private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
	private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			String title = bundle.getString("CUSTOM_ALERT_TITLE");
			String body = bundle.getString("CUSTOM_ALERT_MESSAGE");
			String buttonLabel = bundle.getString("CUSTOM_ALERT_BUTTON_LABEL");

			// Alerts with a null or empty body are dropped silently.
			if (body == null || body.length() <= 0)
				return;
			
			handleCustomAlert(title, body, buttonLabel);
		}
	};
	
	public static View getChildAtPosition(final AdapterView view, final int position) {
		// Converts an adapter position to a child index, e.g. first visible 10 and position 12
		// give child 2; positions off screen give null.
		final int index = position - view.getFirstVisiblePosition();
		if((index>=0) && (index<view.getChildCount())){
			return view.getChildAt(index);
		}else{
			return null;
		}
	}
	
	public static void smoothScrollToPositionFromTop(final AbsListView view, final int position) {

		View child = getChildAtPosition(view, position);
		// There's no need to scroll if child is already at top or view is already scrolled to its end
		if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
		    return;
		}
		
		// One-time scroll listener: once scrolling stops, it removes itself and selects the position
		view.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					// Removing the listener first makes it fire only once; the posted setSelection
					// then snaps the list exactly onto the position after the smooth scroll.
					view.setOnScrollListener(null);

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							view.setSelection(position);
						}
					});

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

		});

		// Posting defers the scroll past the current message, such as a pending relayout after
		// notifyDataSetChanged, and it lasts TTS_DELAY_TIME.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				view.smoothScrollToPositionFromTop(position, 0, TTS_DELAY_TIME);
			}
		});
		
	}
	
	/**
	 * Reads the same TOC file as initTOC. Example with seq 1 ad-only, 2 with articles, 3 ad-only
	 * and an empty disSinglePage: autopageList is [2] and the landscape list is [1, 2]. The
	 * look-ahead stays within one section's pages.
	 */
	private void getAutoPageToc() {
		String tocFileName = issueNo+"_"+section+"_toc.json";
		JSONObject object = new OpenJSON(getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + tocFileName).read();
		if(folio.equals("monthly")){
			try {
				JSONArray sectionArr = object.getJSONArray("sections");
				for (int i = 0; i < sectionArr.length(); i++) {
						JSONArray pageArr = sectionArr.getJSONObject(i).getJSONArray("pages");
						for (int j = 0; j < pageArr.length(); j++) {
							if(pageArr.getJSONObject(j).has("articles")){
								autopageList.add(Integer.parseInt(pageArr.getJSONObject(j).getString("seq")));
							}
					}
				}
				
				for (int i = 0; i < sectionArr.length(); i++) {
					JSONArray pageArr = sectionArr.getJSONObject(i).getJSONArray("pages");
					for (int j = 0; j < pageArr.length(); j++) {
						// The seq is parsed and turned back into a string, so "02" is looked up as
						// "2".
						if(disSinglePage.get(String.valueOf(Integer.parseInt(pageArr.getJSONObject(j).getString("seq"))))!=null){
							if(pageArr.getJSONObject(j).has("articles")){
								autopageList_LandScape.add(Integer.parseInt(pageArr.getJSONObject(j).getString("seq")));
							}
						}else{
							if((pageArr.getJSONObject(j).has("articles")) ||(j+1 < pageArr.length() && pageArr.getJSONObject(j+1).has("articles"))){
								autopageList_LandScape.add(Integer.parseInt(pageArr.getJSONObject(j).getString("seq")));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void changePDF(){
		// Example: an entry on page 5 sends PAGENO "4" with the pdfview-initialized broadcast.
		pageno = Integer.parseInt(tocList.get(currpageTocIndex).getPageno());
		Intent i = new Intent();
		i.setAction("pdfview-initialized");
		i.putExtra("PAGENO", String.valueOf(pageno-1));
		LocalBroadcastManager.getInstance(TocMonthlyActivity.this).sendBroadcast(i);
	}

    private  void startSpeech(int index) {
	    currpageTocIndex = index;
        // On first use this starts TocMonthlyTTSService with the issue, section, start index and
        // whole tocList, then binds to it; once bound, a later call just moves speech to the new
        // index.
        if(!hkejapplication.myTextToSpeech.isBindedTTS()){
            Intent intent = new Intent(this, TocMonthlyTTSService.class);
            intent.putExtra("issueno", issueNo);
            intent.putExtra("section", section);
            intent.putExtra("tocindex", index);
            intent.putExtra("toclist", tocList);
            startService(intent);

            hkejapplication.myTextToSpeech.bindTTS(TocMonthlyTTSService.class, new MyTextToSpeech.OnTTSServiceBindListener() {
                @Override
                public void onTTSServiceBind() {
                    // Runs when binding finishes, which may be after the refresh and scroll below.
                    adapter.notifyDataSetChanged();
                    notifyChangeSpeech();
                }
            });
        }else{
            hkejapplication.myTextToSpeech.ttsNextSpeech(index);
            notifyChangeSpeech();
        }

        adapter.notifyDataSetChanged();
        smoothScrollToPositionFromTop(toclist,index);
    }

    private void notifyChangeSpeech() {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.ixbevo.universalreader.tts.RECEIVER");
		// This activity's own ttsStateChangeReceiver listens for the same action, so this change also
		// makes it resync its list selection.
		notifyIntent.putExtra(TTS.ACTION_TYPE, TTS.ACTION_TTS_PLAY_CONTROL_CHANGE);
		LocalBroadcastManager.getInstance(TocMonthlyActivity.this).sendBroadcast(notifyIntent);
	}
    
    private IntentFilter ttsIntentFilter = new IntentFilter("com.ixbevo.universalreader.tts.RECEIVER");
	protected BroadcastReceiver ttsStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			// Scrolling to the speech also moves the PDF page through changePDF; resuming shows
			// the resume dialog; a play control change and the end of all speech only refresh the
			// list.
			int action = bundle.getInt(TTS.ACTION_TYPE);
			switch (action) {
				case TTS.ACTION_TYPE_RESUME_SPEECH:
                    // TOC_INDEX is a tocList position; the dialog asks whether to resume while the
                    // list scrolls to that entry.
                    currpageTocIndex = bundle.getInt("TOC_INDEX");
					continueDialog();
					adapter.notifyDataSetChanged();
                    smoothScrollToPositionFromTop(toclist,currpageTocIndex);
					break;

				case TTS.ACTION_TYPE_SCROLL_TO_SPEECH:
					currpageTocIndex = bundle.getInt("TOC_INDEX");
					smoothScrollToPositionFromTop(toclist,currpageTocIndex);
					// Runs after currpageTocIndex is updated, so the PDF moves to the page of the
					// entry now being spoken.
					changePDF();
					break;

				case TTS.ACTION_TYPE_FINISH_ALL_SPEECH:
					adapter.notifyDataSetChanged();
					break;
				case TTS.ACTION_TTS_PLAY_CONTROL_CHANGE:
					if (!hkejapplication.myTextToSpeech.isTTSStop()) {
						toclist.setSelection(hkejapplication.myTextToSpeech.getTTSTocIndex());
					} else {
						hkejapplication.myTextToSpeech.setTTSArticleID(null);
					}
					
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
    };


	private void changeTTSLanguage(String ttsLanguage) {
		// Drops any pending language switch, so quick taps apply only the last choice.
		handler.removeMessages(START_TTS_DELAY);

		TTSSetting.saveTextToSpeechLanguage(this, ttsLanguage);
		changeTTSLanguageButtonState(ttsLanguage);

		hkejapplication.myTextToSpeech.ttsStopSpeech();

		// The language is reapplied 500 ms after speech is stopped, through the handler.
		handler.sendEmptyMessageDelayed(START_TTS_DELAY, TTS_DELAY_TIME);
    }

	private void changeTTSLanguageButtonState(String ttsLanguage) {
		int textViewRedColor = Color.parseColor("#FF0000");
		int textViewWhiteColor = Color.WHITE;
		// Red marks the selected language; any value other than "cantonese", null included, shows
		// mandarin as selected.
		if (TextUtils.equals("cantonese", ttsLanguage)) {
			cantonese.setBackgroundResource(R.drawable.red_border_rounded_corner);
			cantonese.setTextColor(textViewRedColor);
			mandarin.setBackgroundResource(R.drawable.white_border_rounded_corner);
			mandarin.setTextColor(textViewWhiteColor);
		}
		else {
			cantonese.setBackgroundResource(R.drawable.white_border_rounded_corner);
			cantonese.setTextColor(textViewWhiteColor);
			mandarin.setBackgroundResource(R.drawable.red_border_rounded_corner);
			mandarin.setTextColor(textViewRedColor);
		}
	}

	@Override
	public void onClick(View v) {
		// Handles only the two language buttons; the close button has its own listener.
		switch (v.getId()) {
		case R.id.mandarin:
			changeTTSLanguage("mandarin");
			break;
		case R.id.cantonese:
			changeTTSLanguage("cantonese");
			break;
		}
	}
}
