/*
 * Lists RetainDownloadDate entries in a RecyclerView, showing each entry's label, and reports a
 * tapped entry to the OnDateSelectListener supplied at construction. The listener may be null, and
 * taps are then ignored. A null list counts as empty.
 */
package com.ixbevo.universalreader.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.bean.RetainDownloadDate;

import java.util.List;

public class RetainDownloadAdapter extends RecyclerView.Adapter<RetainDownloadAdapter.DateViewHolder> {

    private List<RetainDownloadDate> itemList;
    private OnDateSelectListener mOnDateSelectListener;

    /**
     * Callback that receives the entry whose row was tapped.
     */
    public interface OnDateSelectListener {
        void onDateSelect(RetainDownloadDate retainDate);
    }

    public RetainDownloadAdapter(List<RetainDownloadDate> itemList, OnDateSelectListener listener) {
        this.itemList = itemList;
        mOnDateSelectListener = listener;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_item_download_retain_date, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        // Held in a final local so that the click listener captures the entry bound at this
        // position. Each rebind installs a new listener for the current entry.
        final RetainDownloadDate retainDate = itemList.get(position);
        holder.retainDate.setText(retainDate.getRetainLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnDateSelectListener != null)
                    mOnDateSelectListener.onDateSelect(retainDate);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return itemList == null ? 0 : itemList.size();
    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView retainDate;

        public DateViewHolder(View itemView) {
            super(itemView);
            // The label view is looked up once per holder and reused on every bind.
            retainDate = itemView.findViewById(R.id.retain_date);
        }
    }
}
