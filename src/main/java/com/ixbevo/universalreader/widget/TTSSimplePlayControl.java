/*
 * A reduced TTSPlayControl that shows only the buttons on a transparent background, with the icon
 * and title hidden. When the TTS player is not bound yet, a play click is handed to a listener
 * instead of sending a command.
 */
package com.ixbevo.universalreader.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ixbevo.universalreader.R;

public class TTSSimplePlayControl extends TTSPlayControl implements View.OnClickListener {

    private OnTTSSimplePlayControlListener onTTSSimplePlayControlListener;

    /**
     * super(context) runs init before the listener is assigned; init here uses only fields set by
     * the base class.
     */
    public TTSSimplePlayControl(Context context, OnTTSSimplePlayControlListener onTTSSimplePlayControlListener) {
        super(context);
        this.onTTSSimplePlayControlListener = onTTSSimplePlayControlListener;
    }

    @Override
    protected void init() {
        super.init();

        parentView.setBackgroundColor(Color.TRANSPARENT);
        icon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.play) {

            // When the player is bound, play toggles directly, without the base class's
            // finished-speech check. Otherwise the click is passed to the listener, if one was
            // given.
            if(application.myTextToSpeech.isBindedTTS()) {
                notifyPlaySpeech();
            } else {
                if(onTTSSimplePlayControlListener != null) onTTSSimplePlayControlListener.onClickPlay();
            }
        } else {
            super.onClick(v);
        }
    }

    public interface OnTTSSimplePlayControlListener {
        void onClickPlay();
    }
}
