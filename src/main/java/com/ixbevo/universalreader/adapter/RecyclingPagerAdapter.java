/*
 * A base pager adapter that subclasses fill by implementing getView, as with list adapters.
 * instantiateItem passes in the most recently destroyed page view as convertView, or null if none
 * is left. destroyItem returns removed views to a single pool shared by all positions, so getView
 * must fully rebind any view it is given.
 */
package com.ixbevo.universalreader.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter of plain views that hands views of destroyed pages back to getView for reuse,
 * as a list adapter does.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    /**
     * Views removed from the pager wait here for reuse; the most recently added one is taken
     * first.
     */
    private final List<View> recycled = new ArrayList<View>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    /**
     * Subclasses can override this to wrap getView, for example to change the position before it
     * is passed on.
     */
    protected View getViewInternal(int position, View convertView, ViewGroup container) {
        return getView(position, convertView, container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes from the end of the list, so the most recently destroyed view is reused first.
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View view = getViewInternal(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Kept after removal so the next instantiateItem can hand it back to getView.
        recycled.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
