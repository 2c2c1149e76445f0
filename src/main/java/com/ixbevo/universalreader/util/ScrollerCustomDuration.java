/*
 * Scroller whose five-argument startScroll scales the requested duration by a factor set through
 * setScrollDurationFactor. The factor defaults to 1, which leaves durations unchanged until
 * another factor is set.
 */
package com.ixbevo.universalreader.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * custom scroll duration
 */
public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
	public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int, so a factor of 2 turns 250 ms into 500 ms and 0.5 turns
        // 333 ms into 166 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }

}
