/*
 * Serves pager fragments from a list set by setPagerFragments. Until that list is set, the count
 * is 0 and getItem returns null, as it also does for positions past the list's end.
 */
package com.ixbevo.universalreader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class InfiniteViewPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> pagerFragments;
	
	public InfiniteViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public List<Fragment> getPagerFragments() {
		return pagerFragments;
	}

	public void setPagerFragments(List<Fragment> pagerFragments) {
		this.pagerFragments = pagerFragments;
	}

	@Override
	public Fragment getItem(int position) {
		return pagerFragments!= null && pagerFragments.size()>position ? pagerFragments.get(position) : null;
	}

	@Override
	public int getCount() {
		return pagerFragments != null ? pagerFragments.size() : 0;
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // Reporting every item as gone makes the pager rebuild all pages on notifyDataSetChanged,
	    // so a replaced list is shown.
	    return POSITION_NONE;
	}
}
