/*
 * Shows the sent_layout screen with no logic of its own.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.universalreader.R;

public class SentFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null root means the layout's root params are not resolved against the
        // container.
        return inflater.inflate(R.layout.sent_layout, null);

    }
}
