/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One page of a document.
 */
public class Page {

    public static class Annotation {
    }

    private final float width;
    private final float height;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Page content isn't drawn here: the bitmap gets a blank white page.
     */
    public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
        bitmap.eraseColor(Color.WHITE);
        return true;
    }
}
