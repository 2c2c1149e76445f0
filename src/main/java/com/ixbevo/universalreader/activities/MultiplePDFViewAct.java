/*
 * Shows one issue of a section as a single paged PDF built from many files, with section tabs,
 * floating ad buttons and a text-to-speech play control. onCreate reads the issue's TOC JSON from
 * app storage and derives the PDF path list, the single-page marks, the section menu and the
 * per-page ads. It then opens a SuperDoc, and OpenTask finishes set-up and offers to return to the
 * last saved page. After that the PDF view drives the activity through PDFLayoutListener
 * callbacks: page changes move the section highlight and save the page, position updates place the
 * ad buttons, and double taps toggle zoom. Zoom limits are recomputed on every layout change and
 * pushed into Global for the current orientation.
 */
package com.ixbevo.universalreader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevo.universalreader.Adv;
import com.ixbevo.universalreader.CustomAlertCheckService;
import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.Toc;
import com.ixbevo.universalreader.fragment.TocDialogFragment;
import com.ixbevo.universalreader.util.ActivityManager;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.Screen;
import com.ixbevo.universalreader.widget.TTSNotificationPlayControl;
import com.ixbevo.universalreader.widget.TTSSimplePlayControl;
import com.radaee.myview.PDFLayout;
import com.radaee.myview.VPage;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.SuperDoc;
import com.radaee.reader.PDFLayoutView_SuperDoc;
import com.radaee.reader.PDFViewController_SuperDoc;
import com.radaee.util.PDFAssetStream;
import com.radaee.util.PDFHttpStream;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiplePDFViewAct extends Activity implements PDFLayoutView_SuperDoc.PDFLayoutListener {

	/**
	 * Finishes opening off the UI thread, then builds the view and controller on it. A progress
	 * dialog appears only if loading takes longer than one second. The task holds the activity
	 * directly and checks obj.sm_doc at each stage, so a reader closed in the meantime gets no
	 * dialog, controller or page restore.
	 */
	static class OpenTask extends AsyncTask<Void, Integer, Integer> {
		private MultiplePDFViewAct obj;
		private boolean need_save;
		/**
		 * Stays null unless the delayed runnable ran before onPostExecute, which is how
		 * onPostExecute decides between dismissing and cancelling.
		 */
		private ProgressDialog dlg;
		private Handler handler;
		private Runnable runable;

		OpenTask(MultiplePDFViewAct obj, boolean need_save) {
			this.obj = obj;
			this.need_save = need_save;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on the worker thread. The result is discarded; null is returned, so
			// onPostExecute receives null. A reader closed meanwhile has closed and dropped the
			// document.
			SuperDoc doc = obj.sm_doc;
			if (doc != null)
				doc.GetPagesMaxSize();
			return null;
		}

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the UI thread, so this handler posts to the main looper; the
			// delayed dialog and the later page restore both run there.
			handler  = new Handler();
			runable = new Runnable() {
				public void run() {
					// The document is checked again because a second may pass, and the activity
					// may have closed and dropped it by then.
					if (obj.sm_doc != null)
						dlg = ProgressDialog.show(obj, "Please wait", "Loading PDF file...", true);
				}
			};
			// With the one-second delay, a fast load never flashes the dialog.
			handler.postDelayed(runable,1000);

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is set up for a reader that was closed while the document loaded.
			if (obj.sm_doc == null) {
				handler.removeCallbacks(runable);
				return;
			}

			// The view must hold the document before the controller is built around it; the
			// activity becomes the view's listener here.
			obj.m_view.PDFOpen(obj.sm_doc, obj);
			// The controller's callbacks lead back into the activity: close finishes it, the menu
			// button opens the TOC screen for the page, capture saves a screenshot, and the folio
			// is read from the intent value.
			obj.m_controller = new PDFViewController_SuperDoc(obj.m_layout, obj.m_view, new PDFViewController_SuperDoc.PDFViewControllerListener() {
				@Override
				public void OnPdfClose() {
					obj.pdfClose();
				}

				@Override
				public void OnPdfOMenu(int pageNo) {
					obj.pdfOMenu(pageNo);
				}

				@Override
				public void OnCapture(int pageNo, Page page) {
					// capture screen
					obj.captureScreen(pageNo, page);
				}

				@Override
				public void OnCtrlSelect(boolean bSel) {
				}

				@Override
				public String onGetFolio() {
					return obj.getFolio();
				}
			});
			// ProcessOpenResult passes false, so after a fresh open onSaveInstanceState does not
			// bundle the document; only onRestoreInstanceState sets it to true.
			obj.need_save_doc = need_save;

			// At this point either the dialog was shown and is dismissed, or the runnable is still
			// pending and is removed, so it can never appear after loading.
			if(dlg!=null)dlg.dismiss();
			else handler.removeCallbacks(runable);

			// pdfLoaded is set before the saved page is read and the jump is made.
			// OnPDFPageChanged saves pages only once pdfLoaded is true, so page changes caused by
			// opening the view cannot overwrite the stored position first.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					obj.pdfLoaded = true;
					Map<String,String> lastPage = obj.getLastPage();
					// The key joins section and issue number, so section "daily" with issue "123"
					// reads "daily123". A missing key gives 0, and openLastPage then goes to the
					// first page without asking.
					int pn = (lastPage.containsKey(obj.section + obj.issueNo))?Integer.parseInt(lastPage.get(obj.section + obj.issueNo)):0;
					obj.openLastPage(pn);


				}
			}, 100);
			// This must follow the controller's creation above, because the play control is placed
			// by reflection on the controller's buttons.
			obj.addTTSPlayControl();
        }
	}

	/**
	 * Request code for the TOC screens started in pdfOMenu; onActivityResult acts on any result
	 * that carries data, whatever its code.
	 */
	private static final int TOC_RTN = 1;
	protected static final float MAX_ZOOMLEVEL = 5.9f;
	private static final float DEFAULT_ZOOMSCALE = 7.0f;
	protected static final float ZOOMLEVEL_STEP = 1.8f;

	private PDFAssetStream m_asset_stream = null;
	private PDFLayoutView_SuperDoc m_view = null;
	private PDFViewController_SuperDoc m_controller = null;
	private PDFHttpStream m_http_stream = null;
	private RelativeLayout m_layout = null;
	/**
	 * Shared by OpenTask, the view and the lifecycle methods. It is set to null after onFail,
	 * onDestroy and onSaveInstanceState, and onResume takes it back from the view when it is null.
	 */
	private SuperDoc sm_doc = null;
	/**
	 * Keys are 1-based page numbers as strings, each with the value "Y". A key marks a page shown
	 * alone rather than in a two-page spread. These keys drive getDisSinglePage, getActualPage and
	 * the landscape ad layout, and they are passed to the TOC screens.
	 */
	public HashMap<String,String> disSinglePage=new HashMap<String,String>();
	/**
	 * Keys are 1-based page numbers as strings, tested by getSectionLastPage.
	 */
	public HashMap<String,String> sectionLastPage=new HashMap<String,String>();
	private String issueNo,section,folio;
	/**
	 * Linked so that initSection lists sections in the TOC file's order; each section alias maps
	 * to the seq of its first page.
	 */
	private LinkedHashMap<String,String> sectionMenu=new LinkedHashMap<String,String>();
	private LinearLayout scrollView;
	/**
	 * Array form of list, in the same order; the order of the files becomes the page order of the
	 * SuperDoc.
	 */
	private String[] mPDFPath;
	private JSONObject tocJSON;
	private ArrayList<Toc> tocList;
	private TocDialogFragment dialogFragment;
	/**
	 * Ads keyed by page seq string. The map is filled only for the daily section, so in other
	 * sections every lookup returns null and no ad button shows.
	 */
	private HashMap<String , ArrayList<Adv>> ad;
	private LinearLayout flowad_r;
	private LinearLayout flowad_l;
	/**
	 * Starts at a value no real position takes, so the first OnPDFPageDisplayed call counts as
	 * entering a new page.
	 */
	private float lastX = 9999999;
	private ImageView icon_flowadleft;
	private ImageView icon_flowadright;
	/**
	 * min_scale, curr_scale, x and y hold the latest values from OnPDFPageDisplayed. They stay
	 * null until that first call, and captureScreen renders from them.
	 */
	private Float min_scale;
	private Float curr_scale;
	private Float x;
	private Float y;
	private Toc toc;
	/**
	 * Handle on the controller's private currPageNo, set in addTTSPlayControl and read when the
	 * play button is tapped.
	 */
	private Field pageNoField = null;
	private ArrayList list=new ArrayList();
	/**
	 * Fit scales and zoom limits for both orientations, filled by initMaxZoomLevel; scale_p is
	 * also written by getPDFScalePortrait.
	 */
	private Float scale_p,scale_l,maxZoomLevel_P,maxZoomLevel_L,minZoomLevel_P,minZoomLevel_L;
	/**
	 * Keeps onResume from starting the alert service and registering its receiver twice; onPause
	 * resets it so the next resume starts them again.
	 */
	private Boolean didStartAlertCheckService = false;
	private static final String PREFS_NAME 	 = "preferences";
	/**
	 * Holds one JSON object that maps section plus issue keys to saved page indexes stored as
	 * strings.
	 */
	private static final String PREF_PAGENO   = "pageno"; 
	/**
	 * Double-tap zoom factor, stored as a string and parsed by getDefaultZoomLevel; it defaults to
	 * "5" when unset.
	 */
	private static final String PREF_ZOOMSCALE = "doubletabzoomscale";
	/**
	 * m_modified is set by OnPDFPageModified and makes Back ask to save. pdfLoaded turns on page
	 * saving once the initial page restore starts.
	 */
	private Boolean dis_msg=false,m_modified = false,m_rtol=false,openToc=false,need_save_doc = false,pageEnd=false,pdfLoaded=false;
	private Float speechRate=(float) 1.0;
    private HKEJApplication hkejapplication = HKEJApplication.getInstance();
	private Integer currpageTocIndex=0;
	int counter = 0;

	private MyPDFFontDel m_font_del = new MyPDFFontDel();

	private float getDefaultZoomLevel()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A stored value that is not numeric makes parseFloat throw NumberFormatException.
        return Float.parseFloat(settings.getString(PREF_ZOOMSCALE,"5"));
	}


	/**
	 * Expects sm_doc to be non-null. It closes the document, clears the field so later lifecycle
	 * steps skip it, shows the reason and finishes the activity.
	 */
	private void onFail(String sFail)
	{
		sm_doc.Close();
		sm_doc = null;
		Toast.makeText(this, sFail, Toast.LENGTH_SHORT).show();
		finish();
	}


	/**
	 * Code 0 starts OpenTask; each negative code listed gets its own message and any other code
	 * gets a generic one, and all failures go through onFail. onCreate passes 0 directly, so only
	 * the success branch runs from there.
	 */
	private final  void ProcessOpenResult(int open_rslt)
	{
		switch( open_rslt )
		{
			case 0:
				(new OpenTask(this, false)).execute();
				break;
			case -1:
				onFail("Open Failed: Invalid Password");
				break;
			case -2:
				onFail("Open Failed: Unknown Encryption");
				break;
			case -3:
				onFail("Open Failed: Damaged or Invalid PDF file");
				break;
			case -10:
				onFail("Open Failed: Access denied or Invalid path");
				break;
			default:
				onFail("Open Failed: Unknown Error");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The library is initialised before the layout that holds the PDF view is inflated and
		// before the SuperDoc is built.
		Global.Init(this);

		// set layout
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent and only attached by setContentView further down, so views are
		// looked up through m_layout until then.
		m_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_layout_superdoc, null);
		m_view = m_layout.findViewById(R.id.pdf_view_superdoc);
		flowad_r = m_layout.findViewById(R.id.pdf_flowad_right);
		flowad_l = m_layout.findViewById(R.id.pdf_flowad_left);
		icon_flowadright = m_layout.findViewById(R.id.icon_flowadright);
		icon_flowadleft = m_layout.findViewById(R.id.icon_flowadleft);


		Intent myIntent = getIntent();
		issueNo = myIntent.getStringExtra("ISSUENO");
		section = myIntent.getStringExtra("SECTION");
		folio = myIntent.getStringExtra("FOLIO");
		// The ISRTL extra is required: if it is absent, getStringExtra returns null and this call
		// throws.
		if(myIntent.getStringExtra("ISRTL").equalsIgnoreCase("true")){
			m_rtol=true;
		}
		else{
			m_rtol=false;
		}

		// Path pattern is filesDir/section/Pdf/issueNo/issueNo_section_toc.json; section "daily"
		// with issue "20" reads daily/Pdf/20/20_daily_toc.json. If tocJSON is null, the path list
		// stays empty.
		tocJSON =  new OpenJSON(getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + issueNo + "_" + section + "_toc.json").read();
		Integer pageno=0;

		if(tocJSON!=null){
			try {
				JSONArray sections = tocJSON.getJSONArray("sections");
				for (int j = 0; j < sections.length(); j++) {
					// In type "3" sections each page is its own PDF. The counter restarts for each
					// section, so the first and last page of every such section are marked single.
					// With 4 pages of seq 5 to 8, seq 5 and seq 8 are marked; with one page, the
					// same key is set twice.
					if (sections.getJSONObject(j).getString("fileCombinedType").equals("3")) {

						pageno=0;
						JSONArray pages = sections.getJSONObject(j).getJSONArray("pages");
						Integer totalpageno = pages.length();
						for (int y = 0; y < pages.length(); y++) {
							pageno += 1;
							if (pageno == totalpageno) {
								disSinglePage.put(pages.getJSONObject(y).getString("seq"), "Y");
							}
							if (y == 0) {
								disSinglePage.put(pages.getJSONObject(y).getString("seq"), "Y");
							}

							// only pages with a path get a PDF file
							if (!(pages.getJSONObject(y).getString("path").equals("")))
							{
								// A section enters the menu only when its first page has a path;
								// otherwise the section gets no tab.
								if (y == 0) {
									sectionMenu.put(sections.getJSONObject(j).getString("alias"), pages.getJSONObject(y).getString("seq"));


								}

								// Files are appended in TOC order, section by section, and that
								// order is the page order of the combined document.
								list.add(getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + pages.getJSONObject(y).getString("path") + ".pdf");
							}

						}
					} else if (sections.getJSONObject(j).getString("fileCombinedType").equals("2")) {
						if(j==0) {
							list.add(getFilesDir() + "/" + section + "/Pdf/" + issueNo + "/" + tocJSON.getString("path") + ".pdf");
							disSinglePage.put("1", "Y");
						}
						JSONArray pages = sections.getJSONObject(j).getJSONArray("pages");
						for (int y = 0; y < pages.length(); y++) {
							pageno += 1;

							if (y == 0) {
								sectionMenu.put(sections.getJSONObject(j).getString("alias"), pages.getJSONObject(y).getString("seq"));


							}

						}
					}
				}


			}catch(Exception e){
				// A parse error stops reading at that point; paths, marks and menu entries
				// collected before it are kept.
				e.printStackTrace();
			}

		}


		//ad
		initAd();

		m_view.setDirection(m_rtol);
		m_view.setSection(section);
		mPDFPath=new String[list.size()];
		for(int i=0;i<mPDFPath.length;i++)
		{
			mPDFPath[i] =list.get(i).toString() ;
		}

		// open document
		sm_doc = new SuperDoc(mPDFPath, null);
		// The result is passed as 0, so OpenTask starts at once and onCreate goes on while the
		// worker computes the page sizes.
		this.ProcessOpenResult(0);
		// set content view

		setContentView(m_layout);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//display section menu in daily section pdf only
		if(folio.equals("daily")){
			initSection();
		}else{
			m_layout.findViewById(R.id.pdf_view_footer).setVisibility(LinearLayout.GONE);
		}

		// Other screens can move the reader by broadcasting "pdfview-initialized" with PAGENO as a
		// numeric string. The value goes straight to the view as a page index, and a non-numeric
		// string throws in parseInt. The receiver is unregistered in onDestroy.
		gotoPageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PDFGotoPage(Integer.parseInt(intent.getStringExtra("PAGENO")));
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				gotoPageReceiver,
				new IntentFilter("pdfview-initialized"));

		LinearLayout main_layout = findViewById(R.id.pdfviewlayer);
		// Zoom limits depend on the footer's measured height and the screen size, so they are
		// recomputed whenever the layout bounds change, including the first layout and rotation.
		// initMaxZoomLevel reads the first page's height, so the document must still be open.
		main_layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				initMaxZoomLevel();


			}
		});

		// Registered in the shared activity list and removed again in onDestroy.
		ActivityManager.addActivity(this);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if( intent.hasExtra("TYPE") ) {
			if ( intent.getStringExtra("TYPE").equals("article") ){
				if ( intent.hasExtra("SECTION") ) {
					String section;
					section = intent.getStringExtra("SECTION");
				}
				if ( intent.hasExtra("ISSUENO") ) {
					String issueNo;
					issueNo = intent.getStringExtra("ISSUENO");
				}
			} else if ( intent.getStringExtra("TYPE").equals("adv") ){
				if ( intent.hasExtra("URL") ) {
					String url;
					url = intent.getStringExtra("URL");
				}
			}
		}
	}

	/**
	 * The controller keeps its buttons and current page private. Reflection swaps the button icons
	 * and finds where the play control goes, and the page field is kept so the play button can
	 * read the page at tap time.
	 */
	private void addTTSPlayControl() {
		ImageView btn_pdfclose = null;
		ImageView btn_omenu = null;

		// the controller keeps these fields private, so reach them by reflection
		try {
			Class cls = m_controller.getClass();
			Field field = cls.getDeclaredField("btn_pdfclose");
			Field field2 = cls.getDeclaredField("btn_omenu");
			pageNoField = cls.getDeclaredField("currPageNo");
			field.setAccessible(true);
			field2.setAccessible(true);
			pageNoField.setAccessible(true);
			btn_pdfclose = (ImageView) field.get(m_controller);
			btn_omenu = (ImageView) field2.get(m_controller);

			btn_pdfclose.setImageResource(R.drawable.selector_back);
			btn_omenu.setImageResource(R.drawable.selector_more);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only the monthly and daily sections get the play control. It is added to the close
		// button's RelativeLayout, to the left of the menu button and centred.
		if ( TextUtils.equals(section, "monthly") || TextUtils.equals(section, "daily") ){
			RelativeLayout pane = (RelativeLayout)btn_pdfclose.getParent();
			TTSSimplePlayControl ttsPlayControl = new TTSSimplePlayControl(this, new TTSSimplePlayControl.OnTTSSimplePlayControlListener() {
				@Override
				public void onClickPlay() {
					try {
						// Reads the current page when the button is tapped, so the TOC opens at
						// the page then on screen.
						int pageno = (Integer) pageNoField.get(m_controller);
						pdfOMenu(pageno);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, btn_omenu.getId());
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			pane.addView(ttsPlayControl, params);
		}

	}

	/**
	 * Builds the per-page ad lists for the daily section only; every other section keeps the empty
	 * map. Each ad needs seq, type, title, subhead and url, while tel is optional and defaults to
	 * an empty string. A page seq that appears twice keeps the later list, and a JSON error stops
	 * the scan but keeps the pages already read.
	 */
	private void initAd() {
		ad = new HashMap<String , ArrayList<Adv>>();

		if(section.equals("daily")){
			try {

				if(tocJSON==null) {
					return;
				}
				JSONArray sections = tocJSON.getJSONArray("sections");
				for (int j = 0; j < sections.length(); j++) {
					JSONArray pages = sections.getJSONObject(j).getJSONArray("pages");

					for (int y = 0; y < pages.length(); y++) {
						if(pages.getJSONObject(y).has("ad")){

							JSONArray adv = pages.getJSONObject(y).getJSONArray("ad");
							ArrayList<Adv> listAd =new ArrayList<Adv>();
							for(int z=0;z<adv.length();z++){
								String telNo="";
								if(adv.getJSONObject(z).has("tel"))
									telNo=adv.getJSONObject(z).getString("tel");
								listAd.add(new Adv(adv.getJSONObject(z).getString("seq"),adv.getJSONObject(z).getString("type"),adv.getJSONObject(z).getString("title"),adv.getJSONObject(z).getString("subhead"),adv.getJSONObject(z).getString("url"),telNo));

							}
							ad.put(pages.getJSONObject(y).getString("seq"),listAd);
						}

					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one tab per sectionMenu entry in insertion order and shows the first one in red as
	 * current. Each tab's tag holds its first page's 1-based seq; a tap jumps to seq minus 1, the
	 * view's 0-based index, and moves the red highlight to that tab. Every child of section_layout
	 * is assumed to be a TextView.
	 */
	private void initSection() {
		//defined Scroll view
		scrollView=findViewById(R.id.section_layout);
		int count=0;
		for(Map.Entry<String, String> entry : sectionMenu.entrySet()){
			String key=entry.getKey();
			String value=entry.getValue();

			final TextView textView=new TextView(this);
			textView.setText(key);
			if(count==0){
				textView.setTextColor(Color.parseColor("#ff0000"));
			}else{
				textView.setTextColor(Color.parseColor("#ffffff"));
			}
			textView.setTextSize(18);
			textView.setPadding(0, 0, 40, 0);
			textView.setTag(value);
			scrollView.addView(textView);

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tag=(String) textView.getTag();
					m_view.PDFGotoPage(Integer.parseInt(tag) - 1);
					for(int i=0;i<scrollView.getChildCount();i++){
						TextView tv=(TextView) scrollView.getChildAt(i);
						tv.setTextColor(Color.parseColor("#ffffff"));
					}
					textView.setTextColor(Color.parseColor("#ff0000"));
				}
			});
			count++;
		}
	}

	private void setOnClick(final ImageView icon_flowAd, final String val, int type) {

		if(type==1){
			icon_flowAd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					popupAdvOUT(val);
				}
			});
		} else { //TEL No

			icon_flowAd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String number = val;
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"+number));
					startActivity(callIntent);
				}

			});
		}
	}

	/**
	 * Converts the view's 0-based index to a 1-based page and finds the section whose range holds
	 * it. The range starts at the first page's seq and ends at start plus page count minus 1. If
	 * the first seq is "5" with 4 pages, the range is 5 to 8, so index 6, page 7, matches. A
	 * section with no pages keeps the range that already failed, so it cannot match. If no section
	 * matches, every tab turns white.
	 */
	private void updateSection(int value){
		LinearLayout scrollview=findViewById(R.id.section_layout);
		Integer startPage=0;
		Integer endPage=0;
		Integer pageno;
		pageno=value+1;
		String alias=null;

		try {
			JSONArray sections = tocJSON.getJSONArray("sections");
			for (int j = 0; j < sections.length(); j++) {
				JSONArray pages = sections.getJSONObject(j).getJSONArray("pages");

				if(pages.length()>0){
					startPage=Integer.parseInt(pages.getJSONObject(0).getString("seq"));
					endPage=startPage+pages.length()-1;
				}
				if(pageno>=startPage && pageno<=endPage){
					alias = sections.getJSONObject(j).getString("alias");
					break;
				}

			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		for(int i=0;i<scrollview.getChildCount();i++){
			TextView tv=(TextView) scrollview.getChildAt(i);
			tv.setTextColor(Color.parseColor("#ffffff"));
			if(tv.getText().equals(alias)){
				tv.setTextColor(Color.parseColor("#ff0000"));
			}
		}
	}

	/**
	 * Collects the articles, and the ads that have a non-empty URL, into a Toc list and shows it
	 * in a dialog fragment. For daily, only the page whose seq string equals value is read, and
	 * article entries get an empty page field. Other sections read every page and record each
	 * article's page seq. If the list is empty, no dialog opens and dialogFragment keeps its
	 * earlier value.
	 */
	@Override
	public void initTOC(int value){
		// deal with toc list & pass the list to dialog fragment to display
		Integer pageno=value;
		tocList = new ArrayList<Toc>();

		if(section.equals("daily")){
			try{
				JSONArray sections = tocJSON.getJSONArray("sections");
				for (int i = 0; i < sections.length(); i++){
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");

					for (int j = 0; j < pages.length(); j++){
						if(pages.getJSONObject(j).getString("seq").equals(pageno.toString())){
							if(pages.getJSONObject(j).has("articles")){
								JSONArray articles = pages.getJSONObject(j).getJSONArray("articles");
								for(int k=0;k<articles.length();k++) {
									tocList.add(toc = new Toc(
											articles.getJSONObject(k).getString("title"),
											articles.getJSONObject(k).getString("subhead"),
											articles.getJSONObject(k).getString("CMS_articleId"),
											null,
											"article",
											"",
											articles.getJSONObject(k).getString("author"),
											articles.getJSONObject(k).getString("column"),"")
									);

								}
							}

							if(pages.getJSONObject(j).has("ad")){
								JSONArray ad =pages.getJSONObject(j).getJSONArray("ad");
								for(int k=0;k<ad.length();k++) {
									if(!ad.getJSONObject(k).getString("url").equals("")){
										tocList.add(toc = new Toc(
												ad.getJSONObject(k).getString("title"),
												null,
												null,
												ad.getJSONObject(k).getString("url"),
												"adOut",
												"",
												null,
												null,
												ad.getJSONObject(k).optString("tel"))		//add advertisement tel no.
										);
									}

								}
							}

						}
					}
				}
				String[] items = new String[tocList.size()];
				for(int ii = 0; ii < items.length; ii++)
					items[ii] = tocList.get(ii).getTitle();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}else{
			try {
				JSONArray sections = tocJSON.getJSONArray("sections");
				for (int i = 0; i < sections.length(); i++) {
					JSONArray pages = sections.getJSONObject(i).getJSONArray("pages");

					for (int j = 0; j < pages.length(); j++) {
						if (pages.getJSONObject(j).has("articles")) {
							JSONArray articles = pages.getJSONObject(j).getJSONArray("articles");
							for (int k = 0; k < articles.length(); k++) {
								tocList.add(toc = new Toc(
										articles.getJSONObject(k).getString("title"),
										articles.getJSONObject(k).getString("subhead"),
										articles.getJSONObject(k).getString("CMS_articleId"),
										null,
										"article",
										pages.getJSONObject(j).getString("seq"),
										articles.getJSONObject(k).getString("author"),
										articles.getJSONObject(k).getString("column"),"")
								);
							}
						}
						if (pages.getJSONObject(j).has("ad")) {
							JSONArray ad = pages.getJSONObject(j).getJSONArray("ad");
							for (int k = 0; k < ad.length(); k++) {
								if(!ad.getJSONObject(k).getString("url").equals("")) {
									tocList.add(toc = new Toc(
											ad.getJSONObject(k).getString("title"),
											null,
											null,
											ad.getJSONObject(k).getString("url"),
											"adOut",
											"",
											null,
											null,
											ad.getJSONObject(k).optString("tel"))
									);
								}
							}

						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}

		if(tocList.size()==0)
		{
			return;

		} else {
			FragmentManager fm  = getFragmentManager();
			dialogFragment = new TocDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("TOC", tocList);
			args.putString("ISSUENO",issueNo);
			args.putString("SECTION",section);
			dialogFragment.setArguments(args);
			dialogFragment.show(fm, "Sample Fragment");
		}
	}

	//send tts finish speaking to dialogFragment
	public void finishSpeech() {
		dialogFragment.finishSpeech();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null)
		{
			// The TOC screens return a 1-based page, and subtracting 1 gives the view's index. A
			// result without PAGENO uses the default 0 and so passes -1. Any request or result
			// code is accepted as long as data is present.
			PDFGotoPage(data.getIntExtra("PAGENO", 0)-1);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onDestroy() {
		hkejapplication.myTextToSpeech.ttsStop();
		// The player notification goes with the reader.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TTSNotificationPlayControl.ACTION_DESTROY_NOTIFICATION));

		if( sm_doc != null )
		{
			m_view.PDFClose();
			sm_doc.Close();
			sm_doc = null;
		}
		if( m_asset_stream != null )
		{
			m_asset_stream.close();
			m_asset_stream = null;
		}
		if( m_http_stream != null )
		{
			m_http_stream.close();
			m_http_stream = null;
		}
		Global.RemoveTmp();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				gotoPageReceiver);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel only the reading player's notification
		nm.cancel(TTSNotificationPlayControl.NOTIFICATION_ID);

		ActivityManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves the screen only when there is no controller yet or the controller returns
		// true. If pages were modified, the user is asked to save, and either answer then exits.
		if( m_controller == null || m_controller.OnBackPressed() )
		{
			if( m_modified )
			{
				TextView tv = new TextView(this);
				tv.setText("Document modified\r\nDo you want save it?");
				new AlertDialog.Builder(this).setTitle("Exiting").setView(tv).setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int btn)
					{
						sm_doc.Save();
						MultiplePDFViewAct.super.onBackPressed();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int btn)
					{
						MultiplePDFViewAct.super.onBackPressed();
					}
				}).show();
			}
			else{
				super.onBackPressed();}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// sm_doc is null here when onSaveInstanceState handed it to the bundle. It is then rebuilt
		// from the bundle with a controller whose callbacks do nothing except return the folio.
		// need_save_doc is set so the next save bundles it again. The scroll position is restored
		// in both cases.
		if (sm_doc == null) {
			sm_doc = (SuperDoc) Document
					.BundleRestore(savedInstanceState);
			m_view.PDFOpen(sm_doc, this);
			m_controller = new PDFViewController_SuperDoc(m_layout,
					m_view,
					new PDFViewController_SuperDoc.PDFViewControllerListener() {
						@Override
						public void OnPdfClose() {
						}

						@Override
						public void OnPdfOMenu(int pageNo) {
						}

						@Override
						public void OnCapture(int pageNo, Page page) {
						}

						@Override
						public void OnCtrlSelect(boolean bSel) {
						}

						@Override
						public String onGetFolio() {
							return getFolio();
						}
					});
			need_save_doc = true;
		}
		m_view.BundleRestorePos(savedInstanceState);
	}

	public String getFolio(){
		return folio;
	}

	public String getSection(){
		return section;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After onSaveInstanceState cleared the field, the view still holds the document, so it is
		// taken back from the view.
		if( sm_doc == null )
			sm_doc = m_view.PDFGetDoc();


		// The guard flag makes start and registration happen once per resume cycle; onPause undoes
		// both.
		synchronized (this) {
			if (!didStartAlertCheckService) {
				didStartAlertCheckService = true;
				LocalBroadcastManager.getInstance(this).registerReceiver(customAlertReceiver, customAlertFilter);
				startService(new Intent(this, CustomAlertCheckService.class));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		m_view.BundleSavePos(savedInstanceState);
		// The document goes into the bundle only when need_save_doc is set, and the field is then
		// cleared. onResume or onRestoreInstanceState fills it again.
		if( need_save_doc && sm_doc != null )
		{
			Document.BundleSave(savedInstanceState, sm_doc);
			sm_doc = null;
		}
	}


	/**
	 * Chooses the TOC screen by folio. Daily starts it without expecting a result; monthly and the
	 * others start it for TOC_RTN, so a chosen page comes back through onActivityResult. Each one
	 * receives the page, the single-page marks and the page count.
	 */
	public void pdfOMenu(int pageNo)
	{
		Intent intent;
		if(folio.equals("daily")) {
			intent = new Intent(this, TocActivity.class);
			intent.putExtra("ISSUENO", issueNo);
			intent.putExtra("SECTION", section);
			intent.putExtra("FOLIO",folio);
			intent.putExtra("PAGENO", Integer.toString(pageNo));
			intent.putExtra("DISSINGLEPAGE",disSinglePage);
			intent.putExtra("PAGECOUNT",Integer.toString(sm_doc.GetPageCount()));
			startActivity(intent);
		}else if(folio.equals("monthly")){
			openToc=true;
			intent = new Intent(this, TocMonthlyActivity.class);
			intent.putExtra("ISSUENO", issueNo);
			intent.putExtra("SECTION", section);
			intent.putExtra("FOLIO",folio);
			intent.putExtra("PAGENO", Integer.toString(pageNo));
			intent.putExtra("DISSINGLEPAGE",disSinglePage);
			intent.putExtra("PAGECOUNT",Integer.toString(sm_doc.GetPageCount()));
			startActivityForResult(intent,TOC_RTN);
		}else{
			intent = new Intent(this, TocOtherActivity.class);
			intent.putExtra("ISSUENO", issueNo);
			intent.putExtra("SECTION", section);
			intent.putExtra("FOLIO",folio);
			intent.putExtra("PAGENO", Integer.toString(pageNo));
			intent.putExtra("DISSINGLEPAGE",disSinglePage);
			intent.putExtra("PAGECOUNT",Integer.toString(sm_doc.GetPageCount()));
			startActivityForResult(intent,TOC_RTN);
		}
	}

	/**
	 * pageNo is 1-based, hence pageno-1 for the document. The page is rendered at the current zoom
	 * and scroll position into a bitmap as tall as the screen and no wider than it. It is written
	 * as a JPEG to external Downloads, named by seconds since the epoch, and a notice shows for
	 * two seconds. Two captures in the same second share a name, and any exception ends the
	 * capture silently.
	 */
	private void captureScreen(int pageno, Page page){

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float scale = min_scale;
		float pdfWidth = sm_doc.GetPageWidth(pageno-1);
		float pdfHeight = sm_doc.GetPageHeight(pageno-1);
		float scaleWidth = (float)Math.round(screenWidth*72/pdfWidth);
		float scaleHeight = (float)Math.round((screenHeight-50)*72/pdfHeight);
		float pdf_width = sm_doc.GetPageWidth(pageno-1);
		sm_doc.GetPageHeight(pageno-1);

		// In landscape, the horizontal page scale is screen width over page width and the output
		// width is the page width at the current zoom. Portrait uses min_scale and the full screen
		// width.
		if(screenWidth > screenHeight){
			scale = ((float)screenWidth/sm_doc.GetPageWidth(pageno-1));
			pdf_width = (int)(sm_doc.GetPageWidth(pageno-1) * curr_scale);
		} else {
			pdf_width = screenWidth;
		}

		pdf_width = pdf_width > screenWidth ? screenWidth :pdf_width;

		Page mPage = sm_doc.GetPage(pageno-1);
		float mPosX = x;
		// The slot widths of earlier pages are removed from the scroll x, then 100 is added. With
		// screen width 1000, scale 2, curr_scale 2, page 3 and x 4500: 4500 % 1000 = 500 > 0, so
		// 4500 - 2*(1000/2*2) = 2500, plus 100 gives 2600.
		mPosX = (float)(mPosX%screenWidth>0?(x - (pageno-1)*((screenWidth/scale)*curr_scale)):0) + 100;

		Bitmap bmp = Bitmap.createBitmap((int) pdf_width, screenHeight, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		// The negative y scale flips the PDF's bottom-up y axis. Shifting by the page height at
		// the current zoom minus y puts the visible vertical position at the bitmap's top.
		mPage.RenderToBmp(bmp,new Matrix(curr_scale,-curr_scale,-mPosX,(sm_doc.GetPageHeight(pageno-1) * curr_scale - y)));// x width y height
		FileOutputStream out = null;

		try {
			String filename = new Long(System.currentTimeMillis() / 1000).toString();
			filename = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + filename + ".jpg";
			out = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			bmp.recycle();

			final Handler handler = new Handler();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("截圖已完成\n檔案"+ filename.substring(filename.lastIndexOf('/') + 1));
			final AlertDialog dialog = builder.create();
			dialog.show();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 2000);

		} catch (Exception e) {
		}
	}

	/**
	 * Opens the URL in the app's own browser screen; popupAdvOUT instead hands it to any app that
	 * handles ACTION_VIEW.
	 */
	public void popupAdvIN(String val) {
		//Open internal web browser
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("URL",val);
		startActivity(intent);
	}

	public void popupAdvOUT(String val) {

		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(val));
		startActivity(intent);
	}

	/**
	 * Takes the view's 0-based page index.
	 */
	public void PDFGotoPage(int pageno) {
		m_view.PDFGotoPage(pageno);
	}

	public void test() {
		gotoPage();
	}

	public void gotoPage(){
		// Jumps to index 5, the sixth page.
		m_view.PDFGotoPage(5);
	}

	BroadcastReceiver gotoPageReceiver;
	private final IntentFilter customAlertFilter = new IntentFilter("BROADCAST_CUSTOM_ALERT");
	/**
	 * Shows an alert only when the broadcast carries a non-empty message. It is registered in
	 * onResume and unregistered in onPause, so alerts reach only a visible reader.
	 */
	private final BroadcastReceiver customAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String title = bundle.getString("CUSTOM_ALERT_TITLE");
			String message = bundle.getString("CUSTOM_ALERT_MESSAGE");
			String button = bundle.getString("CUSTOM_ALERT_BUTTON_LABEL");
			if (message!=null && message.length()>0)
				handleCustomAlert(title, message, button);
		}
	};

	@Override
	public void onPause() {
		// onPause undoes both steps that onResume took and clears the flag so the next resume
		// starts them again.
		openToc=false;
		super.onPause();

		// Stop CustomAlertCheckService
		stopService(new Intent(this, CustomAlertCheckService.class));
		didStartAlertCheckService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(customAlertReceiver);
	}
	public void handleCustomAlert(String title, String message, String button){

		HKEJApplication.displayCustomAlert(MultiplePDFViewAct.this, title, message, button);
	}

	@Override
	public void OnPDFAnnotTapped(VPage arg0, Page.Annotation arg1) {
		if( m_controller != null )
			m_controller.OnAnnotTapped(arg1);
	}

	@Override
	public void OnPDFBlankTapped() {
		if( m_controller != null )
			m_controller.OnBlankTapped();
	}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y) {
		// Double tap toggles zoom. The ratio of current scale to minimum scale is the zoom
		// relative to fit. Below the default factor, the view zooms to the default; otherwise it
		// returns to 1, anchored at the tapped point.
		counter++;
		Float currZoomLevel = layout.vGetZoom();
		Float defaultZoomLevel = getDefaultZoomLevel();
		Float scale_ = getPDFScalePortrait();
		// The landscape default is rescaled so it matches the same absolute scale as in portrait.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){ //landscape
			defaultZoomLevel = defaultZoomLevel*scale_/m_view.PDFGetScale();
		}
		// For example, with a default of 5 and a landscape portrait-fit scale of 0.5 against a
		// current scale of 1.0, the default becomes 2.5. A view at ratio 2 then zooms to 2.5, and
		// one at 3 returns to 1.
		if(m_view.PDFGetScale()/m_view.PDFGetMinScale()<defaultZoomLevel){
			currZoomLevel = defaultZoomLevel;
		}else{
			currZoomLevel = 1f;
		}
		layout.vZoomSet((int) x,(int) y, layout.vGetPos((int) x,(int) y),currZoomLevel);
		m_view.invalidate();

		return true;
	}

	@Override
	public void OnPDFPageDisplayed(float minScale, float currScale, float xPos, float yPos, int curPageNo, int scale) {

		// min_scale is recorded only once the controller exists; the current scale and position
		// are always recorded for captureScreen.
		if (m_controller != null){
			min_scale = minScale;
		}
		curr_scale = currScale;
		x = xPos;
		y = yPos;
		// yPos is passed as showFlowAd's second argument, which that method does not read.
		showFlowAd(xPos,yPos,curPageNo,scale);
	}

	/**
	 * Decides on each position update which ad buttons to show. A page counts as settled only when
	 * xPos equals exactly its slot offset, counted back from the last slot. On a settled page, the
	 * first ad with a URL gives a link button; failing that, an ad with a phone number gives a
	 * call button, but only on devices with telephony. If neither exists, the panel is hidden.
	 */
	public void showFlowAd(float xPos, float xScale, int curPageNo,int scale){
		Screen screen =new Screen(this);
		Point size= screen.getSize();
		boolean statusTel = false;
		Boolean isPhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(isPhone) {
			statusTel = true;
		}
		boolean rightSetFlag=false;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){ //landscape
			// In landscape, non-single pages pair up, so the slot count becomes pairs plus
			// singles. With 10 pages and 2 singles it is (10-2)/2+2 = 6; with 9 pages integer
			// division gives 3+2 = 5.
			scale=(scale-disSinglePage.size())/2+disSinglePage.size();
		}
		// The same position reported again changes nothing, so panels are not re-animated while
		// the page stays still.
		if (xPos != lastX) { // enter new page
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
				flowad_l.setVisibility(LinearLayout.INVISIBLE);
				flowad_l.clearAnimation();

				// For example, with 10 slots, screen width 1080 and curPageNo 2, the page is
				// settled at (10-3)*1080 = 7560.
				if ((scale - (curPageNo+1)) * size.x == xPos) {

					if (ad.get(String.valueOf(curPageNo+1)) != null) {
						flowad_r.setVisibility(LinearLayout.VISIBLE);

						Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.fade_in_animation);

						flowad_r.startAnimation(animFadein);
						for(int i=0;i<ad.get(String.valueOf(curPageNo+1)).size();i++) { //open at browser
							if(!ad.get(String.valueOf(curPageNo+1)).get(i).getUrl().equals("")){
								icon_flowadright.setImageResource(R.drawable.ad_icon_url);

								setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo + 1)).get(i).getUrl(), 1);
								rightSetFlag=true;
							} else {
								if(!ad.get(String.valueOf(curPageNo+1)).get(i).getTel().equals("")&&statusTel) {//call tel no.
									icon_flowadright.setImageResource(R.drawable.ad_icon_tel);

									setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo + 1)).get(i).getTel(), 2);
									rightSetFlag=true;
								}
							}
							if(rightSetFlag){
								break;
							}
						}
						if(!rightSetFlag){
							flowad_r.setVisibility(LinearLayout.INVISIBLE);
							flowad_r.clearAnimation();
						}
					} else {

						flowad_r.setVisibility(LinearLayout.INVISIBLE);
						flowad_r.clearAnimation();
					}
				} else {

					flowad_r.setVisibility(LinearLayout.INVISIBLE);
					flowad_r.clearAnimation();
				}
			} else {
				flowad_r.setVisibility(LinearLayout.INVISIBLE);
				flowad_r.clearAnimation();

				flowad_l.setVisibility(LinearLayout.INVISIBLE);
				flowad_l.clearAnimation();

				// Spread pages share a slot, so the slot comes from getActualPage; with 5 slots,
				// slot 3 and width 2000, the page is settled at 4000.
				if ((scale - getActualPage(curPageNo)) * size.x == xPos) {

					// A single page shows only the right panel, using the ads of its own seq,
					// curPageNo+1.
					if(getDisSinglePage(curPageNo)){
						// no left add
						flowad_l.setVisibility(LinearLayout.INVISIBLE);
						flowad_l.clearAnimation();

						if(ad.get(String.valueOf(curPageNo+1))!=null){
							flowad_r.setVisibility(LinearLayout.VISIBLE);

							Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
									R.anim.fade_in_animation);

							flowad_r.startAnimation(animFadein);
							for(int i=0;i<ad.get(String.valueOf(curPageNo+1)).size();i++){// open at browser
								if(!ad.get(String.valueOf(curPageNo+1)).get(i).getUrl().equals("")){
									icon_flowadright.setImageResource(R.drawable.ad_icon_url);
									setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo + 1)).get(i).getUrl(), 1);
									rightSetFlag=true;
								}else {
									if(!ad.get(String.valueOf(curPageNo+1)).get(i).getTel().equals("")&&statusTel) {// call tel no.
										icon_flowadright.setImageResource(R.drawable.ad_icon_tel);
										setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo + 1)).get(i).getTel(), 2);
										rightSetFlag=true;
									}
								}
								if(rightSetFlag){
									break;
								}
							}
							if(!rightSetFlag){
								flowad_r.setVisibility(LinearLayout.INVISIBLE);
								flowad_r.clearAnimation();
							}
						}else{
							flowad_r.setVisibility(LinearLayout.INVISIBLE);
							flowad_r.clearAnimation();
						}
					}else{
						// In a two-page spread, the right panel uses the ads of seq curPageNo and
						// the left panel those of seq curPageNo+1.
						rightSetFlag=false;
						if(ad.get(String.valueOf(curPageNo))!=null){
							flowad_r.setVisibility(LinearLayout.VISIBLE);

							Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
									R.anim.fade_in_animation);

							flowad_r.startAnimation(animFadein);
							for(int i=0;i<ad.get(String.valueOf(curPageNo)).size();i++)// open at browser
							{
								if(!ad.get(String.valueOf(curPageNo)).get(i).getUrl().equals("")){
									icon_flowadright.setImageResource(R.drawable.ad_icon_url);
									setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo)).get(i).getUrl(),1);
									rightSetFlag=true;
								}else {
									if(!ad.get(String.valueOf(curPageNo)).get(i).getTel().equals("")&&statusTel) {// call tel no.
										icon_flowadright.setImageResource(R.drawable.ad_icon_tel);
										setOnClick(icon_flowadright, ad.get(String.valueOf(curPageNo)).get(i).getTel(), 2);
										rightSetFlag=true;
									}
								}
								if(rightSetFlag){
									break;
								}
							}
							if(!rightSetFlag){
								flowad_r.setVisibility(LinearLayout.INVISIBLE);
								flowad_r.clearAnimation();
							}
						}else{
							flowad_r.setVisibility(LinearLayout.INVISIBLE);
							flowad_r.clearAnimation();

						}

						if (ad.get(String.valueOf(curPageNo+1)) != null) {
							flowad_l.setVisibility(LinearLayout.VISIBLE);

							Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
									R.anim.fade_in_animation);

							flowad_l.startAnimation(animFadein);
							boolean leftSetFlag=false;
							for(int i=0;i<ad.get(String.valueOf(curPageNo+1)).size();i++) { // open at browser
								if(!ad.get(String.valueOf(curPageNo+1)).get(i).getUrl().equals("")){
									icon_flowadleft.setImageResource(R.drawable.ad_icon_url);
									setOnClick(icon_flowadleft, ad.get(String.valueOf(curPageNo + 1)).get(i).getUrl(),1);
									leftSetFlag=true;
								}else {
									if(!ad.get(String.valueOf(curPageNo+1)).get(i).getTel().equals("")&&statusTel) {//call tel no.
										icon_flowadleft.setImageResource(R.drawable.ad_icon_tel);
										setOnClick(icon_flowadleft, ad.get(String.valueOf(curPageNo + 1)).get(i).getTel(), 2);
										leftSetFlag=true;
									}
								}
								if(leftSetFlag){
									break;
								}
							}
							if(!leftSetFlag){
								flowad_l.setVisibility(LinearLayout.INVISIBLE);
								flowad_l.clearAnimation();
							}
						} else {

							flowad_l.setVisibility(LinearLayout.INVISIBLE);
							flowad_l.clearAnimation();
						}
					}

				}
			}
		}

		// Updated on every call, so a page change is detected against the last reported position,
		// settled or not.
		lastX = xPos;
	}

	@Override
	public Boolean getDisSinglePage(int page) {
		// Converts the 0-based page to the 1-based key used in disSinglePage.
		return disSinglePage.get(Integer.toString(page+1))!=null?true:false;
	}
	// position of the page when single pages and two-page spreads are mixed
	public int getActualPage(int page){
		int actualPage=0;
		int counter=0;
		for(Map.Entry<String, String> entry : disSinglePage.entrySet()){
			String key=entry.getKey();
			if((page+1) > Integer.parseInt(key)){
				counter +=1;
			}
			// counter counts single pages before this page; the others pair up. With singles {1,
			// 8} and index 4, page 5 has one single below it, so ceil((5-1)/2)+1 = 3: screens run
			// page 1, pages 2-3, pages 4-5. An empty map skips the loop and returns 0.
			actualPage = (int) Math.ceil(((page+1)-counter)/2.0f)+counter;
		}

		return actualPage;
	}

	/**
	 * Fit scale for portrait: the portrait screen height minus footer and status bar, over the
	 * first page's height. In landscape the screen width stands in for that height. A 1920 height,
	 * a 120 footer and a 72 status bar over an 864-point page give 1728/864 = 2.0. The footer
	 * counts as 0 before layout or when hidden.
	 */
	public float getPDFScalePortrait(){
		int scw = getStatusBarHeight(this);
		int bar= findViewById(R.id.pdf_view_footer).getHeight();		//footer
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;
		float s = 1.0f;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
			s = (float)(deviceHeight-bar-scw) / sm_doc.GetPageHeight(0);
		}else {
			s = (float)(deviceWidth-bar-scw) / sm_doc.GetPageHeight(0);
		}
		scale_p = s;
		return s;
	}

	public static int getStatusBarHeight(Context c) {
		int result = 0;
		int resourceId = c.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		// Without the system dimension, the fallback is 24 dp on Android 6.0 and later and 25 dp
		// before that. At density 2.625, 25 dp is 65.625 and rounds up to 66.
		if (resourceId > 0) {
			result = c.getResources().getDimensionPixelSize(resourceId);
		} else {
			// Use Math.ceil instead of (int) cast so that this function never
			// returns 0 on large screens with nonintegral densities.
			result = (int) Math.ceil(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 24
							: 25) * c.getResources().getDisplayMetrics().density);
		}
		return result;
	}

	@Override
	public void checkPageEnd() {
		// Shows the last-page notice in the custom toast style.
		toastMessage(getResources().getString(R.string.lastPage));
	}

	@Override
	public void resetDisMsg() {
		dis_msg=false;
	}

	/**
	 * Text is 1.2 times normal size, placed at the top centre and pushed down a third of the
	 * screen height; a height of 1920 gives an offset of 640.
	 */
	public void toastMessage(String val){
		//for toast
		Screen screen =new Screen(this);
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());//dp->px
		Point size = screen.getSize();
		int yy = size.y;
		SpannableStringBuilder text = new SpannableStringBuilder(val);
		RelativeSizeSpan spanSize = new RelativeSizeSpan((float) 1.2);
		text.setSpan(spanSize, 0, val.length(), 0);

		Toast toast=Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, Math.round(yy/3));
		toast.show();
	}
	/**
	 * Fit scales for both orientations use the same footer and status bar as getPDFScalePortrait.
	 * Minimum zoom is 1 and portrait maximum is 10. The landscape maximum is scaled so both
	 * orientations reach the same absolute scale: s_p 2.0 and s_l 1.0 give 10*2/1 = 20. Only the
	 * current orientation's limits are pushed into Global.
	 */
	public void initMaxZoomLevel() {
		int bar= findViewById(R.id.pdf_view_footer).getHeight();		//footer
		int scw = getStatusBarHeight(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;
		float s_p = 1.0f, s_l=1.0f;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
			s_p = (float)(deviceHeight-bar-scw) / sm_doc.GetPageHeight(0);
			s_l = (float)(deviceWidth-bar-scw) / sm_doc.GetPageHeight(0);
		}else {
			s_p = (float)(deviceWidth-bar-scw) / sm_doc.GetPageHeight(0);
			s_l = (float)(deviceHeight-bar-scw) / sm_doc.GetPageHeight(0);
		}
		this.scale_p = s_p;
		this.scale_l = s_l;
		this.minZoomLevel_P = 1.0f;
		this.minZoomLevel_L = 1.0f;
		this.maxZoomLevel_P = 10.0f;
		this.maxZoomLevel_L = 10.0f*s_p/s_l;  //based on portrait

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
			Global.setMaxZoomLevel(this.maxZoomLevel_P);
			Global.setMinZoomLevel(this.minZoomLevel_P);
		} else {
			Global.setMaxZoomLevel(this.maxZoomLevel_L);
			Global.setMinZoomLevel(this.minZoomLevel_L);
		}
	}

	@Override
	public Boolean getSectionLastPage(int page) {
		return sectionLastPage.get(Integer.toString(page+1))!=null?true:false;
	}

	/**
	 * Unlike getDisSinglePage, this takes the 1-based key string itself.
	 */
	public Boolean getWapper(String pageno){
		return disSinglePage.get(pageno)!=null?true:false;
	}

	/**
	 * Reads the whole stored map, sets one key, and writes the map back as JSON, so other issues'
	 * pages are kept. For example {"daily123":"7"}. The old value is removed and committed before
	 * the new one is committed.
	 */
	public void saveCurrentPage(String k,int v){

		Map<String,String> lastPageMap = getLastPage();

		lastPageMap.put(k, String.valueOf(v));

		SharedPreferences settings =  getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {

			JSONObject jsonObject = new JSONObject(lastPageMap);
			String js=jsonObject.toString();

			SharedPreferences.Editor editor = settings.edit();

			editor.remove(PREF_PAGENO).commit();

			editor.putString(PREF_PAGENO,js);

			editor.commit();
		}
	}

	/**
	 * Returns an empty map when nothing is stored. If parsing fails or a value is not a string,
	 * the keys read before the error are returned.
	 */
	private Map<String,String>  getLastPage(){

		Map<String,String> m = new HashMap<String,String>();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null){
			try {

				String json = settings.getString(PREF_PAGENO,new JSONObject().toString());
				JSONObject jObject  = new JSONObject(json);
				Iterator<?> keys = jObject.keys();
				while( keys.hasNext() ) {
					String key = (String) keys.next();
					m.put(key, (String) jObject.get(key));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m;
	}

	/**
	 * Page 0 opens directly. Any other page asks whether to resume, and the dialog cannot be
	 * dismissed with Back. Starting over also stores 0, so the next open does not ask again.
	 */
	public void openLastPage(final int pn){
		if(pn==0){
			m_view.PDFGotoPage(pn);
		} else {
		new AlertDialog.Builder(this).setCancelable(false).setMessage("回到上次閱讀的位置嗎？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int which) {
				m_view.PDFGotoPage(pn);
			}
		}).setNegativeButton("重新開始", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveCurrentPage(section + issueNo, 0);
				m_view.PDFGotoPage(0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				m_view.PDFGotoPage(0);
			}
		}).show();
	}
	}
	/**
	 * Only finishes; document, receivers and speech are released in onDestroy.
	 */
	public void pdfClose()
	{
		finish();
	}
	@Override
	public void OnPDFPageModified(int pageno)
	{
		m_modified = true;
	}// PDFLayoutListener - to save the modification

	@Override
	public void OnPDFPageChanged(int pageno) {
		updateSection(pageno);

		if (pdfLoaded)
			saveCurrentPage(section + issueNo, pageno);


		if( m_controller != null ) m_controller.OnPageChanged(pageno);
	}

	@Override
	public void OnPDFSelectEnd(String text) {
		LinearLayout view = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dlg_text, null);
		final String ss = text;
		final RadioGroup rad_group = view.findViewById(R.id.rad_group);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy )
				{
					Toast.makeText(MultiplePDFViewAct.this, "todo copy text:" + ss, Toast.LENGTH_SHORT).show();
				}
				else
				{
					if( !sm_doc.CanSave() )
					{
						Toast.makeText(MultiplePDFViewAct.this, "can't write or encrypted!", Toast.LENGTH_SHORT).show();
					}
					else
					{
						boolean bRslt = false;
						if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy )
						{
							Toast.makeText(MultiplePDFViewAct.this, "todo copy text:" + ss, Toast.LENGTH_SHORT).show();
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Radaee", ss);
							clipboard.setPrimaryClip(clip);
						}
						else if( rad_group.getCheckedRadioButtonId() == R.id.rad_highlight )
							bRslt = m_view.PDFSetSelMarkup(0);
						else if( rad_group.getCheckedRadioButtonId() == R.id.rad_underline )
							bRslt = m_view.PDFSetSelMarkup(1);
						else if( rad_group.getCheckedRadioButtonId() == R.id.rad_strikeout )
							bRslt = m_view.PDFSetSelMarkup(2);
						else if( rad_group.getCheckedRadioButtonId() == R.id.rad_squiggly )
							bRslt = m_view.PDFSetSelMarkup(4);
						if( !bRslt )
							Toast.makeText(MultiplePDFViewAct.this, "add annotation failed!", Toast.LENGTH_SHORT).show();
					}
				}

				dialog.dismiss();
				if( m_controller != null )
					m_controller.OnSelectEnd();
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.setTitle("Process selected text");
		dlg.setCancelable(false);
		dlg.setView(view);
		dlg.create().show();
	}
	@Override
	public void OnPDFOpenURI(String url) {
		// The link goes to any app handling ACTION_VIEW; if starting it throws, only a toast
		// shows.
		try {
			Intent it = new Intent();
			it.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(url);
			it.setData(uri);
			startActivity(it);
		} catch (Exception e) {
			Toast.makeText(this, "todo: open url:" + url, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnPDFOpenJS(String js) {
		Toast.makeText(this, "todo: execute java script", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenMovie(String path) {
		Toast.makeText(this, "todo: play movie", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenSound(int[] param, String path) {
		Toast.makeText(this, "todo: play sound", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenAttachment(String fileName) {
		Toast.makeText(this, "todo: treat attachment", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpen3D(String id) {
		Toast.makeText(this, "todo: play 3D module", Toast.LENGTH_SHORT).show();
	}


	@Override
	public void OnPDFZoomStart() {
	}
	@Override
	public void OnPDFZoomEnd() {
		// Logs the view's scale at the end of each zoom gesture.
		Log.e("Test Zoom", String.valueOf(m_view.PDFGetScale()));
	}
	@Override
	public void OnPDFTest() {

	}

	/**
	 * Logs each external font the library asks for and returns null, so no font path is supplied.
	 */
	static class MyPDFFontDel implements Document.PDFFontDelegate {
		@Override
		public String GetExtFont(String family_name, String name,
								 int flags, int[] charset) {
			Log.i("ExtFont", name);
			return null;
		}
	}


	@Override
	public void onPDFPageRendered(int pageno) {

	}

	@Override
	public void onPDFCacheRendered(int pageno) {

	}
	@Override
	public void onPDFSearchFinished(boolean start) {

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the limits from the last initMaxZoomLevel for the new orientation; the layout
		// listener computes new ones once the layout changes.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Global.setMaxZoomLevel(this.maxZoomLevel_P);
			Global.setMinZoomLevel(this.minZoomLevel_P);
		}else{
			Global.setMaxZoomLevel(this.maxZoomLevel_L);
			Global.setMinZoomLevel(this.minZoomLevel_L);
		}
	}
}
