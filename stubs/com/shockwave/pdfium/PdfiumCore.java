// Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium), with only what PDFView calls:
// the page count and page sizes read from the PDF, and each page drawn as a plain white sheet.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PdfiumCore {
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The password is not read: encrypted files are not opened.
     */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(data);
    }

    public int getPageCount(PdfDocument document) {
        return document.pageSizes.size();
    }

    /**
     * The page size in pixels at the screen's density.
     */
    public Size getPageSize(PdfDocument document, int index) {
        float[] points = document.pageSizes.get(index);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    public long openPage(PdfDocument document, int index) {
        return index;
    }

    /**
     * Fills the part of the bitmap the page covers (drawn at startX, startY with the given size)
     * with white.
     */
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    /**
     * Links are not read from the file: a page has none.
     */
    public List<Object> getPageLinks(PdfDocument document, int pageIndex) {
        return Collections.emptyList();
    }

    public void closeDocument(PdfDocument document) {
    }
}
