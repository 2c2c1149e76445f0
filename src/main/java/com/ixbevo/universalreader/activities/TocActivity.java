/*
 * Shows the table of contents for the newspaper page being viewed and lets the user have its
 * articles read aloud. Entries are read from a per-issue JSON file in the app's files directory.
 * In landscape, a two-page spread lists the entries of both pages. Starting speech either launches
 * and binds TocTTSService or redirects the already bound one, all through the application's shared
 * myTextToSpeech object. Local broadcasts from that service refresh the list, scroll it, move to
 * the next page or ask whether to resume. Speech rate and language settings persist through
 * TTSSetting, and a custom-alert service runs only while the screen is in the foreground.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.Toc;
import com.ixbevo.universalreader.adapter.TocAdapter_New;
import com.ixbevo.universalreader.util.MyTextToSpeech;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.TTS;
import com.ixbevo.universalreader.util.TTSSetting;
import com.ixbevo.universalreader.util.TocTTSService;
import com.ixbevo.universalreader.widget.TTSNotificationPlayControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocActivity extends Activity implements View.OnClickListener{
	private RelativeLayout m_layout;
	/**
	 * Rows shown in the list: only the current page in portrait, or both pages of the current
	 * spread in landscape, for daily issues. It is replaced on every initTOC call.
	 */
	private ArrayList<Toc> tocList;
	private TocAdapter_New adapter;
	private ListView toclist;
	private String issueNo;
	private String section;
	private String folio;
	private Integer pageno;
	private Integer pagecount;
	/**
	 * Position within autopageList (portrait) or autopageList_LandScape (landscape), not a page
	 * number. It is sent to the speech service and updated back from it by ACTION_TYPE_NEXT_PAGE_SPEECH.
	 */
	private Integer autopageIndex = 0;
	/**
	 * One list of entries per page, in the JSON's page order, rebuilt by each daily initTOC.
	 * startSpeech looks a page up at page - 1, so the pages are expected in seq order starting at
	 * 1.
	 */
	private ArrayList<List<Toc>> allTocList;
	/**
	 * Seq of each page that has articles, in page order. Filled once by getAutoPageToc and only
	 * for daily issues.
	 */
	private List<Integer> autopageList = new ArrayList<Integer>();
	/**
	 * Landscape counterpart of autopageList: one seq per single page or per spread, listed under
	 * the spread's first page.
	 */
	private List<Integer> autopageList_LandScape = new ArrayList<Integer>();
	private TextView mandarin, cantonese;
	private ImageView btn_Close;
	private SeekBar seekbar;
	private HKEJApplication hkejapplication = HKEJApplication.getInstance();
	/**
	 * Keys are page numbers as strings. A key marks that page as shown alone in landscape, and its
	 * values are not read. The intent extra replaces this map, and the landscape code needs it
	 * non-null.
	 */
	public HashMap<String, String> disSinglePage = new HashMap<String, String>();
	private static final int START_TTS_DELAY = 1;
	private static final int TTS_DELAY_TIME = 500; //Half second
	/**
	 * Pairs registration with onPause, so the receiver is registered and the service started once
	 * per resume.
	 */
	private boolean didStartAlertCheckService = false;
	/**
	 * Built on the thread that creates the activity, so the delayed language switch runs on that
	 * thread.
	 */
	private Handler handler = new Handler() {
	   @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if (msg.what == START_TTS_DELAY) {
	        	// Applies the language saved by changeTTSLanguage after the TTS_DELAY_TIME delay.
	        	hkejapplication.myTextToSpeech.setTTSLanguage();
	        }
	    }
	};
	
	private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
	private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, final Intent intent) {
			Bundle extras = intent.getExtras();
			String title = extras.getString("CUSTOM_ALERT_TITLE");
			String message = extras.getString("CUSTOM_ALERT_MESSAGE");
			String buttonLabel = extras.getString("CUSTOM_ALERT_BUTTON_LABEL");
			// Broadcasts that carry no message, including the TTS broadcasts this filter also
			// accepts, are ignored.
			if (message != null && message.length() > 0) {
				handleCustomAlert(title, message, buttonLabel);
			}
		}		
	};
	
	private IntentFilter ttsIntentFilter = new IntentFilter("com.ixbevo.universalreader.tts.RECEIVER");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = LayoutInflater.from(this);

		m_layout = (RelativeLayout)inflater.inflate(R.layout.activity_toc, null);
		this.setContentView(m_layout);
		
		// Keeps the screen on while this activity is visible, so it doesn't sleep during speech.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Adds the TTS action to the custom-alert filter as well, so customAlertReceiver also gets
		// TTS broadcasts and drops them because they have no alert message.
		customAlertFilter.addAction("com.ixbevo.universalreader.tts.RECEIVER");
		hkejapplication.myTextToSpeech.setRestartSpeech(false);
		//listen for TTS state changes by local broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(ttsStateChangeReceiver, ttsIntentFilter);
				
		// A screen recreated from a saved state is set up from its intent, as a fresh launch is.
		allTocList = new ArrayList<List<Toc>>();
		Intent intent = getIntent();
		
		issueNo = intent.getStringExtra("ISSUENO");
		section = intent.getStringExtra("SECTION");
		folio = intent.getStringExtra("FOLIO");//daily
		// PAGENO and PAGECOUNT must be numeric strings; null or other text makes parseInt throw
		// and onCreate fail.
		pageno = Integer.parseInt(intent.getStringExtra("PAGENO"));
		pagecount = Integer.parseInt(intent.getStringExtra("PAGECOUNT"));
		disSinglePage = (HashMap<String, String>) intent.getSerializableExtra("DISSINGLEPAGE");
		
		//get image close button
		btn_Close = m_layout.findViewById(R.id.btn_tocClose);
		btn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
		
		//seekbar
		seekbar = m_layout.findViewById(R.id.seekBar1);
		int speechRate = Integer.parseInt(getTextToSpeechRate());
		speechRate -= 10;
		// Turns the stored rate R back into progress R: speechRate becomes R - 10, then 20 + (R -
		// 10) - 10 = R. For example, a stored 15 gives progress 15.
		seekbar.setProgress(20 + speechRate - 10);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress = 0;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keeps the last reported value for onStopTrackingTouch; it starts at 0 for each
				// new listener.
				this.progress = progress;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//stop current speech
				hkejapplication.myTextToSpeech.ttsStopSpeech();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				saveTextToSpeechRate(progress);
				// Persists the raw progress but passes progress minus 10 to the engine, so
				// progress 10 gives rate 0 and progress 25 gives rate 15.
				hkejapplication.myTextToSpeech.setTTSSpeedRate(progress - 10);
				// Resumes only when an article is set, since dragging the bar stopped any speech.
				if (!TextUtils.isEmpty(hkejapplication.myTextToSpeech.getTTSArticleID())) {
					hkejapplication.myTextToSpeech.ttsResumeSpeech(false);
				}
			}
		});
		
		seekbar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the seek bar handle the touch itself.
				return false;
			}
		});
		
		//prepare autoPage toclist
		getAutoPageToc();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){ //portrait
			initTOC(pageno, "P");
		}else{
			initTOC(pageno, "L");
		}
	
		// Runs after getAutoPageToc has filled the position lists; a page missing from them gives
		// position 0.
		autopageIndex = getAutoPageIndex(pageno);
		
		//tts language
		mandarin = findViewById(R.id.mandarin);
		cantonese = findViewById(R.id.cantonese);
		mandarin.setOnClickListener(this);
		cantonese.setOnClickListener(this);
		changeTTSLanguageButtonState(TTSSetting.getTextToSpeechLanguage(this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebuilds the list for the new orientation at the same pageno, with a new adapter.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){ //landscape
			initTOC(pageno, "L");
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ //portrait
			initTOC(pageno, "P");
		}
			
		adapter.notifyDataSetChanged();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the alert service, unregistering the receiver and clearing the flag undo
		// exactly what onResume did.
		stopService(new Intent(TocActivity.this, CustomAlertCheckService.class));
		didStartAlertCheckService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
	}
	
	public void onShare(String articleID, String title){
		Intent share = new Intent();
		// Shares the title, a newline, then the article link made from Config.articleURL and the
		// id, through a chooser.
		String shareText = title + "\n" + Config.articleURL + articleID;
		share.setAction(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharesubject));	
		startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
	}
	
	public void onUrl(String url){
		popupAdvOUT(url);
	}
	
	public void onVoice(int pos){
		hkejapplication.myTextToSpeech.setRestartSpeech(false);
		// Restart is turned off and the notification shown before speech starts.
		TTSNotificationPlayControl.getInstance(this).createNotification();
		startSpeech(pos);
	}
	
	private void startSpeech(int pos) {
		// In landscape the list holds both pages of a spread, so the service gets the row's own
		// page and its place in that page's list.
		int page = Integer.parseInt(tocList.get(pos).getPageNo());
		// indexOf finds the row in its page's list. In daily mode tocList holds the same objects
		// as allTocList, so the match is exact. Example: a row on page 5 that is the third entry
		// of that page gives page 5 and index 2, taken from allTocList.get(4).
		int index = allTocList.get(page - 1).indexOf(tocList.get(pos));
		// When the service isn't bound yet, it is started with the whole issue's lists and its
		// start position, then bound. The list and other listeners are refreshed only once binding
		// completes.
		if (!hkejapplication.myTextToSpeech.isBindedTTS()) {
			Intent intent = new Intent(TocActivity.this, TocTTSService.class);
			intent.putExtra("issueno", issueNo);
			intent.putExtra("section", section);
			intent.putExtra("tocindex", index);
			intent.putExtra("alltoclist", allTocList);
			intent.putExtra("pageno", page);
			intent.putExtra("autopageIndex", getAutoPageIndex(page));
			intent.putExtra("autopageList", (ArrayList<Integer>)autopageList);
			intent.putExtra("autopageListLandScape", (ArrayList<Integer>) autopageList_LandScape);
			
			startService(intent);
			hkejapplication.myTextToSpeech.bindTTS(TocTTSService.class, new MyTextToSpeech.OnTTSServiceBindListener() {
				
				@Override
				public void onTTSServiceBind() {
					adapter.notifyDataSetChanged();
					notifyChangeSpeech();
				}
			});
		} else {
			// When the service is already bound, it is moved to the row's page and position, then
			// jumps to that entry.
			hkejapplication.myTextToSpeech.setTTSCurrpageNo(page, getAutoPageIndex(page));
			hkejapplication.myTextToSpeech.ttsNextSpeech(index);
			adapter.notifyDataSetChanged();
			notifyChangeSpeech();
		}
	}
	
	private void notifyChangeSpeech() {
		Intent intent = new Intent();
	    intent.setAction("com.ixbevo.universalreader.tts.RECEIVER");
	    // ACTION_TTS_PLAY_CONTROL_CHANGE tells listeners, including this activity's receiver, that the speech item
	    // changed.
	    intent.putExtra(TTS.ACTION_TYPE, TTS.ACTION_TTS_PLAY_CONTROL_CHANGE);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void resumeSpeech(boolean isNew) {
		hkejapplication.myTextToSpeech.ttsResumeSpeech(isNew);
	}
	
	public void phoneCall(String phoneNumber){
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		Intent call = new Intent(Intent.ACTION_DIAL);
		call.setData(Uri.parse("tel:" + phoneNumber));				
		startActivity(call);
	}
	
	
	public void popupAdvOUT(String url){
		// startActivity throws ActivityNotFoundException when no installed app handles the URL.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	
	public void offVoice(){
		  hkejapplication.myTextToSpeech.ttsStopSpeech();
		  // The broadcast reaches this activity's receiver, which clears the article id once
		  // speech is stopped and redraws the list.
		  notifyChangeSpeech();
	}

	
	private void initTOC(Integer pageNo, String orientation) {
		Boolean checkPhone = false;
		Integer prePageNo = pageNo;
		Integer nextPageNo = pageNo;
		Integer singlePageCount = 0;
		// Phone numbers of ads are kept only on devices with telephony.
		if(getPackageManager().hasSystemFeature("android.hardware.telephony")){
			checkPhone = true;
		}
		//check single page
		if(!orientation.equals("P"))
		{	
			// Landscape pairs pages by parity, and each single page before pageNo shifts that
			// parity. With no earlier single pages, page 3 pairs with 4 and page 4 with 3. With
			// one earlier single page, page 4 pairs with 5 and page 5 with 4. In portrait, or for
			// a single page, pre and next both stay at pageNo.
			for (String key: disSinglePage.keySet()) {
				//count single pages before the current page
				if(pageNo > Integer.parseInt(key)){
					singlePageCount++;
				}
			}
			
			//current page is shown as part of a two-page spread
			if(disSinglePage.get(Integer.toString(pageNo))==null){
				if(singlePageCount%2==1){
					if(pageNo%2==0){
						nextPageNo = pageNo+1;
					}else{
						prePageNo = pageNo-1;
					}
				}else{
					if(pageNo%2!=0){
						nextPageNo = pageNo+1;
					}else{
						prePageNo = pageNo-1;
					}
				}
			}	
		}

		
		String jsonFile = issueNo + "_" + section + "_toc.json";
		jsonFile = getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + jsonFile;
		OpenJSON oj = new OpenJSON(jsonFile);
		JSONObject jsonObject = oj.read();
		
		tocList  = new ArrayList<Toc>();
		allTocList.clear();
		// Daily: each page's ads come first, then its articles. An ad takes its url when present,
		// otherwise its phone number.
		if(folio.equals("daily")){//daily
			try {
				JSONArray sections = jsonObject.getJSONArray("sections");
				for (int i = 0; i < sections.length(); i++) {
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");
					for (int j = 0; j < pages.length(); j++) {
						List<Toc> mtocList = new ArrayList<Toc>();
						
						// ad
						if(pages.getJSONObject(j).has("ad")){
							JSONArray ad = pages.getJSONObject(j).getJSONArray("ad");
							for (int k = 0; k < ad.length(); k++) {
								String url = "";
								String phone ="";
								if(ad.getJSONObject(k).has("url")&&!ad.getJSONObject(k).getString("url").equals("")){
									url= ad.getJSONObject(k).getString("url");
								}else if(ad.getJSONObject(k).has("tel")&&!ad.getJSONObject(k).getString("tel").equals("")&&checkPhone){
									phone = ad.getJSONObject(k).getString("tel");
								}
								
								mtocList.add(new Toc(ad.getJSONObject(k).getString("title"), "", "", url, "adIn", pages.getJSONObject(j).getString("seq"),"", "", phone));
							}
						}
				
						// article
						if (pages.getJSONObject(j).has("articles")) {
							JSONArray articles = pages.getJSONObject(j).getJSONArray("articles");
							for (int k = 0; k < articles.length(); k++) {
								mtocList.add(new Toc(articles.getJSONObject(k).getString("title"), articles.getJSONObject(k).getString("subhead"), articles.getJSONObject(k).getString("CMS_articleId"), null,
										"article", pages.getJSONObject(j).getString("seq"), articles.getJSONObject(k).getString("author"), articles.getJSONObject(k).getString("column"),""));
							}
						}
						
						//get TOC when current page = current pages view
						if(pages.getJSONObject(j).getString("seq").equals(String.valueOf(prePageNo))|| pages.getJSONObject(j).getString("seq").equals(String.valueOf(nextPageNo))){
							this.tocList.addAll(mtocList);						
						}
						
						allTocList.add(mtocList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			}else{
			try {
				JSONArray sections = jsonObject.getJSONArray("sections");

				for (int i = 0; i < sections.length(); i++) {
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");

					for (int j = 0; j < pages.length(); j++) {
						//article
						if (pages.getJSONObject(j).has("articles")) {
						JSONArray articles = pages.getJSONObject(j).getJSONArray("articles");
						for (int k = 0; k < articles.length(); k++) {
							
							tocList.add(new Toc(articles.getJSONObject(k).getString("title"), articles.getJSONObject(k).getString("subhead"), articles.getJSONObject(k).getString("CMS_articleId"), null, "article",
									pages.getJSONObject(j).getString("seq"), articles.getJSONObject(k).getString("author"), articles.getJSONObject(k).getString("column"),""));
						}
						}
						
						//ad
						if(pages.getJSONObject(j).has("ad")){
							JSONArray ad = pages.getJSONObject(j).getJSONArray("ad");
							for (int k = 0; k < ad.length(); k++) {
									tocList.add(new Toc(ad.getJSONObject(k).getString("title"),null, null, ad.getJSONObject(k).getString("url"), "adIn", pages.getJSONObject(j).getString("seq"), ad.getJSONObject(k).getString("author"), ad.getJSONObject(k).getString("column"),ad.getJSONObject(k).getString("tel") ));
							}
						}
										
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		toclist = m_layout.findViewById(R.id.tocListView);
		// A new adapter is made for every rebuild and is given pageNo for this call.
		adapter = new TocAdapter_New(this, tocList, pageNo, issueNo,section);
		toclist.setAdapter(adapter);
	}
	
	private Integer getAutoPageIndex(Integer pageNo){
		Integer index = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){ //portrait
			// Portrait returns the position of pageNo in autopageList, or 0 when it isn't there.
			for (int i = 0; i < autopageList.size(); i++) {
				if(autopageList.get(i).equals(pageNo)){
					index = i;
					break;
				}
			}
		}else{ //landscape
			for (int i = 0; i < autopageList_LandScape.size(); i++) {
				// The spread that starts at pageNo itself comes before a single page just before it.
				if(autopageList_LandScape.get(i).equals(pageNo)||(autopageList_LandScape.get(i).equals(pageNo-1)&&!autopageList_LandScape.contains(pageNo))){
					index = i;
					break;
				}
			}	
		}
		return index;
	}
	
	private void getAutoPageToc(){
		//read JSON
		String jsonPath = issueNo+"_"+section+"_toc.json";
		String jsonFile = getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + jsonPath;
		OpenJSON oj = new OpenJSON(jsonFile);
		JSONObject jsonObject = oj.read();
		// Only daily issues fill the lists. Because entries are appended and never cleared, this
		// is meant to run once, from onCreate.
		if(folio.equals("daily")){//daily
			try {
				JSONArray sections = jsonObject.getJSONArray("sections");
				for (int i = 0; i < sections.length(); i++) {
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");
					for (int j = 0; j < pages.length(); j++) {
						if(pages.getJSONObject(j).has("articles")){
							//get pageno for auto display by default
							autopageList.add(Integer.parseInt(pages.getJSONObject(j).getString("seq")));
						}
					}
				}
				for(int i = 0; i < sections.length(); i++) {
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");
					for (int j = 0; j < pages.length(); j++) {
						// Example, with no single pages: seqs 1 to 4 where only pages 2 and 3 have
						// articles give the pairs (1,2) and (3,4), so the list is [1, 3]. Pairing
						// restarts with each section because j does.
						int seq = Integer.parseInt(pages.getJSONObject(j).getString("seq"));
						// Pages in disSinglePage count alone. Every other page is taken together
						// with the next one as a spread, listed under the first page's seq when
						// either page has articles. The last page of a section may stand alone.
						if(disSinglePage.get(String.valueOf(seq))!=null){
							if(pages.getJSONObject(j).has("articles")){
								//get pageno for auto display by default
								autopageList_LandScape.add(Integer.parseInt(pages.getJSONObject(j).getString("seq")));
							}
						}else{
							//TOC both 2 page
							if(pages.getJSONObject(j).has("articles")||(j+1 < pages.length() && pages.getJSONObject(j+1).has("articles"))){
								//get pageno for auto display by default
								autopageList_LandScape.add(Integer.parseInt(pages.getJSONObject(j).getString("seq")));
							}
							// Skips the second page of the pair; the loop's own increment then
							// moves to the page after it.
							j=j+1;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected BroadcastReceiver ttsStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle bundle = intent.getExtras();
        	int actionType = bundle.getInt(TTS.ACTION_TYPE);
        	switch (actionType) {
				case TTS.ACTION_TTS_PLAY_CONTROL_CHANGE:
					// A stopped engine has its article id cleared before the redraw.
					if (hkejapplication.myTextToSpeech.isTTSStop()) {
						hkejapplication.myTextToSpeech.setTTSArticleID(null);
					}
					adapter.notifyDataSetChanged();
					break;
					
				case TTS.ACTION_TYPE_NEXT_PAGE_SPEECH:
					// refresh image
					autopageIndex = bundle.getInt("AUTO_PAGE_INDEX");
					changePDF();
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){ //portrait
						initTOC(pageno, "P");
					}else{
						initTOC(pageno, "L");
					}
					adapter.notifyDataSetChanged();
					break;
				case TTS.ACTION_TYPE_SCROLL_TO_SPEECH:
					//Move List
					int groupPosition = bundle.getInt("TOC_INDEX");
					// Scrolls so the row being spoken is at the top, taking TTS_DELAY_TIME
					// milliseconds.
					toclist.smoothScrollToPositionFromTop(groupPosition, 0, TTS_DELAY_TIME);
					adapter.notifyDataSetChanged();
					break;
				case TTS.ACTION_TYPE_RESUME_SPEECH:
					// The service asks whether to continue; the answer comes back through
					// resumeSpeech.
					continueDialog();
					adapter.notifyDataSetChanged();
					break;
				case TTS.ACTION_TYPE_FINISH_ALL_SPEECH:
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
			}
        }
        
    };
    
    private void changePDF(){
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    			pageno = autopageList.get(autopageIndex);
    		}else{
    			pageno = autopageList_LandScape.get(autopageIndex);
    		}
    		
    		Intent gotoimg = new Intent();
			gotoimg.setAction("pdfview-initialized"); 
			// The page viewer receives a zero-based index: page 7 is sent as "6".
			gotoimg.putExtra("PAGENO", String.valueOf(pageno-1));
			LocalBroadcastManager.getInstance(this).sendBroadcast(gotoimg);
    }
    
    private void continueDialog() {
    	Context contextThemeWrapper = new ContextThemeWrapper(TocActivity.this, R.style.CustomTextToSpeechDialog);
		// Not cancelable, so the user must pick an option. Yes resumes with false and the other
		// button resumes with true.
		new AlertDialog.Builder(contextThemeWrapper)
									.setCancelable(false)
									.setMessage(getResources().getString(R.string.resumetexttospeech))
									.setPositiveButton(getResources().getString(R.string.PostiveYesButton2), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											resumeSpeech(false);
										}
									})
									.setNegativeButton(getResources().getString(R.string.resumetexttospeechButton), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											resumeSpeech(true);
										}
									}).setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											
										}
									}).show();
    }
  
    public void saveTextToSpeechRate(Integer progress) {
    	TTSSetting.saveTextToSpeechRate(this, progress);
	}

	public String getTextToSpeechRate() {
    	return TTSSetting.getTextToSpeechRate(this);
    }

	@Override
	public void onResume(){
		super.onResume();
		// Clears a leftover article id if speech stopped while the screen was away, then redraws.
		if (hkejapplication.myTextToSpeech.isTTSStop()) {
			hkejapplication.myTextToSpeech.setTTSArticleID(null);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The flag keeps a second resume from registering the receiver or starting the service
		// twice; onPause clears it.
		synchronized (this) {
			if (!didStartAlertCheckService) {
				didStartAlertCheckService = true;
				LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, customAlertFilter);
				startService(new Intent(this, CustomAlertCheckService.class));
			}
		}
	}
	
    public void handleCustomAlert(String title, String message, String buttonLabel) {
    	HKEJApplication.displayCustomAlert(this, title, message, buttonLabel);
    }

	private void changeTTSLanguageButtonState(String type) {
		int redColor = Color.parseColor("#FF0000");
		int whiteColor = Color.WHITE;
		// Only "cantonese" highlights the Cantonese button. Any other value, including null,
		// highlights Mandarin.
		if (TextUtils.equals("cantonese", type)) {
			cantonese.setBackgroundResource(R.drawable.red_border_rounded_corner);
			cantonese.setTextColor(redColor);
			
			mandarin.setBackgroundResource(R.drawable.white_border_rounded_corner);
			mandarin.setTextColor(whiteColor);
			
		} else {
			cantonese.setBackgroundResource(R.drawable.white_border_rounded_corner);
			cantonese.setTextColor(whiteColor);
			
			mandarin.setBackgroundResource(R.drawable.red_border_rounded_corner);
			mandarin.setTextColor(redColor);
		}
	}
	
	private void changeTTSLanguage(String type) {
		// Cancelling any pending switch first means repeated taps within half a second apply the
		// language only once, after the last tap. Speech stops before the delayed message is sent.
		handler.removeMessages(START_TTS_DELAY);
		TTSSetting.saveTextToSpeechLanguage(this, type);
		changeTTSLanguageButtonState(type);
		hkejapplication.myTextToSpeech.ttsStopSpeech();
		handler.sendEmptyMessageDelayed(START_TTS_DELAY, TTS_DELAY_TIME);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cantonese:
				changeTTSLanguage("cantonese");
				break;
				
			case R.id.mandarin:
				changeTTSLanguage("mandarin");
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns restart back on, undoing the false set in onCreate and onVoice, before releasing
		// the receiver and the adapter.
		hkejapplication.myTextToSpeech.setRestartSpeech(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsStateChangeReceiver);
		adapter.onDestroy();
	}
}
