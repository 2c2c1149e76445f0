package com.ixbevo.universalreader.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text settings of the article view in the "preferences" file: the font size as the seek-bar
 * position (0 to 30) and the font colour, "black" (black on white) or "white" (white on black,
 * the night reading mode).
 */
public class ArticleFontSetting {
    private static final String PREFS_NAME = "preferences";
    private static final String PREF_FONT_PROGRESS = "article_font_progress";
    private static final String PREF_FONT_COLOR = "article_font_color";

    private static final int DEFAULT_PROGRESS = 10;
    private static final String DEFAULT_COLOR = "black";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getProgress(Context context) {
        return prefs(context).getInt(PREF_FONT_PROGRESS, DEFAULT_PROGRESS);
    }

    /**
     * The size ratio of a seek-bar position: 0 gives 1.0, 10 gives 1.5, 30 gives 2.5.
     */
    private static float toRatio(int progress) {
        return 1.0f + progress / 20f;
    }

    public static float getFontSizeRatio(Context context) {
        return toRatio(getProgress(context));
    }

    /**
     * Keeps the seek-bar position and returns its size ratio.
     */
    public static float setFontSizeRatio(Context context, int progress) {
        prefs(context).edit().putInt(PREF_FONT_PROGRESS, progress).commit();
        return toRatio(progress);
    }

    public static String getFontColor(Context context) {
        return prefs(context).getString(PREF_FONT_COLOR, DEFAULT_COLOR);
    }

    public static void setFontColor(Context context, String fontColor) {
        prefs(context).edit().putString(PREF_FONT_COLOR, fontColor).commit();
    }

    public static boolean isNightModel(Context context) {
        return !"black".equals(getFontColor(context));
    }

    public static void setNightModel(Context context, boolean nightModel) {
        setFontColor(context, nightModel ? "white" : "black");
    }
}
