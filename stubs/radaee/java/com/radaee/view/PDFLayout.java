/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.view;

/**
 * The layout of a view's pages: keeps the zoom level.
 */
public class PDFLayout {

    private float zoom = 1;

    public float vGetZoom() {
        return zoom;
    }

    /**
     * The point of the page under the view point (x, y).
     */
    public int[] vGetPos(int x, int y) {
        return new int[]{x, y};
    }

    public void vZoomSet(int x, int y, int[] pos, float zoom) {
        this.zoom = zoom;
    }
}
