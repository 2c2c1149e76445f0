package com.ixbevo.universalreader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.Toc;

import java.util.ArrayList;

/**
 * Shows one title per table-of-contents entry.
 */
public class TocAdapter extends ArrayAdapter<Toc> {

	private final Activity context;
	LayoutInflater inflater;
	private ArrayList<Toc> toc;

	/**
	 * creates a new TocAdapter for the given context and entries
	 *
	 * @param context
	 *            the current context app is running
	 * @param toc
	 *            ArrayList of the table of contents entries
	 *
	 */
	public TocAdapter(Activity context, ArrayList<Toc> toc) {
		super(context, R.layout.toc_list, toc);
		this.context = context;
		this.toc = toc;

	}

	/**
	 * display the adapter for ListView for table of contents
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with a null parent, so layout params on the row's root in R.layout.toc_list
			// are not applied.
			convertView = inflater.inflate(R.layout.toc_list, null);

		}

		// No holder is kept, so the title view is looked up on every bind.
		TextView txtTitle = convertView.findViewById(R.id.txtTitle);
		txtTitle.setText(toc.get(position).getTitle());

		return convertView;

	}
}
