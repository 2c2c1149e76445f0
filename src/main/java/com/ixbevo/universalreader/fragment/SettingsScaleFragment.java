/*
 * Builds, in code, a radio group with one button per allowed double-tap zoom scale. A click writes
 * the picked scale straight to the shared preference, and the button that matches the stored value
 * starts checked.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The zoom level that a double tap in the reader goes to, kept as the "doubletabzoomscale"
 * preference that the reader reads.
 */
public class SettingsScaleFragment extends Fragment implements IBackFragment {

    private static final String PREFS_NAME = "preferences";
    private static final String PREF_ZOOMSCALE = "doubletabzoomscale";
    private static final String[] SCALES = {"2", "3", "4", "5"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The value is stored as a string. With nothing stored, the default "5" checks the last
        // button, and a stored value outside SCALES leaves no button checked.
        String current = settings.getString(PREF_ZOOMSCALE, "5");
        RadioGroup group = new RadioGroup(getContext());
        for (final String scale : SCALES) {
            RadioButton choice = new RadioButton(getContext());
            choice.setText(scale + " 倍");
            // The RadioGroup needs a distinct id on each button to uncheck the others when one is
            // picked, so each button gets a fresh generated id.
            choice.setId(View.generateViewId());
            group.addView(choice);
            choice.setChecked(scale.equals(current));
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each pass of the loop captures its own final scale, so tapping the third
                    // button saves "4". commit writes synchronously on the UI thread.
                    settings.edit().putString(PREF_ZOOMSCALE, scale).commit();
                }
            });
        }
        return group;
    }
}
