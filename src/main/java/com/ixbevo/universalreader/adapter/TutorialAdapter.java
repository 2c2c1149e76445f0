/*
 * Pages through a fixed array of drawable resource ids, inflating one tutorial_item view per page.
 * instantiateItem sets the image, adds the view to the ViewPager and returns that view as the page
 * key, which isViewFromObject compares by identity and destroyItem removes. getBitmapFromAssets
 * decodes an asset file into a bitmap and is separate from the paging.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevo.universalreader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TutorialAdapter extends PagerAdapter {

	private ArrayList<String> list;
	private LayoutInflater inflater;
	private Context mContext;
	private ImageView tutorialImage;
	int[] imageArray;

	public TutorialAdapter(Context context, int[] imageArray) {
		this.mContext = context;
		this.list=list;
		this.imageArray=imageArray;
	}

	@Override
	public int getCount() {
		return imageArray.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the inflated view itself, so identity is enough; the cast expects the
		// layout root to be a LinearLayout.
		return view == ((LinearLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.tutorial_item, container,
				false);

		tutorialImage = itemView.findViewById(R.id.tutorialImage);
		// The pager asks only for positions 0 to getCount() - 1, which index imageArray directly.
		tutorialImage.setImageResource(imageArray[position]);

		((ViewPager) container).addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}

	/**
	 * Opens the named asset through the context's AssetManager and decodes it; an IOException from
	 * open is printed rather than thrown.
	 */
	public Bitmap getBitmapFromAssets(String fileName) {
		AssetManager assetManager = mContext.getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		bitmap = BitmapFactory.decodeStream(istr);

		return bitmap;
	}
}
