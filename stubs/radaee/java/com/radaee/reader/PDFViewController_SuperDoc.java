/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.radaee.pdf.Page;

/**
 * The reader's toolbar over the view: a close button and a "more" button, in a bar added to the
 * given layout. A blank tap shows or hides the bar. The reader reads btn_pdfclose, btn_omenu and
 * currPageNo (the 1-based current page) by reflection, so they are declared here.
 */
public class PDFViewController_SuperDoc {

    public interface PDFViewControllerListener {
        void OnPdfClose();

        void OnPdfOMenu(int pageNo);

        void OnCapture(int pageNo, Page page);

        void OnCtrlSelect(boolean select);

        String onGetFolio();
    }

    private final RelativeLayout bar;
    private ImageView btn_pdfclose;
    private ImageView btn_omenu;
    private int currPageNo = 1;

    public PDFViewController_SuperDoc(RelativeLayout layout, PDFLayoutView_SuperDoc view, final PDFViewControllerListener listener) {
        bar = new RelativeLayout(layout.getContext());
        bar.setBackgroundColor(Color.argb(200, 0, 0, 0));
        int size = (int) (48 * layout.getResources().getDisplayMetrics().density);

        btn_pdfclose = new ImageView(layout.getContext());
        btn_pdfclose.setId(View.generateViewId());
        btn_pdfclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnPdfClose();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(btn_pdfclose, closeParams);

        btn_omenu = new ImageView(layout.getContext());
        btn_omenu.setId(View.generateViewId());
        btn_omenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnPdfOMenu(currPageNo);
            }
        });
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(size, size);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.addView(btn_omenu, menuParams);

        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(bar, barParams);
    }

    /**
     * Back is not taken by the toolbar, so the screen may leave.
     */
    public boolean OnBackPressed() {
        return true;
    }

    public void OnPageChanged(int page) {
        currPageNo = page + 1;
    }

    public void OnBlankTapped() {
        bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void OnAnnotTapped(Page.Annotation annot) {
    }

    public void OnSelectEnd() {
    }
}
