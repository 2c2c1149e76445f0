/*
 * A ViewPager whose auto-advance is one Runnable that reposts itself on the view's handler.
 * Nothing moves until startAutoScroll is called, and detaching from the window stops the loop. The
 * constructor swaps ViewPager's private scroller for a ScrollerCustomDuration through reflection.
 * setAdapter puts the pager on the middle item, so the user can swipe both ways from the start.
 */
package com.ixbevo.universalreader;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.ixbevo.universalreader.util.ScrollerCustomDuration;

import java.lang.reflect.Field;

/**
 * A ViewPager that turns to the next page by itself every auto-scroll interval, starting in the
 * middle of an adapter that repeats its items (InfinitePagerAdapter), and wrapping back there at
 * the end. Page turns are slowed by ScrollerCustomDuration.
 */
public class InfiniteViewPager2 extends ViewPager {

    /**
     * Delay in milliseconds between turns. A new value is used from the next post onward.
     */
    private long autoScrollTime = 4000;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With no adapter or only one page nothing moves, but the runnable still reposts
            // itself below.
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                // Past the last item it jumps back to the middle without animation. For example,
                // with 10 items, item 9 gives next 10, which is at least 10, so it jumps to item
                // 5.
                if (next >= adapter.getCount())
                    setCurrentItem(adapter.getCount() / 2, false);
                else
                    setCurrentItem(next, true);
            }
            // Reposting here keeps the loop alive until removeCallbacks is called.
            postDelayed(this, autoScrollTime);
        }
    };

    public InfiniteViewPager2(Context context) {
        this(context, null);
    }

    public InfiniteViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Reflection on ViewPager's private field. If the field is missing or not writable,
            // the exception is caught and the stock scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            ScrollerCustomDuration customScroller = new ScrollerCustomDuration(context);
            customScroller.setScrollDurationFactor(3);
            scroller.set(this, customScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Integer division picks the middle: 10 items start at 5, 7 items at 3.
        if (adapter != null)
            setCurrentItem(adapter.getCount() / 2, false);
    }

    public void setAutoScrollTime(long autoScrollTime) {
        this.autoScrollTime = autoScrollTime;
    }

    public void startAutoScroll() {
        // Removing first keeps repeated calls from stacking a second loop that would double the
        // turn rate.
        removeCallbacks(autoScroll);
        postDelayed(autoScroll, autoScrollTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        // After the view is attached again, startAutoScroll must be called to restart the loop.
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }
}
