package com.ixbevo.universalreader.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Provides a way to handle infinitely paginated data sources.
 */
public abstract class InfinitePagerAdapter extends RecyclingPagerAdapter {

    /**
     * Returns the number of items in the data source repeated five times, so
     * the pager can page past the end of the data.
     *
     * @see android.support.v4.view.PagerAdapter#getCount()
     * @see #getItemCount()
     */
    @Override
    public final int getCount() {
        // Example: 3 items give 15 pages. An empty source gives 0.
        return getItemCount() * 5;
    }

    @Override
    public View getView(int position, View inflatedView, ViewGroup viewGroup) {
            // Subclasses override this. The base version returns null.
            return null;
    }

    /**
     * Returns the current number of items in the data source.
     *
     * @see android.widget.Adapter#getCount()
     */
    public abstract int getItemCount();

    /**
     * @param position    Position of the view to inflate.
     * @param inflatedView The view to be inflated
     * @param viewGroup   The ViewGroup the
     *                    {@link android.view.View} will be added to
     * @return The view inflated for the represented item
     * @see android.widget.BaseAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Deprecated
    @Override
    protected View getViewInternal(int position, View inflatedView, ViewGroup viewGroup) {
        // Map the repeated pager position onto the real data position.
        if (getItemCount() == 0)
            return null;

        // Example: with 3 items, pager position 7 maps to item 1.
        return getView(position % getItemCount(), inflatedView, viewGroup);
    }
}
