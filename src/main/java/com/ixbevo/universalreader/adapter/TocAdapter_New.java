/*
 * Binds table-of-contents entries to list rows and routes each row's buttons to the hosting
 * TocActivity. The constructor loads the section's content JSON for the given date once into
 * articleList, and the detail button later searches it by article id to fill the detail screen.
 * Rows of type "article" show voice, share and detail buttons, while other rows show a link or
 * phone button depending on which field is non-empty. The voice button checks the article id
 * shared through the application's text-to-speech object to decide whether to stop, switch or
 * start reading, and onDestroy drops any start still waiting in the handler.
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
import android.widget.TextView;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.Toc;
import com.ixbevo.universalreader.activities.ArticleDetailActivity;
import com.ixbevo.universalreader.activities.TocActivity;
import com.ixbevo.universalreader.util.OpenJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The context passed in must be a TocActivity, because the constructor casts it and the click
 * handlers call its onVoice, offVoice, onShare, onUrl and phoneCall.
 */
public class TocAdapter_New extends ArrayAdapter<Toc> {
    private final Activity mContext;
    private HKEJApplication application;
    private TocActivity activity;
    private ArrayList<Toc> toc;
    private LayoutInflater mInflater;
    private Integer pageno;
    private Handler handler;
    /**
     * Delay in milliseconds before a newly chosen article starts after the current one is stopped;
     * START is the message code, so removeMessages(START) cancels only these queued starts.
     */
    private static final int START_DELAY = 500;
    private static final int START = 1;
    /**
     * Parsed content file from readTOCContent, shaped as pages[].articles[] with CMS_articleId and
     * content fields, which readArticle walks.
     */
    protected JSONObject articleList;

    public TocAdapter_New(Activity context, ArrayList<Toc> toc, Integer pageno, String date, String section) {
        super(context, R.layout.toc_list, toc);
        // Starts reading the article at the given position after a delay
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj carries the boxed row position that the voice button's onClick put
                // there.
                final int position = (int) msg.obj;
                activity.onVoice(position);
            }
        };
        this.mContext = context;
        this.pageno = pageno;
        this.toc = toc;
        this.activity = (TocActivity) context;
        this.mInflater = LayoutInflater.from(context);
        this.application = HKEJApplication.getInstance();
        // Loaded once per adapter, so every detail click searches this same object instead of
        // rereading the file.
        this.articleList = readTOCContent(context, date, section);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Final copy captured by the listeners below; since they are set again on every bind, a
        // recycled row always acts on the position it currently shows.
        final int mPosition = position;
        ViewHolder holder;
        // Only a newly inflated row looks up its child views; recycled rows get them back from the
        // tag.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.toc_itemlist, parent, false);
            holder = new ViewHolder();
            holder.mTitle = rowView.findViewById(R.id.txtTitle);
            holder.mVoice = rowView.findViewById(R.id.btn_voice);
            holder.mShare = rowView.findViewById(R.id.btn_share);
            holder.mURL = rowView.findViewById(R.id.btn_url);
            holder.mTel = rowView.findViewById(R.id.btn_tel);
            holder.mAuthorColumn = rowView.findViewById(R.id.txtAuthorColumn);
            holder.mDetail = rowView.findViewById(R.id.btn_detail);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.mTitle.setText(toc.get(position).getTitle() + " " + toc.get(position).getSubhead());
        // The author line shows only when both author and column name are non-empty, e.g. author
        // "A" and column "B" give "A | B"; if either is empty the line is hidden.
        if(!toc.get(position).getAuthor().equals("") && !toc.get(position).getColumnName().equals("")) {
            holder.mAuthorColumn.setText(toc.get(position).getAuthor() + " | " + toc.get(position).getColumnName());
            holder.mAuthorColumn.setVisibility(View.VISIBLE);
        }else
            holder.mAuthorColumn.setVisibility(View.GONE);

        // Colors and icon are reset first because a recycled row may still be red with the "on"
        // icon from the item it showed before.
        holder.mTitle.setTextColor(Color.WHITE);
        holder.mVoice.setImageResource(R.drawable.btn_voice_off);
        // The row is highlighted when its article id equals the id currently being read aloud.
        if(application.myTextToSpeech.getTTSArticleID() != null && application.myTextToSpeech.getTTSArticleID().equals(toc.get(position).getArticleId())){
            holder.mTitle.setTextColor(Color.RED);
            holder.mVoice.setImageResource(R.drawable.btn_voice_on);
        }

        if (toc.get(position).getType().equals("article")) {
            // Shown again, since the row may be recycled from an ad row.
            holder.mVoice.setVisibility(View.VISIBLE);
            holder.mShare.setVisibility(View.VISIBLE);
            holder.mDetail.setVisibility(View.VISIBLE);
            holder.mURL.setVisibility(View.GONE);
            holder.mTel.setVisibility(View.GONE);
        } else {
            holder.mVoice.setVisibility(View.GONE);
            holder.mShare.setVisibility(View.GONE);
            holder.mDetail.setVisibility(View.GONE);

            // The link takes priority: if both URL and phone number are set, only the link button
            // shows. Only the phone button's listener is bound here; the link listener is set
            // further down for every row.
            if (!toc.get(position).getUrl().equals("")) {
                holder.mURL.setVisibility(View.VISIBLE);
                holder.mTel.setVisibility(View.GONE);
            } else if (!toc.get(position).getTel().equals("")) {
                holder.mTel.setVisibility(View.VISIBLE);
                holder.mURL.setVisibility(View.GONE);
                setOnClick(holder.mTel, toc.get(position).getTel());
            } else {
                holder.mTel.setVisibility(View.GONE);
                holder.mURL.setVisibility(View.GONE);
            }
        }

        final ViewHolder mHolder=holder;
        holder.mVoice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TocActivity activity = (TocActivity) mContext;
                // Three cases: tapping the row being read stops it and clears the id; tapping
                // another row while something plays stops it and queues the new one after
                // START_DELAY, dropping any earlier queued start so only the last tap takes
                // effect; with nothing playing, the row is highlighted and reading starts at once.
                if(application.myTextToSpeech.getTTSArticleID() != null) {
                    activity.offVoice();
                    if(application.myTextToSpeech.getTTSArticleID().equals(toc.get(mPosition).getArticleId())) {
                        mHolder.mTitle.setTextColor(Color.WHITE);
                        mHolder.mVoice.setImageResource(R.drawable.btn_voice_off);
                        // Clearing the id makes the next tap take the "nothing playing" path.
                        application.myTextToSpeech.setTTSArticleID(null);
                    }else {
                        handler.removeMessages(START);
                        Message msg = handler.obtainMessage();
                        msg.what = START;
                        msg.obj = mPosition;
                        handler.sendMessageDelayed(msg, START_DELAY);
                    }
                }else{
                    mHolder.mTitle.setTextColor(Color.RED);
                    mHolder.mVoice.setImageResource(R.drawable.btn_voice_on);
                    activity.onVoice(mPosition);
                }
            }
        });

        holder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof TocActivity)
                    ((TocActivity) mContext).onShare(toc.get(mPosition).getArticleId(), toc.get(mPosition).getTitle());
            }
        });

        holder.mURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof TocActivity && !toc.get(mPosition).getUrl().equals(""))
                    ((TocActivity) mContext).onUrl(toc.get(mPosition).getUrl());
            }
        });

        holder.mDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ArticleDetailActivity.class);
                // Same rule as the displayed author line, with an empty string when either part is
                // missing.
                i.putExtra("author", (!toc.get(mPosition).getAuthor().equals("") && !toc.get(mPosition).getColumnName().equals("")? toc.get(mPosition).getAuthor() + " | " + toc.get(mPosition).getColumnName(): ""));
                i.putExtra("title", toc.get(mPosition).getTitle() + " " + toc.get(mPosition).getSubhead());
                // readArticle yields "" when the id is not found; the replace turns each literal
                // backslash-n pair of characters into a blank line between paragraphs.
                i.putExtra("content", readArticle(toc.get(mPosition).getArticleId()).replace("\\n", "\n\n"));
                mContext.startActivity(i);
            }
        });

        return rowView;
    }

    /**
     * Binds the number captured at bind time, so a recycled row dials the number it currently
     * shows.
     */
    private void setOnClick(ImageView view, final String tel) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TocActivity) mContext).phoneCall(tel);
            }
        });
    }

    private JSONObject readTOCContent(Context context, String date, String category) {
        String fileName = date + "_" + category + "_content.json";
        // For date D and category C the file is filesDir/C/Pdf/D/D_C_content.json.
        String aFilePath = context.getFilesDir().toString() + "/" + category + "/Pdf/" + date + "/" + fileName;
        return new OpenJSON(aFilePath).read();
    }

    /**
     * Linear search through every page's articles, returning the first match; a missing key or any
     * other exception is printed and the method falls through to "".
     */
    private String readArticle(String articleId) {
        try {
            JSONArray pages = articleList.getJSONArray("pages");
            for (int a = 0; a < pages.length(); a++) {
                JSONArray articles = pages.getJSONObject(a).getJSONArray("articles");
                for (int b = 0; b < articles.length(); b++) {
                    if (articles.getJSONObject(b).getString("CMS_articleId").equals(articleId))
                        return articles.getJSONObject(b).getString("content");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void onDestroy() {
        handler.removeMessages(START);
    }

    /**
     * Child views of one row, cached in the row's tag.
     */
    static class ViewHolder {
        TextView mTitle;
        ImageView mVoice;
        ImageView mURL;
        ImageView mTel;
        ImageView mShare;
        TextView mAuthorColumn;
        ImageView mDetail;
    }
}
