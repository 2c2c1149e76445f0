/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.pdf;

import android.os.Bundle;

import com.radaee.util.PDFAssetStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PDF document: its pages with their sizes in points, read from the file's page objects.
 */
public class Document {

    private static final Pattern OBJECT = Pattern.compile("obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final float[] DEFAULT_SIZE = {595, 842};

    protected final List<float[]> pages = new ArrayList<float[]>();

    public interface PDFFontDelegate {
        String GetExtFont(String collection, String fontName, int flag, int[] ret);
    }

    /**
     * Adds the pages of one PDF file's bytes. Returns false when the bytes hold no page.
     */
    protected boolean addPages(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher inherited = MEDIA_BOX.matcher(text);
        float[] fallback = inherited.find() ? size(inherited) : DEFAULT_SIZE;
        int before = pages.size();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (!PAGE.matcher(body).find())
                continue;
            Matcher box = MEDIA_BOX.matcher(body);
            pages.add(box.find() ? size(box) : fallback);
        }
        return pages.size() > before;
    }

    private static float[] size(Matcher box) {
        return new float[]{Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))};
    }

    /**
     * Opens the PDF read by the stream. Returns 0, or -10 when it holds no page.
     */
    public int OpenStream(PDFAssetStream stream, String password) {
        return addPages(stream.getBytes()) ? 0 : -10;
    }

    public int GetPageCount() {
        return pages.size();
    }

    private float[] pageSize(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : DEFAULT_SIZE;
    }

    public float GetPageWidth(int index) {
        return pageSize(index)[0];
    }

    public float GetPageHeight(int index) {
        return pageSize(index)[1];
    }

    /**
     * The largest page width and height.
     */
    public float[] GetPagesMaxSize() {
        float[] max = {0, 0};
        for (float[] size : pages) {
            max[0] = Math.max(max[0], size[0]);
            max[1] = Math.max(max[1], size[1]);
        }
        return max;
    }

    public Page GetPage(int index) {
        return new Page(GetPageWidth(index), GetPageHeight(index));
    }

    /**
     * Nothing is edited here, so there is nothing to save.
     */
    public boolean CanSave() {
        return false;
    }

    public void Save() {
    }

    public void Close() {
        pages.clear();
    }

    public static void BundleSave(Bundle bundle, Document doc) {
    }

    /**
     * No document is kept in a bundle by BundleSave, so none comes back.
     */
    public static Document BundleRestore(Bundle bundle) {
        return null;
    }
}
