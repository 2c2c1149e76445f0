package com.ixbevo.universalreader.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ixbevo.universalreader.Toc;
import com.ixbevo.universalreader.adapter.TocAdapter;

import java.util.ArrayList;

/**
 * The table of contents of one reader page: the titles of its articles and ads (argument "TOC").
 */
public class TocDialogFragment extends DialogFragment {

    private TocAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Toc> toc = (ArrayList<Toc>) getArguments().getSerializable("TOC");
        adapter = new TocAdapter(getActivity(), toc);
        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, null)
                .create();
    }

    /**
     * Redraws the list once reading aloud has finished.
     */
    public void finishSpeech() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
