/*
 * Builds its view in code: a TextView with equal padding on every side that shows
 * Config.aboutusContent. It implements IBackFragment, the type MainActivity's back handling looks
 * for.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;

/**
 * The "about us" text of the config.
 */
public class AboutUsFragment extends Fragment implements IBackFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView about = new TextView(getContext());
        // 16 dp in pixels. For example, density 2.0 gives 32 px; the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        about.setPadding(padding, padding, padding, padding);
        about.setText(Config.aboutusContent);
        return about;
    }
}
