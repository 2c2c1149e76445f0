package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.BrowserActivity;
import com.ixbevo.universalreader.event.PageChangeEvent;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Pages through issue banners. Positions repeat through InfinitePagerAdapter.
 */
public class BannerAdapter extends InfinitePagerAdapter {
	/**
	 * The {@link android.content.Context} of the application that uses this
	 * adapter
	 */
	private final Context mContext;

	/**
	 * Stores the list of issues that this adapter displays to the user
	 */
	private List<Issue> mList;

	/**
	 * Stores the {@link android.view.LayoutInflater} used to inflate template
	 * view for each issue
	 */
	private final LayoutInflater mInflater;

	/**
	 * Constructs a new {@link BannerAdapter} using the specified
	 * {@link android.content.Context} .
	 * 
	 * @param context
	 *            The {@link android.content.Context} for the new
	 *            {@link BannerAdapter}
	 */
	public BannerAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View inflatedView, ViewGroup viewGroup) {
		final ViewHolder holder;

		if (inflatedView != null)
			holder = (ViewHolder) inflatedView.getTag();
		else {
			inflatedView = mInflater.inflate(
					R.layout.fragment_template, viewGroup, false);

			holder = new ViewHolder();
			holder.image = (ImageView) inflatedView
					.findViewById(R.id.imageTop);
			inflatedView.setTag(holder);
		}
		// The position arrives already reduced modulo getItemCount(), so it is within mList.
		final Issue issue = mList.get(position);
		holder.position = position;
		Picasso.with(mContext).load(issue.getLargeImageURL()).into(holder.image);

		// Sections other than "adv" post a PageChangeEvent, and "adv" opens the download URL in
		// BrowserActivity. Any exception, such as one from a null section, is swallowed, and a
		// reused view then keeps no listener of another issue.
		holder.image.setOnClickListener(null);
		try {
			if (!issue.getSection().equals("adv")) {
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
							EventBus.getDefault().post(new PageChangeEvent(issue.getSection(), issue.getTitle()));
					}
				});
			} else {
				
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popupAdv(issue.getDownloadURL());
					}
				});
			}
		} catch (Exception errMsg) {
		}

		return inflatedView;
	}

	@Override
	public int getItemCount() {
		// Counts as empty until setDataList receives a non-empty list.
		return mList == null ? 0 : mList.size();
	}

	public void popupAdv(String advURL) {

		Intent i = new Intent(mContext, BrowserActivity.class);
		i.putExtra("URL", advURL);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(i);
	}

	public void setDataList(List<Issue> sunspots) {
		// A null or empty list is ignored, so the previous list stays shown.
		if (sunspots == null || sunspots.size() == 0)
			return;
		mList = sunspots;
		notifyDataSetChanged();
	}

	/**
	 * Only need to hold a view and position (to align click event with its
	 * resources)
	 */
	private static class ViewHolder {
		public int position;
		ImageView image;
	}
}
