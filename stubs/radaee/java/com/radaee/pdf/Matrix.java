/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.pdf;

/**
 * The page-to-bitmap transform: scale and offset on each axis.
 */
public class Matrix {
    public final float sx, sy, dx, dy;

    public Matrix(float sx, float sy, float dx, float dy) {
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
    }
}
