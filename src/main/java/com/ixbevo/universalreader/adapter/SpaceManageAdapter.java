/*
 * Shows a RecyclerView of retention-date choices, one row per RetainDownloadDate displaying its
 * label. A tap on a row reports that row's item to the OnDateSelectListener given at construction.
 * A null listener makes taps do nothing, and a null list shows no rows.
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

public class SpaceManageAdapter extends RecyclerView.Adapter<SpaceManageAdapter
        .DateViewHolder>{

    private List<RetainDownloadDate> itemList;
    private OnDateSelectListener onDateSelectListener;

    /**
     * Callback that receives the item whose row was tapped.
     */
    public interface OnDateSelectListener {
        void onDateSelect(RetainDownloadDate dateObj);

    }

    public SpaceManageAdapter(List<RetainDownloadDate> itemList, OnDateSelectListener onDateSelectListener) {
        this.itemList = itemList;
        this.onDateSelectListener = onDateSelectListener;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_download_retain_date, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        // Final so the click listener captures the item bound at this position; rebinding the
        // holder installs a new listener for the new item.
        final RetainDownloadDate retainDate = itemList.get(position);
        holder.retainDate.setText(retainDate.getRetainLabel());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateSelectListener != null) {
                    onDateSelectListener.onDateSelect(retainDate);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (null != itemList ? itemList.size() : 0);
    }


    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView retainDate;
        public DateViewHolder(View itemView) {
            super(itemView);
            // Looked up once per created holder and reused on every bind.
            retainDate = itemView.findViewById(R.id.retain_date);
        }
    }

}
