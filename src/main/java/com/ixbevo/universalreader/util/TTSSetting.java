/*
 * Stores text-to-speech settings in SharedPreferences, all as strings. The rate and language go in
 * the "preferences" file, and the last spoken sentence index per article ID goes in a separate
 * "ttslastpos" file. TTS reads the rate and locale when its engine starts and saves a position
 * each time it speaks a sentence. addSpaceBeforeDecimal is a separate text helper that puts a
 * space before decimal numbers.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class TTSSetting {
    private static final String PREFS_NAME = "preferences";
    private static final String PREF_SPEED = "texttospeech";
    /**
     * Default stored rate; TTS subtracts 10 from it, so this default gives a speech rate of 1.1.
     */
    private static final String SPEECH_SPEED = "10";

    private static final String PREF_TTS_LANGUAGE = "tts_language";
    public static final String LANG_CANTONESE = "cantonese";
    public static final String LANG_MANDARIN = "mandarin";

    private static final String TTS_LASTPOS = "ttslastpos";


    /**
     * Matches an optionally signed decimal with a dot: digits followed by a dot and optional
     * digits, or optional digits followed by a dot and digits. "5.", ".5" and "-1.25" match; "12"
     * does not.
     */
    private static Pattern pattern = Pattern.compile("[-+]{0,1}\\d+\\.\\d*|[-+]{0,1}\\d*\\.\\d+");

    public static void saveTextToSpeechRate(Context context, Integer rate) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SPEED, Integer.toString(rate));
        editor.commit();
    }

    public static String getTextToSpeechRate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_SPEED, SPEECH_SPEED);
    }

    public static void saveTextToSpeechLanguage(Context context, String lang) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_TTS_LANGUAGE, lang);
        editor.commit();
    }

    public static String getTextToSpeechLanguage(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_TTS_LANGUAGE, LANG_CANTONESE);
    }

    public static Locale getTextToSpeechLocale(Context context) {
        if(TextUtils.equals(getTextToSpeechLanguage(context), LANG_CANTONESE)) {
            // Cantonese uses language "yue" with region "HK"; any other stored value, mandarin
            // included, uses Locale.CHINESE.
            return new Locale("yue", "HK");
        } else {
            return Locale.CHINESE;
        }
    }

    public static String getTextToSpeechCurrentPos(Context context, String articleId) {
        SharedPreferences settings = context.getSharedPreferences(TTS_LASTPOS, Context.MODE_PRIVATE);
        // Returns "" for an article with no saved position; TTS treats "" and "0" alike as no
        // history.
        return settings.getString(articleId, "");
    }

    public static void saveTextToSpeechCurrentPos(Context context, String articleId, Integer position) {
        SharedPreferences settings = context.getSharedPreferences(TTS_LASTPOS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saved as a string, so readers parse it back with Integer.parseInt.
        editor.putString(articleId, String.valueOf(position));
        editor.commit();
    }

    /**
     * Null or empty input gives "". E.g. "abc-1.25x" becomes "abc -1.25x", and "3.5" becomes "
     * 3.5".
     */
    public static String addSpaceBeforeDecimal(String speechText) {
        if(TextUtils.isEmpty(speechText)) {
            return "";
        }

        // Each match is replaced where it stands, so a repeated or longer decimal gets one space.
        return pattern.matcher(speechText).replaceAll(" $0");
    }

}
