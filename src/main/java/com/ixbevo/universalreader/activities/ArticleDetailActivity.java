/*
 * Shows one article whose title, author and body arrive as intent extras, and lets the reader
 * resize and recolour the body text. Stored choices are read from ArticleFontSetting in onCreate
 * and applied by updateFontSize and updateFontColor. The seek bar and the two colour buttons write
 * new values back to ArticleFontSetting and reapply them, so the choice carries over to the next
 * article opened. While the screen exists, the application's text-to-speech object has its restart
 * flag set, and onDestroy clears it again.
 */
package com.ixbevo.universalreader.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevo.universalreader.HKEJApplication;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.ArticleFontSetting;

public class ArticleDetailActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView whiteFontBtn;
    private TextView blackFontBtn;
    private ImageView closeBtn;
    private TextView titleTxt;
    private TextView contentTxt;
    private TextView authorTxt;

    /**
     * Multiplier on a 10 sp base size; it is replaced by the stored ratio in onCreate and by the
     * seek bar afterwards.
     */
    private float fontRatio = 1.0f;
    /**
     * Set to "white" or "black" by the buttons; any other value, null included, is drawn as white
     * text.
     */
    private String fontColor;

    /**
     * Extra keys a caller uses to pass the article; an empty or missing title or author hides its
     * view.
     */
    public static final String PARAM_AUTHOR = "author";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_CONTENT = "content";


    private String author;
    private String title;
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article_detail);

        seekBar = findViewById(R.id.article_detail_seek_bar);
        whiteFontBtn = findViewById(R.id.article_detail_white_font);
        blackFontBtn = findViewById(R.id.article_detail_black_font);
        closeBtn = findViewById(R.id.article_detail_close);
        titleTxt = findViewById(R.id.article_detail_title);
        contentTxt = findViewById(R.id.article_detail_content);
        authorTxt = findViewById(R.id.article_detail_author);

        whiteFontBtn.setOnClickListener(this);
        blackFontBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        author = getIntent().getStringExtra(PARAM_AUTHOR);
        title = getIntent().getStringExtra(PARAM_TITLE);
        content = getIntent().getStringExtra(PARAM_CONTENT);

        if (TextUtils.isEmpty(title)) {
            titleTxt.setVisibility(View.GONE);
        } else {
            titleTxt.setText(title);
        }

        if (TextUtils.isEmpty(author)) {
            authorTxt.setVisibility(View.GONE);
        } else {
            authorTxt.setText(author);
        }

        // Content is set even when null or empty, so the body view stays visible.
        contentTxt.setText(content);


        fontRatio = ArticleFontSetting.getFontSizeRatio(this);
        fontColor = ArticleFontSetting.getFontColor(this);

        updateFontSize();
        updateFontColor();

        // This programmatic change reaches onProgressChanged with fromUser false, so it does not
        // write the setting back.
        seekBar.setProgress(ArticleFontSetting.getProgress(this));
        // The progress range is 0 to 30, and ArticleFontSetting turns the progress into the ratio.
        seekBar.setMax(30);

        HKEJApplication.getInstance().myTextToSpeech.setRestartSpeech(true);
    }


    @Override
    public void onClick(View v) {
        // Each colour button stores its choice before repainting, so the next article opens with
        // the same colours.
        switch (v.getId()) {
            case R.id.article_detail_white_font:
                fontColor = "white";
                ArticleFontSetting.setFontColor(this, fontColor);
                updateFontColor();
                break;
            case R.id.article_detail_black_font:
                fontColor = "black";
                ArticleFontSetting.setFontColor(this, fontColor);
                updateFontColor();
                break;
            case R.id.article_detail_close:
                finish();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;

        // The ratio comes back from ArticleFontSetting, so fontRatio matches what the next
        // onCreate will read.
        fontRatio = ArticleFontSetting.setFontSizeRatio(this, progress);

        updateFontSize();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    private void updateFontSize() {
        // The size in scaled pixels is the ratio times 10: a ratio of 1.0 gives 10 sp, and 1.5
        // gives 15 sp.
        contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontRatio * 10);
    }


    private void updateFontColor() {
        // The active colour button gets the red-border drawable. "black" gives black text on white
        // with the black button outlined; anything else gives white on black with the white button
        // outlined.
        if ("black".equals(fontColor)) {
            contentTxt.setTextColor(Color.BLACK);
            contentTxt.setBackgroundColor(Color.WHITE);
            blackFontBtn.setBackgroundResource(R.drawable.rounded_corner_red_border_white_bg);
            whiteFontBtn.setBackgroundResource(R.drawable.rounded_corner_black_bg);
        } else {
            contentTxt.setTextColor(Color.WHITE);
            contentTxt.setBackgroundColor(Color.BLACK);
            blackFontBtn.setBackgroundResource(R.drawable.rounded_corner_white_bg);
            whiteFontBtn.setBackgroundResource(R.drawable.rounded_corner_red_border_black_bg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        HKEJApplication.getInstance().myTextToSpeech.setRestartSpeech(false);
    }
}
