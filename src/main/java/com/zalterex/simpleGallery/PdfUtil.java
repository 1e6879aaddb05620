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
 * Writes pictures into a PDF, one page for each, each page the size of its picture.
 */
public class PdfUtil {

    public void writePdf(List<File> files, Context context, String path) throws IOException, DocumentException {
        Document document = new Document();
        FileOutputStream out = new FileOutputStream(path);
        try {
            PdfWriter.getInstance(document, out);
            document.setMargins(0, 0, 0, 0);
            for (File file : files) {
                Image image = Image.getInstance(file.getAbsolutePath());
                document.setPageSize(new Rectangle(image.getWidth(), image.getHeight()));
                if (document.isOpen()) {
                    document.newPage();
                } else {
                    document.open();
                }
                image.setAbsolutePosition(0, 0);
                document.add(image);
            }
        } finally {
            if (document.isOpen()) document.close();
            out.close();
        }
    }
}
