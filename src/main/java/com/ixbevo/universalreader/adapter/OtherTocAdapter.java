/*
 * Binds OtherToc entries to list rows, caching each row's child views in a ViewHolder stored as
 * the row's tag so recycled rows skip the lookups. The hosting activity must be a
 * TocOtherActivity, because the constructor casts the context to it and the row buttons forward
 * their clicks to it as URL opening, page jumps or phone calls. Entries of type "articles" show
 * only the page-number button. Other entries show the URL and phone buttons only when those values
 * are non-empty.
 */
package com.ixbevo.universalreader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.OtherToc;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.TocOtherActivity;

import java.util.ArrayList;

public class OtherTocAdapter extends ArrayAdapter<OtherToc> {

	private final Activity context;
	private TocOtherActivity activity;
	private ArrayList<OtherToc> toc;
	private String lastCategory = "";
	private LayoutInflater mInflater;

	public OtherTocAdapter(Activity context, ArrayList<OtherToc> toc,
			Integer type) {
		super(context, R.layout.toc_list, toc);
		this.context = context;
		this.toc = toc;
		// This cast throws ClassCastException at construction if the adapter is created from any
		// other Activity type.
		this.activity = (TocOtherActivity) this.context;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and its views are looked up only when the list has no recycled row to
		// hand back.
		if (rowView == null) {
			rowView = this.mInflater.inflate(R.layout.other_toc_itemlist,
					parent, false);

			holder = new ViewHolder();
			holder.mTitle = rowView.findViewById(R.id.txtTitle);
			holder.mCategory = rowView.findViewById(R.id.txtCategory);
			holder.mAuthor = rowView.findViewById(R.id.txtAuthor);
			holder.mPageNo = rowView.findViewById(R.id.txtPageNo);
			holder.mButtonUrl = rowView.findViewById(R.id.btn_url);
			holder.mButtonTel = rowView.findViewById(R.id.btn_tel);
			holder.mButtonPageNo = rowView.findViewById(R.id.btn_PageNo);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		holder.mCategory.setText(toc.get(position).getCategory());

		holder.mTitle.setText(toc.get(position).getTitle() + " "
				+ toc.get(position).getSubheader());
		holder.mAuthor.setText(toc.get(position).getAuthor());
		holder.mPageNo.setText(toc.get(position).getDisplayPageNo());

		// getType() must be non-null here, or equals throws; only the exact string "articles"
		// selects the page-number layout.
		if (this.toc.get(position).getType().equals("articles")) {
			holder.mButtonUrl.setVisibility(View.GONE);
			holder.mButtonPageNo.setVisibility(View.VISIBLE);
			holder.mButtonTel.setVisibility(View.GONE);
		} else {
			// All three buttons are hidden first because a recycled row may still carry the
			// visibility set for a different entry.
			holder.mButtonUrl.setVisibility(View.GONE);
			holder.mButtonTel.setVisibility(View.GONE);
			holder.mButtonPageNo.setVisibility(View.GONE);

			if (!this.toc.get(position).getUrl().equals("")) {
				holder.mButtonUrl.setVisibility(View.VISIBLE);
			}
			if (!this.toc.get(position).getTel().equals("")) {
				holder.mButtonTel.setVisibility(View.VISIBLE);
				// The phone number is captured when the row is bound, so the click dials the value
				// shown for this entry.
				setOnClick(holder.mButtonTel, this.toc.get(position).getTel());
			}
		}

		// The listener is replaced on every bind so that it reads the entry at the current
		// position rather than the one a recycled row first showed. A click opens the URL when it
		// is non-empty and then calls PDFGotoPage with the entry's page number.
		holder.mButtonUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!OtherTocAdapter.this.toc.get(position).getUrl().equals("")) {
					((TocOtherActivity) OtherTocAdapter.this.context)
							.onUrl(OtherTocAdapter.this.toc.get(position)
									.getUrl());
				}
				((TocOtherActivity) OtherTocAdapter.this.context)
						.PDFGotoPage(OtherTocAdapter.this.toc.get(position).getPageno());
			}
		});

		// An empty category hides the label entirely, so the row takes no space for it.
		if (toc.get(position).getCategory().equals("")) {
			holder.mCategory.setVisibility(View.GONE);
		} else {
			holder.mCategory.setVisibility(View.VISIBLE);
		}
		this.lastCategory = this.toc.get(position).getCategory();

		return rowView;
	}

	private void setOnClick(ImageView btn, final String val) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TocOtherActivity) OtherTocAdapter.this.context)
						.phoneCall(val);
			}
		});
	}

	static class ViewHolder {
		TextView mCategory;
		TextView mTitle;
		TextView mAuthor;
		TextView mPageNo;
		ImageView mButtonUrl;
		ImageView mButtonTel;
		LinearLayout mButtonPageNo;
	}
}
