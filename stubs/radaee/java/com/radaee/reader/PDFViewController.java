/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.reader;

import android.widget.RelativeLayout;

/**
 * The plain view's controller, as the zoom test screen uses it: it has no toolbar.
 */
public class PDFViewController {

    public PDFViewController(RelativeLayout layout, PDFLayoutView view) {
    }

    /**
     * Back is not taken here, so the screen may leave.
     */
    public boolean OnBackPressed() {
        return true;
    }

    public void OnPageChanged(int page) {
    }

    public void OnBlankTapped() {
    }

    public void OnSelectEnd() {
    }
}
