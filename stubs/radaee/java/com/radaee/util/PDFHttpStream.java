/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.util;

/**
 * A PDF read over HTTP. The app never opens one; it only closes it.
 */
public class PDFHttpStream {

    public void close() {
    }
}
