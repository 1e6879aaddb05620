/*
 * Builds a PDF with iText from a list of files and opens the output file only once the first
 * readable picture is found, so unreadable inputs alone never create a file.
 */
package com.zalterex.simpleGallery;

import android.content.Context;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes pictures into a PDF, one page for each, each page the size of its picture. Files that
 * are not pictures are passed over; with no picture among them no PDF is written.
 */
public class PdfUtil {

    /**
     * Each picture first sizes the coming page; the writer is attached and the document opened on
     * the first picture, and every later picture starts a new page. Writing errors propagate, but
     * the document and stream are always closed.
     */
    public void writePdf(List<File> files, Context context, String path) throws IOException, DocumentException {
        Document document = new Document();
        document.setMargins(0, 0, 0, 0);
        FileOutputStream out = null;
        try {
            for (File file : files) {
                Image image;
                try {
                    image = Image.getInstance(file.getAbsolutePath());
                } catch (Exception notAPicture) {
                    continue;
                }
                // Set before open or newPage, because iText applies a page size when the next page
                // begins.
                document.setPageSize(new Rectangle(image.getWidth(), image.getHeight()));
                if (out == null) {
                    out = new FileOutputStream(path);
                    PdfWriter.getInstance(document, out);
                    document.open();
                } else {
                    document.newPage();
                }
                // With zero margins, placing the image at the origin makes it fill its page
                // exactly.
                image.setAbsolutePosition(0, 0);
                document.add(image);
            }
        } finally {
            // The document is closed first so it flushes the PDF into the stream, which is closed
            // after it.
            if (document.isOpen()) document.close();
            if (out != null) out.close();
        }
    }
}
