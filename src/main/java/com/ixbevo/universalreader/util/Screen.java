/*
 * Reports device traits from a Context: a tablet flag read once from the isTablet boolean
 * resource, the logical density as an int, and the default display size in pixels. getDensity and
 * getSize cast the Context to Activity, so it must be one.
 */
package com.ixbevo.universalreader.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ixbevo.universalreader.R;

public class Screen {

	private Context mContext;
	boolean tabletSize;

	public Screen(Context context) {
		mContext = context;
		tabletSize = mContext.getResources().getBoolean(R.bool.isTablet);
	}

	public Boolean isTablet() {
		return tabletSize;
	}

	public Integer getDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		float logicalDensity = mContext.getResources().getDisplayMetrics().density;
		// The cast truncates, so a density of 1.5 gives 1 and 2.625 gives 2.
		int density = (int) logicalDensity;

		return density;
	}

	public Point getSize() {
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

}
