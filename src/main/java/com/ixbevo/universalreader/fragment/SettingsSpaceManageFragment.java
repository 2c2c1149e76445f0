/*
 * Shows three space-freeing choices in a RecyclerView and gets the picked one back through the
 * adapter's OnDateSelectListener callback. Each choice is a RetainDownloadDate with a list label,
 * a confirm prompt and a day count. onDateSelect asks for confirmation first. It then goes through
 * every menu entry whose "hmenu" is "true" and deletes that section's PDFs through PDFUtil, either
 * all of them or only those before a cut-off day.
 */
package com.ixbevo.universalreader.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.adapter.SpaceManageAdapter;
import com.ixbevo.universalreader.bean.RetainDownloadDate;
import com.ixbevo.universalreader.util.PDFUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frees space: keeps only the downloads of the last N days of every publication, or none.
 */
public class SettingsSpaceManageFragment extends Fragment implements IBackFragment, SpaceManageAdapter.OnDateSelectListener {

    public static SettingsSpaceManageFragment newInstance() {
        return new SettingsSpaceManageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<RetainDownloadDate> choices = new ArrayList<RetainDownloadDate>();
        choices.add(new RetainDownloadDate("只保留最近7日下載的期數", "刪除7日前下載的期數？", 7));
        choices.add(new RetainDownloadDate("只保留最近30日下載的期數", "刪除30日前下載的期數？", 30));
        // A day count of 0 marks "delete everything", and onDateSelect checks for that count
        // instead of using the computed cut-off.
        choices.add(new RetainDownloadDate("刪除所有下載的期數", "刪除所有下載的期數？", 0));
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment itself is the listener, so a tap on a row comes back to onDateSelect.
        list.setAdapter(new SpaceManageAdapter(choices, this));
        return list;
    }

    /**
     * After a confirmation, deletes the downloads older than the chosen days, or all with 0 days.
     */
    @Override
    public void onDateSelect(final RetainDownloadDate dateObj) {
        new AlertDialog.Builder(getContext())
                .setMessage(dateObj.getConfirmLabel())
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cut-off is taken back to midnight of today so that whole days are
                        // counted. For 7 days, picked at any hour on the 10th, the limit becomes
                        // 00:00 on the 3rd.
                        Calendar limit = Calendar.getInstance();
                        limit.set(Calendar.HOUR_OF_DAY, 0);
                        limit.set(Calendar.MINUTE, 0);
                        limit.set(Calendar.SECOND, 0);
                        limit.set(Calendar.MILLISECOND, 0);
                        // Calendar.add carries across month boundaries, so 7 days back from the
                        // 3rd lands in the previous month.
                        limit.add(Calendar.DAY_OF_MONTH, -dateObj.getDays());
                        for (Map.Entry<String, HashMap<String, String>> entry : Config.getMenu().entrySet()) {
                            // Only entries whose "hmenu" value is exactly the string "true" are
                            // touched. Entries without that key are skipped as well.
                            if (!"true".equals(entry.getValue().get("hmenu")))
                                continue;
                            // With 0 days, the limit computed above is ignored and the section's
                            // downloads are deleted as a whole.
                            if (dateObj.getDays() == 0)
                                PDFUtil.deletePDFBySection(entry.getValue().get("code"));
                            else
                                PDFUtil.deletePDFBySectionBeforeDate(limit.getTime(), dateObj.isDeleteByReleaseDate(), entry.getValue().get("code"));
                        }
                    }
                })
                .show();
    }
}
