/*
 * Builds the rows of a monthly issue's table of contents, each with category, title and subheader,
 * author and page number, plus buttons for text-to-speech, article details, a URL or page jump,
 * and a phone call. The issue's content JSON is read once in the constructor and searched later
 * when a detail button opens ArticleDetailActivity with the article text. Speech state lives in
 * the application's myTextToSpeech and is driven through the TocMonthlyActivity host, with
 * switches between articles sent as a delayed Handler message that onDestroy cancels.
 */
package com.ixbevo.universalreader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.OtherToc;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.ArticleDetailActivity;
import com.ixbevo.universalreader.activities.TocMonthlyActivity;
import com.ixbevo.universalreader.util.OpenJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyTocAdapter extends ArrayAdapter<OtherToc> {

	private LayoutInflater mInflater;
	private ArrayList<OtherToc> toc;
	private HKEJApplication application;
	private TocMonthlyActivity activity;
	private String lastCategory = "";
	private Integer pageno;
	protected JSONObject articleList;
	private final Activity mContext;
	/**
	 * When true, every row is drawn unhighlighted even if its article is being spoken.
	 */
	private boolean clearSelectedItem;

	private static final int START = 1;
	/**
	 * Milliseconds to wait before starting speech on a newly chosen article.
	 */
	private static final int START_DELAY = 500;

	/**
	 * The context must be a TocMonthlyActivity, since it is cast here and in the click handlers.
	 */
	public MonthlyTocAdapter(Activity context, ArrayList<OtherToc> datas, Integer pageno, String issueName, String productid) {

		super(context, R.layout.toc_list, datas);
		this.mContext = context;
		this.toc = datas;
		this.activity = (TocMonthlyActivity) context;
		this.mInflater = LayoutInflater.from(context);
		this.application = HKEJApplication.getInstance();
		this.articleList = readTOCContent(context, issueName, productid);
	}

	public void clearSelectedItem(boolean clear) {
		clearSelectedItem = clear;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.monthly_toc_itemlist,
					parent, false);
			holder = new ViewHolder();
			holder.mTitle = convertView.findViewById(R.id.txtTitle);
			holder.mVoice = convertView.findViewById(R.id.btn_voice);
			holder.mCategory = (TextView) convertView
					.findViewById(R.id.txtCategory);
			holder.mAuthor = convertView.findViewById(R.id.txtAuthor);
			holder.mPageNo = convertView.findViewById(R.id.txtPageNo);
			holder.mButtonUrl = (ImageView) convertView
					.findViewById(R.id.btn_url);
			holder.mButtonTel = (ImageView) convertView
					.findViewById(R.id.btn_tel);
			holder.mButtonPageNo = (LinearLayout) convertView
					.findViewById(R.id.btn_PageNo);
			holder.mDetail = convertView.findViewById(R.id.btn_detail);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mCategory.setText(toc.get(position).getCategory());
		holder.mTitle.setText(toc.get(position).getTitle() + " " + toc.get(position).getSubheader());
		holder.mAuthor.setText(toc.get(position).getAuthor());
		holder.mPageNo.setText(toc.get(position).getDisplayPageNo());

        // Reset to the plain state first because rows are recycled; the checks below then apply
        // the highlight only where it belongs.
        holder.mTitle.setTextColor(Color.WHITE);
        holder.mVoice.setImageResource(R.drawable.btn_voice_off);

        if (toc.get(position).getArticleId().equals("")) {
			holder.mVoice.setVisibility(View.GONE);
			holder.mDetail.setVisibility(View.GONE);
		} else {
			// Shown again, since the row may be recycled from an ad row.
			holder.mVoice.setVisibility(View.VISIBLE);
			holder.mDetail.setVisibility(View.VISIBLE);
		}

        // The row whose article id equals the one being spoken is shown red with the voice-on
        // icon.
        if (application.myTextToSpeech.getTTSArticleID() != null
                && application.myTextToSpeech.getTTSArticleID()
                .equals(toc.get(position).getArticleId())) {
            holder.mTitle.setTextColor(Color.RED);
            holder.mVoice.setImageResource(R.drawable.btn_voice_on);
        }

        // Applied after the highlight so it wins over it.
        if (clearSelectedItem) {
        	holder.mTitle.setTextColor(Color.WHITE);
            holder.mVoice.setImageResource(R.drawable.btn_voice_off);
        }

		// Article rows show only the page-number button; any other type shows the URL and phone
		// buttons only when their values are non-empty.
		if (toc.get(position).getType().equals("article")) {
			holder.mButtonUrl.setVisibility(View.GONE);
			holder.mButtonPageNo.setVisibility(View.VISIBLE);
			holder.mButtonTel.setVisibility(View.GONE);
		} else {
			holder.mButtonUrl.setVisibility(View.GONE);
			holder.mButtonTel.setVisibility(View.GONE);
			holder.mButtonPageNo.setVisibility(View.GONE);
			if (!toc.get(position).getUrl().equals(""))
				holder.mButtonUrl.setVisibility(View.VISIBLE);
			if (!toc.get(position).getTel().equals("")) {
				holder.mButtonTel.setVisibility(View.VISIBLE);
				// Tel
				setOnClick(holder.mButtonTel,
						toc.get(position).getTel());
			}
		}
		holder.mButtonUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the URL when there is one, then always jumps the PDF to the entry's page.
				if (!toc.get(position).getUrl().equals(""))
					((TocMonthlyActivity) mContext).onUrl(toc.get(position)
							.getUrl());
				((TocMonthlyActivity) mContext).PDFGotoPage(toc
						.get(position).getPageno());
			}
		});

		// A final copy so the anonymous listener can change this row's views.
		final ViewHolder mHolder = holder;
		holder.mVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TocMonthlyActivity act = ((TocMonthlyActivity) mContext);
				// With an article already speaking, the host's offVoice runs first; if the spoken
				// id still matches this row, the row is reset and the id cleared, otherwise a
				// start for this row is queued after START_DELAY.
				if (application.myTextToSpeech.getTTSArticleID() != null) {
					act.offVoice();
					if (application.myTextToSpeech.getTTSArticleID() != null
							&& application.myTextToSpeech.getTTSArticleID()
							.equals(toc.get(position).getArticleId())) {
						mHolder.mTitle.setTextColor(Color.WHITE);
                        mHolder.mVoice.setImageResource(R.drawable.btn_voice_off);
						application.myTextToSpeech.setTTSArticleID(null);
					} else {
						// Start the new article after a delay, dropping any start still pending
						handler.removeMessages(START);
						Message message = handler.obtainMessage();
						message.what = START;
						// The row position rides in msg.obj and is handed to onVoice by the
						// handler.
						message.obj = position;
						handler.sendMessageDelayed(message, START_DELAY);
					}
				} else {
					// Nothing is speaking, so speech starts at once and this row is highlighted
					// right away.
					mHolder.mTitle.setTextColor(Color.RED);
                    mHolder.mVoice.setImageResource(R.drawable.btn_voice_on);
					act.onVoice(position);
				}
			}
		});
		// An empty category hides its label, so the row takes no space for it.
		if (toc.get(position).getCategory().equals("")){
			holder.mCategory.setVisibility(View.GONE);
		} else {
			holder.mCategory.setVisibility(View.VISIBLE);
		}

		lastCategory = toc.get(position).getCategory();
		holder.mDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, ArticleDetailActivity.class);
				intent.putExtra("author", toc.get(position).getAuthor());
				intent.putExtra("title", toc.get(position).getTitle() + " " + toc.get(position).getSubheader());
				// Each two-character backslash-n sequence in the stored text becomes two line
				// breaks, putting a blank line between paragraphs.
				intent.putExtra("content", readArticle(toc.get(position).getArticleId()).replace("\\n","\n\n"));
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private void setOnClick(ImageView button, String tel) {
		final String phoneNumber = tel;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((TocMonthlyActivity) mContext).phoneCall(phoneNumber);
			}
		});
	}

	static class ViewHolder {
		TextView mTitle;
		ImageView mVoice;
		LinearLayout mButtonPageNo;
		TextView mAuthor;
		TextView mPageNo;
		TextView mCategory;
		ImageView mButtonTel;
		ImageView mButtonUrl;
		ImageView mDetail;
	}

	private JSONObject readTOCContent(Context context, String issueno, String productid) {

		// For example issueno "123" and productid "abc" give <files
		// dir>/abc/Pdf/123/123_abc_content.json.
		String filename = issueno + "_" + productid + "_" + "content.json";
		String path = context.getFilesDir().toString() + "/" + productid + "/Pdf/" + issueno + "/"+ filename;
		OpenJSON openjson = new OpenJSON(path);
		JSONObject articleList = openjson.read();
		return articleList;
	}

	private String readArticle(String articleid) {
		String content = "";
		try {   //Search the first article which matches articleid, and return its content.
			JSONArray pages = articleList.getJSONArray("pages");
			for (int pageNo = 0; pageNo < pages.length(); pageNo++) {
				JSONArray articles = pages.getJSONObject(pageNo).getJSONArray("articles");
				for (int articleNo = 0; articleNo < articles.length(); articleNo++) {
					if (articles.getJSONObject(articleNo).getString("CMS_articleId").equals(articleid)) {
						return articles.getJSONObject(articleNo).getString("content");
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing key, ends the search and falls through to return
			// the empty string, the same as when no article matches.
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * adapter, so onVoice runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The position arrives boxed as an Integer and is unboxed by the cast.
			int position = (int) msg.obj;
			activity.onVoice(position);

		}
	};

	public void onDestroy() {
		// Drops a queued start so onVoice is not called for it after this runs.
		handler.removeMessages(START);
	}
}
