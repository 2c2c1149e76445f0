/*
 * Reads an article aloud sentence by sentence as a bound Android service, with subclasses
 * supplying getTocType, getTocArticleID and getService. After onCreate builds the engine, onInit
 * applies the rate and language, loads the issue's content JSON and calls prepareSpeech.
 * prepareSpeech splits the article into sentences and either starts at sentence 0 or broadcasts a
 * resume request. Each finished utterance starts the next one, and the current sentence index is
 * saved per article through TTSSetting. Play, pause, previous and next arrive as local broadcasts
 * on TTS_STATE_CHANGE_RECEIVER, the same action the service uses to report state; previous and
 * next move currpageTocIndex over article rows and call nextSpeech after a 500 ms delay.
 */
package com.ixbevo.universalreader.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TTS<T> extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    protected TextToSpeech tts;

    protected JSONObject articleList;

    /**
     * Base rate; the user's offset is added in tenths, so an offset of 0 gives 1.1.
     */
    protected Float speechRate = 1.1f;

    protected String articleID;

    /**
     * stopSpeech sets both flags and startSpeech clears both; onUtteranceCompleted checks them
     * before moving on to the next sentence.
     */
    protected Boolean ttsTemporaryStop = false;
    protected Boolean ttsStop = false;
    protected Integer currpageNo = 1;
    protected Integer currpageTocIndex = 0;
    protected String section;
    protected String issueNo;
    /**
     * Null until readArticle succeeds; PLAY and resumeSpeech check it before speaking.
     */
    protected String[] splitArticle;
    protected Integer ttsIndex = 0;
    protected Integer currSpeed;
    /**
     * Set for previous/next so that reading starts at sentence 0 and ignores the saved position.
     */
    protected Boolean isRestartSpeech = false;
    protected List<T> tocList;

    /**
     * Codes 1 to 4 are commands handled by the receiver below; the others label the state
     * broadcasts this service sends.
     */
    public static final int ACTION_TYPE_PLAY = 1;
    public static final int ACTION_TYPE_PAUSE = 2;
    public static final int ACTION_TYPE_PREV = 3;
    public static final int ACTION_TYPE_NEXT = 4;
    public static final int ACTION_TTS_PLAY_CONTROL_CHANGE = 5;
    public static final int ACTION_TYPE_FINISH_ALL_SPEECH = 6;
    public static final int ACTION_TYPE_RESUME_SPEECH = 7;
    public static final int ACTION_TYPE_SCROLL_TO_SPEECH = 8;
    public static final int ACTION_TYPE_NEXT_PAGE_SPEECH = 9;


    public static final String ACTION_TYPE = "ACTION_TYPE";
    public static final String PARAM_FINISH_SPEECH = "FINISH_SPEECH";
    public static final String PARAM_TOC_INDEX = "TOC_INDEX";

    public static final String TTS_STATE_CHANGE_RECEIVER = "com.ixbevo.universalreader.tts.RECEIVER";

    public class MyBinder extends Binder {
        public TTS getService() {
            // Hands the binder's client whatever instance the subclass returns from getService.
            return TTS.this.getService();
        }
    }

    public abstract TTS getService();

    @Override
    public void onCreate() {
        // Both the context and the init listener are this service; onInit runs once the engine is
        // ready.
        tts = new TextToSpeech(TTS.this, TTS.this);
        registerTTSStateChange();
        // Shows the lock-screen player when the screen goes off while speaking.
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            // The stored rate is shifted to an offset: "10" gives 0 and a rate of 1.1, "15" gives
            // 5 and 1.6, "5" gives -5 and 0.6.
            currSpeed = Integer.parseInt(TTSSetting.getTextToSpeechRate(TTS.this));
            currSpeed = currSpeed - 10;
            int result = tts.setLanguage((TTSSetting.getTextToSpeechLocale(TTS.this)));
            tts.setSpeechRate(speechRate + (float)currSpeed/10);
            tts.setOnUtteranceCompletedListener(this);

            // This is where section and issueNo are used, so they need values before the engine
            // finishes initialising.
            articleList = readTOCContent();

            // With no voice data for the language nothing is prepared, and splitArticle stays null
            // until resumeSpeech loads it.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                ;
            else
                prepareSpeech();
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // The utterance ID is the sentence index set in startSpeech; this local shadows the field.
        // E.g. ID "2" with 5 sentences speaks index 3 next.
        int ttsIndex = Integer.parseInt(utteranceId);
        if(!ttsTemporaryStop) {
            if(++ttsIndex < splitArticle.length && !ttsStop) {
                startSpeech(ttsIndex);
            } else {
                // Finishing without a stop resets the saved position to 0, so hasHistory is false
                // on the next prepare.
                if (!ttsStop) {
                    TTSSetting.saveTextToSpeechCurrentPos(TTS.this, articleID, 0);
                }
                finishSpeech();
            }
        }
    }

    public void resumeSpeech() {
        // Nothing has been read yet when the first language had no voice: the article is read
        // from its start, as prepareSpeech does.
        if (splitArticle == null) {
            articleID = getTocArticleID();
            readArticle();
            ttsIndex = 0;
        } else if(isRestartSpeech) {
            ttsIndex = 0;
        } else {
            ttsIndex = getTextToSpeechCurrentPos();
        }
        startSpeech(ttsIndex);
        notifyScrollToSpeech();
        notifyTTSPlayControlChange(false);
    }

    /**
     * The base version only reports the control change; the delayed START message calls it with
     * the already-moved index.
     */
    public void nextSpeech(int tocIndex) {
        notifyTTSPlayControlChange(false);
    }

    protected void finishSpeech() {
        notifyFinishAllSpeech();
        notifyTTSPlayControlChange(true);
    }

    /**
     * Uses whatever articleID holds at this point. When a nonzero position is saved and no restart
     * was asked for, it only broadcasts the resume request and waits for resumeSpeech; otherwise
     * it speaks from sentence 0.
     */
    protected void prepareSpeech() {
        readArticle();

        if (hasHistory() && !isRestartSpeech) {
            notifyResumeSpeech();
        } else {
            ttsIndex = 0;
            startSpeech(ttsIndex);
            notifyScrollToSpeech();
            notifyTTSPlayControlChange(false);
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued. The index is saved as each sentence starts, so
     * after a pause the same sentence is spoken again.
     */
    protected void startSpeech(Integer ttsIndex) {
        ttsTemporaryStop = false;
        ttsStop = false;
        this.ttsIndex = ttsIndex;
        articleID = getTocArticleID();
        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(this.ttsIndex));
        tts.speak(splitArticle[this.ttsIndex], TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        TTSSetting.saveTextToSpeechCurrentPos(TTS.this, articleID, this.ttsIndex);
    }

    public void stopSpeech() {
        ttsTemporaryStop = true;
        ttsStop = true;
        tts.stop();
    }

    protected void notifyResumeSpeech() {
        Intent intent = new Intent();
        intent.setAction(TTS_STATE_CHANGE_RECEIVER);
        intent.putExtra(ACTION_TYPE, ACTION_TYPE_RESUME_SPEECH);
        intent.putExtra(PARAM_TOC_INDEX, currpageTocIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void notifyScrollToSpeech() {
        Intent intent = new Intent();
        intent.setAction(TTS_STATE_CHANGE_RECEIVER);
        intent.putExtra(ACTION_TYPE, ACTION_TYPE_SCROLL_TO_SPEECH);
        intent.putExtra(PARAM_TOC_INDEX, currpageTocIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void notifyFinishAllSpeech() {
        Intent intent = new Intent();
        intent.setAction(TTS_STATE_CHANGE_RECEIVER);
        intent.putExtra(ACTION_TYPE, ACTION_TYPE_FINISH_ALL_SPEECH);
        intent.putExtra(PARAM_TOC_INDEX, currpageTocIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * finish is true only when called from finishSpeech.
     */
    protected void notifyTTSPlayControlChange(boolean finish) {
        Intent intent = new Intent();
        intent.setAction(TTS_STATE_CHANGE_RECEIVER);
        intent.putExtra(ACTION_TYPE, ACTION_TTS_PLAY_CONTROL_CHANGE);
        intent.putExtra(PARAM_FINISH_SPEECH, finish);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void registerTTSStateChange() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TTS_STATE_CHANGE_RECEIVER);
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsStateChangeReceiver, filter);
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Handles the START message queued by previous/next.
            nextSpeech(currpageTocIndex);
        }
    };

    private static final int START = 1;
    /**
     * Delay in milliseconds before the next article starts speaking.
     */
    private static final int START_DELAY = 500;

    /**
     * Ad rows are skipped, as reading on skips them. Clamped at the first article.
     */
    protected void prevTocIndex() {
        // E.g. with rows [ad, article, ad, article] at index 1: getPrevTocIndex(0) returns -1, so
        // the index falls back to getCurrpageTocIndex(0), which is 1.
        currpageTocIndex = getPrevTocIndex(currpageTocIndex - 1);
        if(currpageTocIndex < 0) {
            currpageTocIndex = getCurrpageTocIndex(0);
        }
    }

    /**
     * Ad rows are skipped, as reading on skips them. Clamped at the last article.
     */
    protected void nextTocIndex() {
        // E.g. with rows [ad, article, ad, article] at index 3: getCurrpageTocIndex(4) returns -1,
        // so the index falls back to getPrevTocIndex(3), which is 3.
        currpageTocIndex = getCurrpageTocIndex(currpageTocIndex + 1);
        if (currpageTocIndex < 0) {
            currpageTocIndex = getPrevTocIndex(tocList.size() - 1);
        }
    }

    /**
     * Compares positions only, not row types, so a trailing ad row still counts as a next entry.
     */
    public boolean hasNextToc() {
        return currpageTocIndex < tocList.size() - 1;
    }

    public boolean hasPrevToc() {
        return currpageTocIndex > 0;
    }

    /**
     * This receiver also gets the service's own broadcasts, because they use the same action;
     * their action types fall through the switch with no effect.
     */
    private BroadcastReceiver ttsStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getExtras().getInt(ACTION_TYPE);
            switch (actionType) {
                case ACTION_TYPE_PLAY:
                    // Nothing is prepared before the engine is up, or when it has no voice for the
                    // language.
                    if (splitArticle == null)
                        break;
                    startSpeech(ttsIndex);
                    notifyTTSPlayControlChange(false);
                    break;
                case ACTION_TYPE_PAUSE:
                    stopSpeech();
                    notifyTTSPlayControlChange(false);
                    break;
                case ACTION_TYPE_PREV:
                    prevTocIndex();
                    // If no article row exists the index is -1, and no restart is scheduled.
                    if(currpageTocIndex >= 0) {
                        isRestartSpeech = true;
                        stopSpeech();
                        // Removing the pending message first means rapid presses start only one
                        // article, 500 ms after the last press.
                        handler.removeMessages(START);
                        handler.sendEmptyMessageDelayed(START, START_DELAY);
                    }
                    break;
                case ACTION_TYPE_NEXT:
                    nextTocIndex();
                    if(currpageTocIndex <= tocList.size()) {
                        isRestartSpeech = true;
                        stopSpeech();
                        handler.removeMessages(START);
                        handler.sendEmptyMessageDelayed(START, START_DELAY);
                    }
                    break;
            }
        }
    };

    public void setRestartSpeech(Boolean isRestartSpeech) {
        this.isRestartSpeech = isRestartSpeech;
    }

    private boolean hasHistory() {
        // A saved position counts only when it is non-empty and not "0"; "" means the article was
        // never read.
        String index = TTSSetting.getTextToSpeechCurrentPos(TTS.this, articleID);
        if(!TextUtils.isEmpty(index) && !TextUtils.equals(index, "0")) {
            return true;
        } else {
            return false;
        }
    }

    public void setCurrpageNo(int currpageNo, int tocIndex) {
        this.currpageNo = currpageNo;
    }

    public Integer getCurrpageNo() {
        return this.currpageNo;
    }

    public void setArticleID(String articleID) {
        this.articleID = articleID;
    }

    public String getArticleID() {
        return articleID;
    }

    public Integer getCurrpageTocIndex() {
        return this.currpageTocIndex;
    }

    /**
     * Resolves the article ID first, then clamps, e.g. a saved "7" with 5 sentences gives 4.
     */
    private int getTextToSpeechCurrentPos() {
        articleID = getTocArticleID();

        String index = TTSSetting.getTextToSpeechCurrentPos(TTS.this, articleID);
        if(!TextUtils.isEmpty(index) && !TextUtils.equals(index, "0")) {
            int ttsIndex = Integer.parseInt(index);
            if(ttsIndex < 0) {
                ttsIndex = 0;
            } else if(ttsIndex > splitArticle.length -1) {
                ttsIndex = splitArticle.length -1;
            }
            return ttsIndex;
        } else {
            return 0;
        }
    }

    protected JSONObject readTOCContent() {
        // E.g. section "news" and issueNo "12" give "<files
        // dir>/news/Pdf/12/12_news_content.json".
        String tocFilePath = section + "/Pdf/" + issueNo + "/" + issueNo + "_" + section + "_content.json";
        return new OpenJSON(getFilesDir().toString() + "/" + tocFilePath).read();
    }

    /**
     * The break leaves only the inner loop, so a later page with the same ID replaces an earlier
     * match. Literal "\n" sequences become newlines. The split removes the listed Chinese and
     * ASCII punctuation. With no match the article is empty: nothing is spoken and reading goes on.
     */
    private void readArticle() {
        // Any failure is only printed, and splitArticle keeps its previous value (null if nothing
        // was read yet).
        try {
            String article = "";
            JSONArray pages = articleList.getJSONArray("pages");

            for(int i=0; i < pages.length(); i++) {
                JSONArray articles = pages.getJSONObject(i).getJSONArray("articles");
                for (int a = 0; a < articles.length(); a++) {
                    if (articles.getJSONObject(a).getString("CMS_articleId").equals(articleID)) {
                        article = articles.getJSONObject(a).getString("title") + "\n" + articles.getJSONObject(a).getString("content");
                        break;
                    }
                }
            }
            article = article.replace("\\n", "\n");
            // E.g. "Title\nA，B。C" splits into "Title\nA", "B" and "C"; the newline does not split.
            splitArticle = article.split("[。！？：；，,]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract String getTocArticleID();

    protected abstract String getTocType(int tocTitleIndex);

    /**
     * Returns index when it is in range and is an article row; otherwise it scans forward from
     * index + 1 and returns -1 when none is left. E.g. with rows [ad, article] an index of 0 gives
     * 1.
     */
    protected Integer getCurrpageTocIndex(Integer index) {
        // check article before process
        if(index >= tocList.size() || !getTocType(index).equals("article")) {
            index++;

            while (true) {
                if (index >= tocList.size()) {
                    // not found, stop exec
                    index = -1;
                    break;
                }
                if (getTocType(index).equals("article")) {
                    break;
                }
                index++;
            }
        }

        return index;
    }

    /**
     * Returns index itself if it is an article, else the nearest article before it, or -1 if none
     * precedes.
     */
    protected int getPrevTocIndex(int index) {
        while (index >= 0 && !getTocType(index).equals("article")) {
            index--;
        }
        return index;
    }

    public Boolean getTtsStop() {
        return this.ttsStop;
    }

    public Boolean isSpeaking() {
        return tts.isSpeaking();
    }

    public void setTTSSpeedRate(float speedRate) {
        // The argument is added in tenths as given, so it is the offset form used in onInit
        // (stored value minus 10), e.g. 0 gives 1.1.
        tts.setSpeechRate(this.speechRate + (float)speedRate/10);
    }

    public void setTTSLanguage() {
        tts.setLanguage(TTSSetting.getTextToSpeechLocale(getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        // Shuts down the engine and unregisters the receiver registered in onCreate.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsStateChangeReceiver);
        super.onDestroy();
    }

    public abstract String getTocTitle();

}
