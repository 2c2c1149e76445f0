/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

/**
 * The plain view of one Document, as the zoom test screen uses it.
 */
public class PDFLayoutView extends PagedView {

    public interface PDFLayoutListener {
        void onPDFPageRendered(int pageno);

        void onPDFCacheRendered(int pageno);

        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFBlankTapped();

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

        void OnPDFSelectEnd(String text);

        void onPDFSearchFinished(boolean found);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomEnd();

        void OnPDFZoomStart();
    }

    private PDFLayoutListener listener;
    private final PDFLayout layout = new PDFLayout();

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bitmap format only matters for rendering page content, which the stand-in doesn't do.
     */
    public void PDFSetBmpFormat(Bitmap.Config format) {
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        this.listener = listener;
        open(doc);
    }

    public Document PDFGetDoc() {
        return doc;
    }

    @Override
    protected void onPageChanged(int page) {
        if (listener != null)
            listener.OnPDFPageChanged(page);
    }

    @Override
    protected void onPageDisplayed(int page, int count) {
        if (listener != null)
            listener.onPDFPageRendered(page);
    }

    @Override
    protected void onPageEnd() {
    }

    @Override
    protected void onBlankTapped() {
        if (listener != null)
            listener.OnPDFBlankTapped();
    }

    @Override
    protected void onDoubleTapped(float x, float y) {
        if (listener != null && listener.OnPDFDoubleTapped(layout, x, y))
            invalidate();
    }
}
