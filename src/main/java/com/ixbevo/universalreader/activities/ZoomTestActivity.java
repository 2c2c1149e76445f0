/*
 * Opens the bundled asset zoom.pdf in a PDFLayoutView and acts as that view's listener. onCreate
 * opens the document from an asset stream. ProcessOpenResult either ends the activity with a
 * message or starts OpenTask, which computes page sizes off the UI thread and then hands the
 * document to the view and builds a PDFViewController. Page edits set a flag that makes back-press
 * offer to save. A finished text selection opens a dialog to copy the text or apply a markup.
 * need_save_doc decides whether the document itself goes into the saved-state Bundle, and
 * onDestroy closes the view, document and streams.
 */
package com.ixbevo.universalreader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevo.universalreader.R;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.util.PDFAssetStream;
import com.radaee.util.PDFHttpStream;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

/**
 * m_doc is shared by the open path, the state save and restore callbacks, the dialogs and
 * onDestroy; any of them may leave it null.
 */
public class ZoomTestActivity extends Activity implements PDFLayoutView.PDFLayoutListener{
	private PDFAssetStream m_asset_stream = null;
	private PDFHttpStream m_http_stream = null;
	private Document m_doc = null;
	private RelativeLayout m_layout = null;
	private PDFLayoutView m_view = null;
	private PDFViewController m_controller = null;
	private boolean m_modified = false;
	/**
	 * False after a normal open, through OpenTask(false), and true after a restore from a Bundle;
	 * when true, onSaveInstanceState puts the document in the Bundle.
	 */
	private boolean need_save_doc = false;
	protected static Document ms_tran_doc = null;
	private static int m_tmp_index = 0;
	private MyPDFFontDel m_font_del = new MyPDFFontDel();
	/**
	 * Clearing m_doc after closing it keeps onDestroy from closing the same document again.
	 */
	private void onFail(String reason)
	{
		m_doc.Close();
		m_doc = null;
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Logs each external font name it is asked for and returns null for every request.
	 */
	class MyPDFFontDel implements Document.PDFFontDelegate
	{
		@Override
		public String GetExtFont(String sys,String name, int flags,int[] font_id)
		{
			Log.i("ExtFont", name);
			return null;
		}
	}
	
	// open_ret is the result code of Document.OpenStream
	private final void ProcessOpenResult(int open_ret)
	{
		// Only 0 goes on to load pages; -1, -2, -3, -10 and any other code end the activity
		// through onFail. For example, -3 shows the damaged-file message and finishes.
		switch( open_ret )
		{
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
		case 0:
			// Passing false leaves need_save_doc false, so a later state save keeps only the view
			// position.
			new OpenTask(false).execute();
			break;
		default:
			onFail("Open Failed: Unknown Error");
			break;
		}
	}
	
	@SuppressLint("InlinedApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.Init(this);
		
	 	LayoutInflater inflater = LayoutInflater.from(this);
		m_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_layout, null);

		m_view = m_layout.findViewById(R.id.pdf_view);

		// An absent extra selects RGB_565, while a value matching neither name, such as
		// "ARGB_8888", skips PDFSetBmpFormat and leaves the view's own format.
		String intentOptions =  getIntent().getStringExtra("BMPFormat");

	 	if(intentOptions != null) {
		 	if(intentOptions.compareTo("RGB_565") == 0) { m_view.PDFSetBmpFormat(Bitmap.Config.RGB_565);}
		 	else if(intentOptions.compareTo("ARGB_4444") == 0) {m_view.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);}
		} else {
			m_view.PDFSetBmpFormat(Bitmap.Config.RGB_565);
		}
		m_asset_stream = new PDFAssetStream();
		m_asset_stream.open(this.getAssets(), "zoom.pdf");
		m_doc = new Document();
		// The asset is opened with an empty password, and the result code alone decides what
		// follows.
		ProcessOpenResult(m_doc.OpenStream(m_asset_stream, ""));
		setContentView(m_layout);
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
	public void onResume() {
		super.onResume();
		// m_doc is null here after onSaveInstanceState has bundled it, so the reference is taken
		// back from the view.
		if( m_doc == null )
			m_doc = m_view.PDFGetDoc();
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The view position is always saved, but the document only when need_save_doc is set.
		m_view.BundleSavePos(outState);
		if( need_save_doc && m_doc != null )
		{
			Document.BundleSave(outState, m_doc);
			// Dropping the reference keeps onDestroy from closing a document that was just written
			// into the Bundle.
			m_doc = null;
		}
	}
	
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A document is rebuilt from the Bundle only when none is held; otherwise only the
		// position is restored.
		if( m_doc == null )
		{
			m_doc = Document.BundleRestore(savedInstanceState);
			m_view.PDFOpen(m_doc, this);
			m_controller = new PDFViewController(m_layout, m_view);
			// Later saves must bundle the document again, since it now lives only in this
			// activity.
			need_save_doc = true;
		}
		m_view.BundleRestorePos(savedInstanceState);
	}

    @Override
	public void onBackPressed() {
		// The controller handles back first; the activity acts only when there is no controller or
		// the controller returns true.
		if( m_controller == null || m_controller.OnBackPressed() )
		{
			// With no page modified, back behaves as usual; otherwise a dialog asks first, and Yes
			// saves before leaving.
			if( m_modified )
			{
				TextView tv = new TextView(this);
				tv.setText("Document modified\r\nDo you want save it?");
				new AlertDialog.Builder(this)
				.setTitle("Exiting")
				.setView(tv)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						m_doc.Save();
						// The qualified super call runs Activity's handler, so the dialog does not
						// re-enter this override.
						ZoomTestActivity.super.onBackPressed();
					}})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						ZoomTestActivity.super.onBackPressed();
					}}).show();
			}
			else
				super.onBackPressed();
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onDestroy()
	{
		// The view is closed before its document, and the streams only after the document that
		// read from them.
		if( m_doc != null )
		{
			m_view.PDFClose();
			m_doc.Close();
			m_doc = null;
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
		super.onDestroy();
	}

	@Override
	public void onPDFPageRendered(int pageno) {
		
	}

	@Override
	public void onPDFCacheRendered(int pageno) {
		
	}

	@Override
	public void OnPDFPageModified(int pageno) {
		// Read by onBackPressed to decide whether to ask about saving.
		m_modified = true;
	}

	@Override
	public void OnPDFPageChanged(int pageno) {
		// The controller exists only after OpenTask finishes or state is restored, so earlier page
		// changes are dropped.
		if( m_controller != null )
			m_controller.OnPageChanged(pageno);
	}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout child, float x, float y) {
		return false;
	}

	@Override
	public void OnPDFBlankTapped() {
		if( m_controller != null )
			m_controller.OnBlankTapped();
	}

	@Override
	public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {
	}

	@Override
	public void OnPDFSelectEnd(final String text) {
		// The dialog's radio group chooses between copying the selection and one of the markup
		// types.
		LinearLayout menu = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dlg_text, null);
		final RadioGroup rad_group = menu.findViewById(R.id.rad_group);
		final Activity act = this;
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(act);
		adBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dlg, int which) {
				boolean ret = false;
				// Copying is checked before CanSave, so text can be copied even from a document
				// that cannot be written.
				if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy )
				{ //copy to ClipBoard
					Toast.makeText(act, "todo copy text:" + text, Toast.LENGTH_SHORT).show();
					ClipboardManager cb_mgr = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					cb_mgr.setPrimaryClip(ClipData.newPlainText("Radaee", text));
				}
				else	
				{
					// Markups need a writable document; otherwise the selection is ended and the
					// dialog closed without changes.
					if(!m_doc.CanSave()) {
						 Toast.makeText(act, "can't write or encrypted!", Toast.LENGTH_SHORT).show();
						 dlg.dismiss();
						 if(m_controller != null) {
							 m_controller.OnSelectEnd();
						 }
						return;
					}
				
					if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy )
					{ //copy to ClipBoard
						Toast.makeText(act, "todo copy text:" + text, Toast.LENGTH_SHORT).show();
						ClipboardManager cb_mgr = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						cb_mgr.setPrimaryClip(ClipData.newPlainText("Radaee", text)); 
						ret = false;
					}
					// markup types: 0 highlight, 1 underline, 2 strikeout, 4 squiggly
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_highlight )
					{
						ret = m_view.PDFSetSelMarkup(0);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_underline )
					{
						ret = m_view.PDFSetSelMarkup(1);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_strikeout )
					{
						ret = m_view.PDFSetSelMarkup(2);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_squiggly )
					{
						ret = m_view.PDFSetSelMarkup(4);
					}
					// Also true when no option is checked, since ret keeps its initial false and
					// the toast appears.
					if( ( ret == false ) )
					{
						Toast.makeText(act, "add annotation failed!", Toast.LENGTH_SHORT).show();
					}					
	 			}
				dlg.dismiss();
				// OK always ends the selection in the controller, while Cancel only dismisses the
				// dialog.
				if( m_controller != null )
					m_controller.OnSelectEnd();
			}
		});
		adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		});
		adBuilder.setTitle("Process selected text");
		// The dialog can close only through its buttons.
		adBuilder.setCancelable(false);
		adBuilder.setView(menu);
		Dialog dlg = adBuilder.create();
		dlg.show();
	}

	@Override
	public void onPDFSearchFinished(boolean success) {
		
	}

	@Override
	public void OnPDFOpenURI(String uri) {
		try
		{
			// Any exception from startActivity, such as no app handling the URI, is caught and
			// shown as a toast instead.
			Intent viewIntent = new Intent();
			viewIntent.setAction(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(uri));
			startActivity(viewIntent);
		}
		catch( Exception e)
		{
			Toast.makeText(this, "todo: open url:" + uri, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnPDFOpenJS(String js)
	{
		// Scripts, movies, sounds, attachments and 3D content only produce a toast here.
		Toast.makeText(this, "todo: execute java script", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenMovie(String path)
	{
		Toast.makeText(this, "todo: play movie", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenSound(int[] rate, String path)
	{
		Toast.makeText(this, "todo: play sound", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpenAttachment(String path)
	{
		Toast.makeText(this, "todo: treat attachment", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFOpen3D(String path) {
		Toast.makeText(this, "todo: play 3D module", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFZoomEnd() {
		
	}

	@Override
	public void OnPDFZoomStart() {
		
	}

	/**
	 * Loads the document's page sizes on a worker thread, then opens the view on the UI thread; a
	 * progress dialog appears only if loading takes longer than one second.
	 */
	class OpenTask extends AsyncTask<Void, Integer, Integer> {		
		private ProgressDialog dlg;
		private boolean need_save;
		private Handler handler;
		private Runnable runable;
		OpenTask(boolean _need_save) {
			need_save = _need_save;
		}
		@Override
		protected Integer doInBackground(Void ... voidobjs){
			m_doc.GetPagesMaxSize();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The Handler is created in onPreExecute, on the UI thread, so the delayed runnable
			// shows the dialog on that thread.
			handler = new Handler();
				runable = new Runnable()
				{
					public void run() { dlg = ProgressDialog.show(ZoomTestActivity.this, "Please wait", "Loading PDF file...", true); } 
				};
			// With a 1000 ms delay, a load that finishes in about 300 ms never shows the dialog.
			handler.postDelayed(runable, 1000);
		}

		@Override
		protected void onPostExecute(Integer result) {
			m_view.PDFOpen(m_doc, ZoomTestActivity.this);
			m_controller = new PDFViewController(m_layout, m_view);
			need_save_doc = need_save;
			// If the dialog never appeared, removing the pending runnable stops it from showing
			// after loading has finished.
			if( dlg != null ) dlg.dismiss();
			else handler.removeCallbacks(runable);
		}		
	}
}
