/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * What both reader views share: the open document, the current page, paging by a horizontal
 * swipe (reversed right-to-left), and taps. Each page is drawn as a white sheet with its number.
 */
abstract class PagedView extends View {

    protected Document doc;
    protected int current = 0;
    protected boolean rtl = false;
    protected float scale = 1;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                boolean forward = (velocityX < 0) != rtl;
                turn(forward ? 1 : -1);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onBlankTapped();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapped(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressed();
            }
        });
    }

    protected abstract void onPageChanged(int page);

    protected abstract void onPageDisplayed(int page, int count);

    protected abstract void onPageEnd();

    protected abstract void onBlankTapped();

    protected abstract void onDoubleTapped(float x, float y);

    protected void onLongPressed() {
    }

    protected void open(Document doc) {
        this.doc = doc;
        goTo(0);
    }

    /**
     * Turns by one page; past the last page the listener hears of the page end.
     */
    void turn(int step) {
        if (doc == null)
            return;
        int next = current + step;
        if (next >= doc.GetPageCount())
            onPageEnd();
        else if (next >= 0)
            goTo(next);
    }

    protected void goTo(int page) {
        if (doc == null || page < 0 || page >= doc.GetPageCount())
            return;
        current = page;
        onPageChanged(page);
        onPageDisplayed(page, doc.GetPageCount());
        invalidate();
    }

    public void PDFGotoPage(int page) {
        goTo(page);
    }

    public void setDirection(boolean rtl) {
        this.rtl = rtl;
    }

    public void PDFClose() {
        doc = null;
    }

    public void BundleSavePos(Bundle bundle) {
        bundle.putInt("pdf_page", current);
    }

    public void BundleRestorePos(Bundle bundle) {
        goTo(bundle.getInt("pdf_page", current));
    }

    public float PDFGetScale() {
        return scale;
    }

    public float PDFGetMinScale() {
        return 1;
    }

    /**
     * No text can be selected here, so there is no selection to mark up.
     */
    public boolean PDFSetSelMarkup(int type) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        if (doc == null || doc.GetPageCount() == 0)
            return;
        float w = doc.GetPageWidth(current), h = doc.GetPageHeight(current);
        float fit = Math.min(getWidth() / w, getHeight() / h);
        float left = (getWidth() - w * fit) / 2, top = (getHeight() - h * fit) / 2;
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + w * fit, top + h * fit, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
        canvas.drawText((current + 1) + " / " + doc.GetPageCount(), left + 16, top + 48, paint);
    }
}
