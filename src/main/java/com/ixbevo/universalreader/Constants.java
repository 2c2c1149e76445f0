package com.ixbevo.universalreader;

/**
 * Lists the drawable IDs of the tutorial pages in display order; the two smaller arrays pick out
 * some of the same pages again.
 */
public class Constants {
    public static final int[] tutorialPage = { R.drawable.str_tutorial_l_guide1, R.drawable.str_tutorial_l_guide2, R.drawable.str_tutorial_l_guide3, R.drawable.str_tutorial_l_guide4, R.drawable.str_tutorial_l_guide4_5, R.drawable.str_tutorial_l_guide5, R.drawable.str_tutorial_l_guide6,
            R.drawable.str_tutorial_l_guide7, R.drawable.str_tutorial_l_guide8, R.drawable.str_tutorial_l_guide9 };
    /**
     * These IDs also appear in tutorialPage, so a page can be matched against the full list by
     * value.
     */
    public static final int[] tutorialPageTTS = { R.drawable.str_tutorial_l_guide4, R.drawable.str_tutorial_l_guide6 };
    public static final int[] tutorialPageTextPanel = { R.drawable.str_tutorial_l_guide4_5 };
}
