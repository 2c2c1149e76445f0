/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.myview;

/**
 * The layout of the reader view's pages: the same zoom keeping as the plain view's layout.
 */
public class PDFLayout extends com.radaee.view.PDFLayout {
}
