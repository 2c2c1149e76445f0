/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.pdf;

import android.content.Context;

/**
 * Library-wide settings: the zoom limits of the views.
 */
public class Global {

    public static float maxZoomLevel = 5;
    public static float minZoomLevel = 1;

    public static void Init(Context context) {
    }

    /**
     * No temporary files are made here, so there are none to remove.
     */
    public static void RemoveTmp() {
    }

    public static void setMaxZoomLevel(float level) {
        maxZoomLevel = level;
    }

    public static void setMinZoomLevel(float level) {
        minZoomLevel = level;
    }
}
