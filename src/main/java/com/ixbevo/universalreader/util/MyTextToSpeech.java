/*
 * Client-side wrapper around a bound TTS service that reads articles aloud. bindTTS binds only
 * when that service is already running, and its connection callback stores the service and sets
 * bindedTTS. Every other method checks bindedTTS first; when unbound it does nothing or returns a
 * fixed default and never touches the service. ttsStop ends speech, unbinds and stops the service.
 */
package com.ixbevo.universalreader.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyTextToSpeech {
    /**
     * Set true only in onServiceConnected, and set false on disconnect or in ttsStop. It guards
     * every use of myService.
     */
    private Boolean bindedTTS = false; // 服務是否已綁定
    private ServiceConnection ttsConnection; // 服務連接
    private TTS myService; // 服務
    private Context context;

    public MyTextToSpeech(Context context) {
        this.context = context;
    }

    /**
     * 設置文章ID
     * @param articleID
     */
    public void setTTSArticleID(String articleID) {
        if (!bindedTTS) return;

        myService.setArticleID(articleID);
    }

    /**
     * 獲取當前目錄索引
     * @return
     */
    public Integer getTTSTocIndex() {
        // While unbound, the getters return these defaults: TOC index 0, article ID null, page 1,
        // not speaking, stopped, empty title, and no previous or next TOC.
        if (!bindedTTS) return 0;

        return myService.getCurrpageTocIndex();
    }

    /**
     * 獲取文章ID
     * @return
     */
    public String getTTSArticleID() {
        if (!bindedTTS) return null;

        return myService.getArticleID();
    }

    /**
     * 獲取當前頁數
     * @return
     */
    public Integer getTTSCurrpageNo() {
        if (!bindedTTS) return 1;

        return myService.getCurrpageNo();
    }

    /**
     * 設置當前頁數
     * @param pageNo
     * @param tocIndex
     */
    public void setTTSCurrpageNo(int pageNo, int tocIndex) {
        if (!bindedTTS) return;

        myService.setCurrpageNo(pageNo, tocIndex);
    }

    /**
     * 是否正在朗讀
     * @return
     */
    public Boolean isTTSSpeaking() {
        if (!bindedTTS) return false;

        return myService.isSpeaking();
    }

    /**
     * 是否已停止播放
     * @return
     */
    public Boolean isTTSStop(){
        if (!bindedTTS) return true;

        return myService.getTtsStop();
    }

    /**
     * 設置語音播放速度
     * @param speedRate
     */
    public void setTTSSpeedRate(float speedRate) {
        if (!bindedTTS) return;

        myService.setTTSSpeedRate(speedRate);
    }

    /**
     * 停止播放語音
     */
    public void ttsStopSpeech() {
        if (!bindedTTS) return;

        myService.stopSpeech();
    }

    /**
     * 獲取當前tocTitle
     * @return
     */
    public String getTTSTocTitle() {
        if (!bindedTTS) return "";

        return myService.getTocTitle();
    }

    /**
     * 設置是否重新開始播放
     * @param restartSpeech
     */
    public void setRestartSpeech(boolean restartSpeech) {
        if (!bindedTTS) return;

        myService.setRestartSpeech(restartSpeech);
    }

    /**
     * 設置語音繼續播放
     * @param restartSpeech
     */
    public void ttsResumeSpeech(boolean restartSpeech) {
        if (!bindedTTS) return;

        // The restart flag is stored before resuming, so resumeSpeech runs with the new value.
        myService.setRestartSpeech(restartSpeech);
        myService.resumeSpeech();
    }

    /**
     * 設置語音播放語言
     */
    public void setTTSLanguage() {
        if (!bindedTTS) return;

        myService.setTTSLanguage();
        // After the language changes, speech resumes with restart set to false.
        ttsResumeSpeech(false);
    }

    /**
     * 播放下一頁、上一頁
     * @param type
     */
    public void ttsNextSpeech(int type) {
        if (!bindedTTS) return;

        myService.nextSpeech(type);
    }

    /**
     * 判斷是否有上一頁
     * @return
     */
    public boolean hasPrevToc() {
        if (!bindedTTS) return false;

        return myService.hasPrevToc();
    }

    /**
     * 判斷是否有下一頁
     * @return
     */
    public boolean hasMoreToc() {
        if (!bindedTTS) return false;

        return myService.hasNextToc();
    }

    /**
     * 是否已經綁定
     * @return
     */
    public Boolean isBindedTTS() {
        return bindedTTS;
    }

    /**
     * 服務狀態是否開啟
     * @param serviceClass
     * @return
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services, passing Integer.MAX_VALUE as the limit, and compares full
        // class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 綁定TTS服务
     */
    public void bindTTS(Class mClass, final OnTTSServiceBindListener onTTSServiceBindListener) {
        // If the service is not already running, nothing is bound: the listener is never called
        // and bindedTTS stays false.
        if (isMyServiceRunning(mClass)) {
            Intent ttsIntent = new Intent(context, mClass);
            ttsConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast expects the bound service to return a TTS.MyBinder. Any other
                    // binder type throws ClassCastException here.
                    TTS.MyBinder binder = (TTS.MyBinder) service;
                    // get service
                    myService = binder.getService();
                    bindedTTS = true;
                    // The listener runs after myService and bindedTTS are set, so it can use any
                    // method of this class.
                    if (onTTSServiceBindListener != null) {
                        onTTSServiceBindListener.onTTSServiceBind();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    myService = null;
                    bindedTTS = false;
                }
            };
            context.bindService(ttsIntent, ttsConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 关闭绑定的TTS服务
     */
    public void ttsStop() {
        if (!bindedTTS) return;

        // Called before bindedTTS is cleared, because ttsStopSpeech returns early when unbound.
        ttsStopSpeech();
        context.unbindService(ttsConnection); // 解除綁定
        // Unbinding alone does not end a started service, so the service is stopped explicitly.
        myService.stopSelf();
        bindedTTS = false;
    }

    /**
     * Called once the service connection has been made and the service stored.
     */
    public interface OnTTSServiceBindListener {
        void onTTSServiceBind();
    }
}
