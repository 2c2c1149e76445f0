/*
 * Builds a vertical page in code with a reading-speed seek bar and a two-choice language radio
 * group. Both controls take their start values from TTSSetting and write every change back at
 * once. addLanguage adds one radio button per language and saves that language's code when it is
 * clicked.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevo.universalreader.util.TTSSetting;

/**
 * The reading-aloud options: the speed (seek bar 0 to 20, 10 the normal speed) and the language,
 * kept through TTSSetting.
 */
public class SettingsTTSFragment extends Fragment implements IBackFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);

        TextView speedLabel = new TextView(getContext());
        speedLabel.setText("朗讀速度");
        page.addView(speedLabel);
        SeekBar speed = new SeekBar(getContext());
        // The range 0 to 20 matches the stored rate, so progress and the stored value map one to
        // one.
        speed.setMax(20);
        // The rate comes back as a string and is parsed to int, so "10" puts the thumb in the
        // middle. A value that is not an integer throws NumberFormatException.
        speed.setProgress(Integer.parseInt(TTSSetting.getTextToSpeechRate(getContext())));
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are saved, so progress set from code never writes
                // the preference.
                if (fromUser)
                    TTSSetting.saveTextToSpeechRate(getContext(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        page.addView(speed);

        RadioGroup language = new RadioGroup(getContext());
        // The current language is compared with each constant by equals. A stored value that
        // matches neither leaves both buttons unchecked.
        String current = TTSSetting.getTextToSpeechLanguage(getContext());
        addLanguage(language, "廣東話", TTSSetting.LANG_CANTONESE, current);
        addLanguage(language, "普通話", TTSSetting.LANG_MANDARIN, current);
        page.addView(language);
        return page;
    }

    /**
     * Adds one radio button for lang to group, checked when lang equals current. lang is final so
     * that the click listener can capture it.
     */
    private void addLanguage(RadioGroup group, String label, final String lang, String current) {
        RadioButton choice = new RadioButton(getContext());
        choice.setText(label);
        // The group needs a distinct id on each button to keep only one of them checked.
        choice.setId(View.generateViewId());
        group.addView(choice);
        choice.setChecked(lang.equals(current));
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTSSetting.saveTextToSpeechLanguage(getContext(), lang);
            }
        });
    }
}
