/*
 * Supplies one tutorial page per entry in mResources, five in all. Every position gets
 * EditorFragment.newInstance with its own index, and the drawable ids are not passed to the
 * fragments here.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.fragment.EditorFragment;

public class ImageSlideAdapter extends FragmentPagerAdapter {
	Context mContext;
	LayoutInflater mLayoutInflater;
	int[] mResources = {
			R.drawable.tutorial_01,
			R.drawable.tutorial_02,
			R.drawable.tutorial_03,
			R.drawable.tutorial_04,
			R.drawable.tutorial_05
	};
	
	public ImageSlideAdapter(FragmentManager manager) {
		super(manager);
	}

	@Override
	public int getCount() {
		// The page count follows the array length, but getItem returns null for any position its
		// switch lacks, such as 6.
		return mResources.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch(position){
		case 0:
			fragment = EditorFragment.newInstance(position);
			break;
		case 1: 
			fragment = EditorFragment.newInstance(position);
			break;
		case 2:
			fragment = EditorFragment.newInstance(position);
			break;
		case 3: 
			fragment = EditorFragment.newInstance(position);
			break;
		case 4:
			fragment = EditorFragment.newInstance(position);
			break;
		case 5:
			fragment = EditorFragment.newInstance(position);
			break;
		}
		return fragment;
	}
}
