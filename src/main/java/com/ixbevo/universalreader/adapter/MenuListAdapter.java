/*
 * Renders the side menu list: each row shows a MyMenu's name and icon, and the row whose code
 * matches the host MainActivity's currMenu gets the selected background. Rows are reused through a
 * ViewHolder stored in the view's tag.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.universalreader.MyMenu;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;

import java.util.ArrayList;

public class MenuListAdapter extends ArrayAdapter<MyMenu> {
	private LayoutInflater mInflater;
	private ArrayList<MyMenu> menuList;
	private Context mContext;

	public MenuListAdapter(Context context, ArrayList<MyMenu> datas) {
		super(context, 0, datas);
		this.mInflater = LayoutInflater.from(context);
		this.menuList = datas;
		this.mContext = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views cached in the tag only when no recycled view
		// is passed; otherwise the cached holder is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_itemlist, parent,
					false);
			holder = new ViewHolder();
			holder.mName = convertView.findViewById(R.id.txtName);
			holder.mImage = convertView.findViewById(R.id.menuIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mName.setText(menuList.get(position).getName());
		holder.mCode = menuList.get(position).getCode();
		// The entry with code "version" gets smaller text, more indent and its own color; every
		// other entry resets these, since a recycled row may have been the version row.
		if (menuList.get(position).getCode().equals("version")) {
			holder.mName.setTextSize(15);
            holder.mName.setPadding(50, 0, 0, 0);
			holder.mName.setTextColor(ContextCompat.getColor(mContext, R.color.versionCodeColor));
		} else {
			holder.mName.setTextSize(20);
            holder.mName.setPadding(30, 0, 0, 0);
			holder.mName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
		}
		holder.mName.setWidth(1300);
		holder.mImage.setImageBitmap(menuList.get(position).getIcon());
		
		// The context must be a MainActivity for this cast; non-matching rows are reset to
		// transparent because reused rows may carry the highlight.
		if (((MainActivity) mContext).currMenu.getCode().equals(
				menuList.get(position).getCode()))
		{
			convertView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.menulistbackgroundselected));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView mName;
		String mCode;
		ImageView mImage;
	}
}
