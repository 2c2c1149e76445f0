/*
 * A custom view that draws a row of dots for a bound ViewPager and marks the selected page.
 * setViewPager registers the view as the pager's page-change listener, and onPageSelected updates
 * currentPage and redraws. Every pager callback is passed on to the optional listener set through
 * setOnPageChangeListener. onDraw reads the page count from the pager's adapter on each draw, so
 * notifyDataSetChanged only needs to redraw.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the bound ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // This registration is what makes onPageSelected fire when the user swipes.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs setViewPager to have been called first; otherwise viewPager is null and this
        // throws NullPointerException.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter the count is 0 and nothing is drawn.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // The radius is 4dp in pixels and the gap between dot centres is four radii. At density 2
        // that is an 8px radius and a 32px gap.
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = radius * 4;
        // This centres the row. With 5 pages, a width of 200px and a gap of 32px, left = (200 -
        // 128) / 2 = 36, so the dots sit at 36, 68, 100, 132 and 164.
        float left = (getWidth() - gap * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            // The current page's dot is filled dark grey, and every other dot is a grey outline.
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == currentPage ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(left + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
