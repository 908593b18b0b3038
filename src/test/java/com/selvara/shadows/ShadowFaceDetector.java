/*
 * Replaces FaceDetector's native search with a brightness test. findFaces scales the bitmap to 128
 * pixels wide, turns it into grey levels and marks pixels brighter than the image mean. Each
 * connected bright region of at least 1/50 of the pixels is a candidate. Within the upper half of
 * each candidate's box it looks for dark regions, takes pairs that fit the eye rules, and builds
 * each Face through reflection in the input bitmap's coordinates. The maxFaces value kept by the
 * constructor and the array length together cap the count.
 */
package com.selvara.shadows;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Host-side stand-in for the native face finder behind android.media.FaceDetector (its library
 * exists only on a device): a face is a bright area with a pair of eyes, two dark spots of like
 * size side by side in its upper half. Registered by the tests that detect faces.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /**
     * Working width; the height keeps the aspect ratio, so the search costs about the same for any
     * bitmap size.
     */
    private static final int WIDTH = 128;

    @RealObject
    private FaceDetector detector;
    private int maxFaces;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
        this.maxFaces = maxFaces;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int w = WIDTH;
        // At least 1, so a very wide bitmap still gives one row. For example, 640x480 gives h = 96
        // and scale 5.
        int h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
        float scale = bitmap.getWidth() / (float) w;
        int[] pixels = new int[w * h];
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weighted luma with weights in thousandths (the BT.601 weights), giving 0..255.
            pixels[i] = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            sum += pixels[i];
        }
        // The threshold is the mean grey level, so brightness is relative to the picture itself
        // rather than a fixed level.
        int mean = (int) (sum / pixels.length);
        boolean[] bright = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            bright[i] = pixels[i] > mean;
        }
        int found = 0;
        // A bright region under w*h/50 pixels is too small to be a face; for 128x96 that is 245
        // pixels.
        for (int[] area : regions(bright, w, h, 0, 0, w, h, w * h / 50)) {
            // The dark spots within the upper half of the bright area's box.
            int top = area[1], height = area[3] / 2, left = area[0], width = area[2];
            // A fresh mask limited to the upper half of this box, so dark pixels elsewhere cannot
            // join a spot.
            boolean[] dark = new boolean[w * h];
            for (int y = top; y < top + height; y++) {
                for (int x = left; x < left + width; x++) {
                    dark[y * w + x] = !bright[y * w + x];
                }
            }
            // Spots need only 2 cells; regions keeps its fill within the same half-box.
            List<int[]> spots = regions(dark, w, h, left, top, width, height, 2);
            // Stops taking pairs once min(maxFaces, faces.length) faces are found, and the inner
            // break writes at most one face per pass, so faces is never written past its end.
            for (int i = 0; i < spots.size() && found < Math.min(maxFaces, faces.length); i++) {
                for (int j = i + 1; j < spots.size(); j++) {
                    int[] a = spots.get(i), b = spots.get(j);
                    float ax = a[0] + a[2] / 2f, ay = a[1] + a[3] / 2f, bx = b[0] + b[2] / 2f, by = b[1] + b[3] / 2f;
                    float distance = Math.abs(ax - bx);
                    // Both spots must lie strictly inside the box's left and right edges, so dark
                    // background at the sides is not taken for an eye.
                    boolean inside = a[0] > left && b[0] > left && a[0] + a[2] < left + width && b[0] + b[2] < left + width;
                    // Accepts a pair whose cell counts are within a factor of 3, whose centres
                    // differ vertically by under a tenth of the box height, and which are 20 to
                    // 60% of the box width apart. For width 40, the distance must fall between 8
                    // and 24.
                    if (inside && a[4] * 3 >= b[4] && b[4] * 3 >= a[4] && Math.abs(ay - by) < area[3] / 10f
                            && distance > width * 0.2f && distance < width * 0.6f) {
                        // The midpoint and the eye distance are multiplied by scale to give the
                        // input bitmap's pixels; the break takes at most one pair for each first
                        // spot.
                        faces[found++] = face((ax + bx) / 2 * scale, (ay + by) / 2 * scale, distance * scale);
                        break;
                    }
                }
            }
        }
        return found;
    }

    private FaceDetector.Face face(float x, float y, float eyesDistance) {
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
        // A fixed confidence; the fields are set directly because Face has no public setters.
        ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        ReflectionHelpers.setField(face, "mMidPointX", x);
        ReflectionHelpers.setField(face, "mMidPointY", y);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
        return face;
    }

    /** Connected areas of set cells in the box: {left, top, width, height, cells}, at least min cells. */
    private static List<int[]> regions(boolean[] set, int w, int h, int left, int top, int width, int height, int min) {
        List<int[]> out = new ArrayList<>();
        boolean[] seen = new boolean[w * h];
        // Start cells come from the whole array; the callers keep set cells inside the box, and
        // the neighbour checks below keep each fill within it.
        for (int start = 0; start < set.length; start++) {
            if (!set[start] || seen[start]) {
                continue;
            }
            // The box bounds start inverted, so the first cell sets them.
            int minX = w, minY = h, maxX = -1, maxY = -1, cells = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                // Breadth-first fill; a cell is marked seen when it is queued, so no cell is
                // counted twice.
                int cell = queue.poll(), x = cell % w, y = cell / w;
                cells++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                // Four neighbours, with -1 for any that would leave the box; this also stops a
                // fill wrapping from one row's end to the next row's start.
                int[] next = {x > left ? cell - 1 : -1, x < left + width - 1 ? cell + 1 : -1,
                        y > top ? cell - w : -1, y < top + height - 1 ? cell + w : -1};
                for (int n : next) {
                    if (n >= 0 && set[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            if (cells >= min) {
                // For example, a region spanning x 10..14 and y 3..5 becomes {10, 3, 5, 3, cells}.
                out.add(new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1, cells});
            }
        }
        return out;
    }
}
