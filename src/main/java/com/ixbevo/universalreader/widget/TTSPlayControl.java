/*
 * A reading control bar laid into the page. Its previous, play/pause and next buttons send TTS
 * commands as local broadcasts. It then redraws itself when the player broadcasts a state change.
 * init inflates the layout, wires the buttons, draws the current state and starts listening; the
 * listener is removed when the view leaves its window. isStop and isFinishSpeech are refreshed
 * from each state update, and they decide what the play button sends or whether it does anything.
 */
package com.ixbevo.universalreader.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.TTS;

public class TTSPlayControl extends RelativeLayout implements View.OnClickListener {

    protected HKEJApplication application;
    protected ImageView icon;
    protected ImageButton prevBtn;
    protected ImageButton nextBtn;
    protected ImageButton playBtn;
    protected TextView title;
    protected View parentView;

    /**
     * Starts as stopped, so a play click sends play; changeBtnState in init then replaces this
     * value with the player's own state.
     */
    protected boolean isStop = true;

    /**
     * Set from the last state update; while it is true the play button does nothing.
     */
    protected boolean isFinishSpeech;

    protected Context context;

    public TTSPlayControl(Context context) {
        this(context,  null);
    }

    /**
     * init runs from this constructor, so a subclass's init override runs before that subclass's
     * own fields are assigned.
     */
    public TTSPlayControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    protected void init() {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        parentView = layoutInflater.inflate(R.layout.tts_play_control, this, false);
        addView(parentView);

        application = HKEJApplication.getInstance();

        icon = parentView.findViewById(R.id.icon);
        prevBtn = parentView.findViewById(R.id.prev);
        nextBtn = parentView.findViewById(R.id.next);
        playBtn = parentView.findViewById(R.id.play);
        title = parentView.findViewById(R.id.title);

        prevBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);

        // Editing the existing params object in place affects the layout before the view is first
        // measured. The cast requires the next button's parent in tts_play_control to be a
        // LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nextBtn.getLayoutParams();
        params.rightMargin = 0;

        changeBtnState(false);

        // Registered with the view's context. The matching unregister is in onDetachedFromWindow.
        IntentFilter intentFilter = new IntentFilter("com.ixbevo.universalreader.tts.RECEIVER");
        LocalBroadcastManager.getInstance(context).registerReceiver(ttsStateChangeReceiver, intentFilter);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.prev:
                notifyPrevSpeech();
                break;
            case R.id.next:
                notifyNextSpeech();
                break;
            case R.id.play:
                // After the player reports that reading has finished, play clicks are ignored
                // until a later state update clears isFinishSpeech.
                if(!isFinishSpeech) notifyPlaySpeech();
                break;
        }
    }

    /**
     * Sends play or pause from the local isStop and flips it at once, without waiting for the
     * player. The next state update then resets the flag from isTTSStop.
     */
    protected void notifyPlaySpeech() {

        if (isStop) {
            notify(TTS.ACTION_TYPE_PLAY); //開始朗讀
        } else {
            notify(TTS.ACTION_TYPE_PAUSE); //暫停朗讀
        }

        isStop = !isStop;
        changePlayBtnState();
    }

    protected void notifyPrevSpeech() {

        notify(TTS.ACTION_TYPE_PREV);
    }

    protected void notifyNextSpeech() {

        notify(TTS.ACTION_TYPE_NEXT);
    }

    protected void notify(int actionType) {

        Intent intent = new Intent();
        intent.setAction("com.ixbevo.universalreader.tts.RECEIVER");
        intent.putExtra(TTS.ACTION_TYPE, actionType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void changePlayBtnState() {

        if(isStop) {
            playBtn.setImageResource(R.drawable.selector_tts_play);
        } else {
            playBtn.setImageResource(R.drawable.selector_tts_pause);
        }
    }

    /**
     * Only ACTION_TTS_PLAY_CONTROL_CHANGE (state update) is handled. The command codes this view sends itself arrive here
     * too and are ignored.
     */
    protected BroadcastReceiver ttsStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras.getInt(TTS.ACTION_TYPE) == TTS.ACTION_TTS_PLAY_CONTROL_CHANGE) {
                changeBtnState(extras.getBoolean("FINISH_SPEECH"));
            }
        }
    };

    /**
     * Enables or disables the previous and next buttons from the player's table-of-contents state,
     * then shows the current title. The play icon is set from isTTSStop; when reading has
     * finished, that is overridden with the play icon and the stopped state.
     */
    protected void changeBtnState(boolean isFinishSpeech) {

        if (application.myTextToSpeech.hasPrevToc()) {

            prevBtn.setImageResource(R.drawable.selector_tts_prev);
            prevBtn.setEnabled(true);
        } else {

            prevBtn.setImageResource(R.drawable.tts_prev_off);
            prevBtn.setEnabled(false);
        }

        if (application.myTextToSpeech.hasMoreToc()) {

            nextBtn.setImageResource(R.drawable.selector_tts_next);
            nextBtn.setEnabled(true);
        } else {

            nextBtn.setImageResource(R.drawable.tts_next_off);
            nextBtn.setEnabled(false);
        }

        changeTitle(application.myTextToSpeech.getTTSTocTitle());

        isStop = application.myTextToSpeech.isTTSStop();
        changePlayBtnState();

        this.isFinishSpeech = isFinishSpeech;

        if(isFinishSpeech) {
            playBtn.setImageResource(R.drawable.selector_tts_play);
            isStop = true;
        }
    }

    protected void changeTitle(String text) {

        title.setText(text);
    }

    /**
     * Stops state updates once the view is gone. A later state broadcast would otherwise still
     * reach a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ttsStateChangeReceiver);
    }
}
