/*
 * Pages a list of image URLs for a ViewPager. Each page inflates the tutorial_item layout and has
 * Picasso load the URL at that position into its image view. The page view itself is the key
 * object ViewPager tracks.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.fragment.PreviewFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One preview image per page, loaded from its URL.
 */
public class PreviewAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> imagePaths;

    public PreviewAdapter(Context context, ArrayList<String> imagePaths, PreviewFragment fragment) {
        this.context = context;
        // The list is kept by reference, so a change to it needs notifyDataSetChanged before the
        // pager sees it.
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is enough to match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.tutorial_item, container, false);
        ImageView image = itemView.findViewById(R.id.tutorialImage);
        // Picasso loads in the background, so the page may show empty until the image arrives.
        Picasso.with(context).load(imagePaths.get(position)).into(image);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed pages are dropped, and each new page inflates a fresh view.
        container.removeView((View) object);
    }
}
