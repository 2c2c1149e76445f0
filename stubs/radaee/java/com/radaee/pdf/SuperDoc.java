/*
 * STAND-IN for the RadaeePDF SDK, a commercial PDF renderer that can't be had here: only the members
 * that the reader (MultiplePDFViewAct, ZoomTestActivity) calls. It opens the PDF files, counts their
 * pages and takes their sizes from the files, and pages through them; it draws no page content.
 */
package com.radaee.pdf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Several PDF files read as one document, their pages in the order of the given paths. A file
 * that can't be read adds no page.
 */
public class SuperDoc extends Document {

    public SuperDoc(String[] paths, String password) {
        for (String path : paths) {
            try {
                addPages(Files.readAllBytes(Paths.get(path)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
