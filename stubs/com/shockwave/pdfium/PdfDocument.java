// Stand-in for pdfium-android's PdfDocument (com.shockwave.pdfium): the pages of a PDF file, read
// from its uncompressed page objects.
package com.shockwave.pdfium;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfDocument {
    private static final Pattern OBJECT = Pattern.compile("\\bobj\\b(.*?)\\bendobj\\b", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    /**
     * US Letter, in points, for pages that name no media box of their own or inherited.
     */
    private static final float[] LETTER = {612F, 792F};

    /**
     * Width and height of each page, in points (1/72 inch).
     */
    final List<float[]> pageSizes = new ArrayList<>();

    PdfDocument(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        List<String> pageObjects = new ArrayList<>();
        float[] inherited = LETTER;
        Matcher objects = OBJECT.matcher(text);
        while (objects.find()) {
            String body = objects.group(1);
            if (PAGE.matcher(body).find()) {
                pageObjects.add(body);
            } else if (PAGES.matcher(body).find()) {
                inherited = mediaBox(body, inherited);
            }
        }
        for (String page : pageObjects) {
            pageSizes.add(mediaBox(page, inherited));
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("no page found");
        }
    }

    private static float[] mediaBox(String body, float[] fallback) {
        Matcher box = MEDIA_BOX.matcher(body);
        if (!box.find()) {
            return fallback;
        }
        return new float[]{
                Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))};
    }
}
