/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;

import com.radaee.myview.PDFLayout;
import com.radaee.myview.VPage;
import com.radaee.pdf.Page;
import com.radaee.pdf.SuperDoc;

/**
 * The reader's view of a SuperDoc. It tells its listener of every page change and page shown,
 * of taps, of a swipe past the last page, and, on a long press, asks for the page's table of
 * contents (initTOC with the 1-based page).
 */
public class PDFLayoutView_SuperDoc extends PagedView {

    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

        void OnPDFBlankTapped();

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFTest();

        void onPDFPageRendered(int pageno);

        void onPDFCacheRendered(int pageno);

        void onPDFSearchFinished(boolean found);

        void OnPDFPageDisplayed(float minScale, float currScale, float xPos, float yPos, int curPageNo, int pageCount);

        void initTOC(int seq);

        Boolean getDisSinglePage(int page);

        Boolean getSectionLastPage(int page);

        void checkPageEnd();

        void resetDisMsg();
    }

    private PDFLayoutListener listener;
    private final PDFLayout layout = new PDFLayout();

    public PDFLayoutView_SuperDoc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(SuperDoc doc, PDFLayoutListener listener) {
        this.listener = listener;
        open(doc);
    }

    public SuperDoc PDFGetDoc() {
        return (SuperDoc) doc;
    }

    /**
     * The section only matters for drawing page content, which the stand-in doesn't do.
     */
    public void setSection(String section) {
    }

    @Override
    public float PDFGetScale() {
        return layout.vGetZoom();
    }

    @Override
    protected void onPageChanged(int page) {
        if (listener != null)
            listener.OnPDFPageChanged(page);
    }

    /**
     * x is the page's scroll offset in a right-to-left row of pages, as the reader expects.
     */
    @Override
    protected void onPageDisplayed(int page, int count) {
        if (listener != null)
            listener.OnPDFPageDisplayed(1, layout.vGetZoom(), (count - (page + 1)) * getWidth(), 0, page, count);
    }

    @Override
    protected void onPageEnd() {
        if (listener != null)
            listener.checkPageEnd();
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

    @Override
    protected void onLongPressed() {
        if (listener != null)
            listener.initTOC(current + 1);
    }
}
