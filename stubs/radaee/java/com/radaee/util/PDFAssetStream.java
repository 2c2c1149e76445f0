/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF read from the app's assets.
 */
public class PDFAssetStream {

    private byte[] bytes = new byte[0];

    public boolean open(AssetManager assets, String name) {
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            bytes = out.toByteArray();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void close() {
        bytes = new byte[0];
    }
}
