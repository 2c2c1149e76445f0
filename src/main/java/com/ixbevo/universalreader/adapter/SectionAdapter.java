/*
 * Shows a list of section name strings, one TextView row each, reusing the recycled row when one
 * is passed in. Item ids are simply the row positions.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbevo.universalreader.R;

import java.util.ArrayList;

public class SectionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> section;

	LayoutInflater inflater;

	public SectionAdapter(Context context, ArrayList<String> section) {
		this.context = context;
		this.section = section;
	}

	@Override
	public int getCount() {
		return this.section.size();
	}

	@Override
	public Object getItem(int position) {
		return section.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = null;

		if (convertView == null) {
			// The inflater comes from the system service, and the row is inflated without a
			// parent.
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.list_section, null);
		}
		// No holder is cached, so the label is found again on every call, including for recycled
		// rows.
		txt = convertView.findViewById(R.id.txtSection);
		String insert = section.get(position);
		txt.setBackgroundColor(0xFFF00000);
		txt.setText(insert);

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
