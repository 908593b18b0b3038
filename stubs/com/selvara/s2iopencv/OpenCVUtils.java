// Stand-in for the native detection library com.selvara.s2iopencv (the real one is a native
// library that can't be had). It computes from the frame what can plainly be computed: the crop
// of the focus box, its brightness, sharpness, contrast, glare, the code region and a state and
// score from the thresholds, and it writes the resized crop for upload.
package com.selvara.s2iopencv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState.DetectState;

import java.io.ByteArrayOutputStream;

/**
 * Frames come as NV21 (type 1: the second argument is the width), as a JPEG (type 8: the whole
 * array is decoded) or as the USB camera's RGBX (type 0: four bytes a pixel). They are taken in sensor orientation and, with image_rotate 1, turned 90
 * degrees clockwise so that x runs across the portrait screen. Every rectangle handed in or out is
 * in that upright frame.
 */
public class OpenCVUtils {
    private static final int TYPE_JPEG = 8;
    private static final int TYPE_RGBX = 0;

    /**
     * Size of the upright frame of the last detect, used to map code regions onto the screen.
     */
    private int lastFrameWidth;
    private int lastFrameHeight;

    public OpenCVUtils() {
    }

    /**
     * Returns the detect state (an ordinal of DetectState), or -1 when the frame can't be read.
     */
    public int s2iOpencvSlaviDetect(byte[] img, long length, int height, int type, SlaviDetectParam param,
                                    SlaviDetectResult result, OpenCVDetectParam cvParam, OpenCVDetectResult cvResult,
                                    byte[] outImg, String path) {
        Frame frame = Frame.read(img, (int) length, height, type, param.image_rotate == 1);
        if (frame == null) {
            return -1;
        }
        lastFrameWidth = frame.width();
        lastFrameHeight = frame.height();
        int[] crop = cropRect(frame, param);
        int cx = crop[0], cy = crop[1], cw = crop[2], ch = crop[3];
        int[] grey = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                grey[y * cw + x] = frame.luma(cx + x, cy + y);
            }
        }
        if (param.invert_image == 1) {
            for (int i = 0; i < grey.length; i++) {
                grey[i] = 255 - grey[i];
            }
        }
        boolean useCv = cvParam != null && cvParam.no_opencv == 0;

        // Brightness, and a histogram for the dark/bright split (Otsu).
        int[] hist = new int[256];
        long sum = 0;
        for (int v : grey) {
            hist[v]++;
            sum += v;
        }
        int total = grey.length;
        int brightness = (int) (sum / total);
        int threshold = otsu(hist, total);
        long darkSum = 0, brightSum = 0;
        int darkCount = 0;
        for (int v = 0; v < 256; v++) {
            if (v <= threshold) {
                darkSum += (long) v * hist[v];
                darkCount += hist[v];
            } else {
                brightSum += (long) v * hist[v];
            }
        }
        int brightCount = total - darkCount;
        float darkMean = darkCount == 0 ? 0 : (float) darkSum / darkCount;
        float brightMean = brightCount == 0 ? 255 : (float) brightSum / brightCount;
        int distBw = Math.round(brightMean - darkMean);
        float darkFraction = (float) darkCount / total;

        // Glare: the brightest percent against the bright class.
        int top = 0, topCount = 0, need = Math.max(1, total / 100);
        long topSum = 0;
        for (int v = 255; v >= 0 && topCount < need; v--) {
            int take = Math.min(hist[v], need - topCount);
            topSum += (long) v * take;
            topCount += take;
        }
        top = (int) (topSum / topCount);
        int reflection = Math.max(0, Math.round(top - brightMean));

        // Sharpness as the variance of the Laplacian; rotation from the gradient directions.
        double lapSum = 0, lapSq = 0, c4 = 0, s4 = 0;
        int lapCount = 0;
        for (int y = 1; y < ch - 1; y++) {
            for (int x = 1; x < cw - 1; x++) {
                int i = y * cw + x;
                int lap = grey[i - 1] + grey[i + 1] + grey[i - cw] + grey[i + cw] - 4 * grey[i];
                lapSum += lap;
                lapSq += (double) lap * lap;
                lapCount++;
                int gx = grey[i + 1] - grey[i - 1];
                int gy = grey[i + cw] - grey[i - cw];
                double mag = Math.hypot(gx, gy);
                if (mag > 20) {
                    double a = 4 * Math.atan2(gy, gx);
                    c4 += mag * Math.cos(a);
                    s4 += mag * Math.sin(a);
                }
            }
        }
        int sharpness = 0;
        if (lapCount > 0) {
            double mean = lapSum / lapCount;
            sharpness = (int) Math.round(lapSq / lapCount - mean * mean);
        }
        int rotateDegree = (int) Math.round(Math.toDegrees(Math.atan2(s4, c4) / 4));

        // Code region: bounding box of the rows and columns that hold enough dark pixels.
        int[] rowDark = new int[ch];
        int[] colDark = new int[cw];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                if (grey[y * cw + x] <= threshold) {
                    rowDark[y]++;
                    colDark[x]++;
                }
            }
        }
        int minRow = Math.max(2, cw / 100), minCol = Math.max(2, ch / 100);
        int rx0 = first(colDark, minCol), rx1 = last(colDark, minCol);
        int ry0 = first(rowDark, minRow), ry1 = last(rowDark, minRow);
        boolean exists = rx0 >= 0 && ry0 >= 0 && darkFraction > 0.02f && darkFraction < 0.9f
                && distBw >= Math.max(1, param.min_dist_bw);

        int resizeW = param.resize_width > 0 ? param.resize_width : cw;
        int resizeH = param.resize_height > 0 ? param.resize_height : ch;
        int border = useCv && cvParam.border_size > 0 ? cvParam.border_size : param.border_size;
        float inner = resizeW > 2 * border ? (resizeW - 2f * border) / resizeW : 1f;
        float expected = Math.min(cw, ch) * inner;
        int regionW = exists ? rx1 - rx0 + 1 : 0;
        int regionH = exists ? ry1 - ry0 + 1 : 0;
        float rescale = expected > 0 ? Math.max(regionW, regionH) / expected : 0;
        // A code running across the whole crop is larger than the crop shows.
        boolean overflows = exists && (rx0 == 0 && rx1 == cw - 1 || ry0 == 0 && ry1 == ch - 1);

        // Contrast and its noise on each half of the region stand for the two m-sequences.
        float[] left = new float[2], right = new float[2];
        if (exists) {
            int mid = (rx0 + rx1) / 2;
            halfContrast(grey, cw, rx0, mid, ry0, ry1, threshold, left);
            halfContrast(grey, cw, mid + 1, rx1, ry0, ry1, threshold, right);
        }
        int symbolSize = exists ? meanRun(grey, cw, (ry0 + ry1) / 2, rx0, rx1, threshold) * resizeW / cw : 0;

        // Thresholds.
        int minBright = param.min_brightness;
        int maxBright = param.max_brightness > 0 ? param.max_brightness : 255;
        int minSharp = param.min_sharpness;
        float minSize = 0.8f, maxSize = 1.5f;
        if (useCv) {
            if (cvParam.max_brightness > 0) {
                minBright = cvParam.min_brightness;
                maxBright = cvParam.max_brightness;
            }
            if (cvParam.min_sharpness > 0) {
                float ratio = cvParam.reduce_sharpness_ratio > 0 ? cvParam.reduce_sharpness_ratio : 1f;
                minSharp = Math.round(cvParam.min_sharpness * ratio);
            }
            if (cvParam.min_size_ratio > 0) minSize = cvParam.min_size_ratio;
            if (cvParam.max_size_ratio > 0) maxSize = cvParam.max_size_ratio;
        }
        int maxReflection = cvParam != null && cvParam.max_reflection > 0 ? cvParam.max_reflection : 255;
        float minRescale = param.min_rescale_factor > 0 ? param.min_rescale_factor : minSize;
        float maxRescale = param.max_rescale_factor > 0 ? param.max_rescale_factor : maxSize;

        DetectState state;
        if (brightness < minBright) {
            state = DetectState.ENUM_DETECT_S2I_TOO_DARK;
        } else if (brightness > maxBright) {
            state = DetectState.ENUM_DETECT_S2I_TOO_BRIGHT;
        } else if (!exists) {
            state = DetectState.ENUM_OCV_DETECT_STATE_NOEXIST;
        } else if (rescale < minSize) {
            state = DetectState.ENUM_DETECT_SIZE_TOO_SMALL;
        } else if (rescale > maxSize || overflows) {
            state = DetectState.ENUM_DETECT_SIZE_TOO_BIG;
        } else if (sharpness < minSharp) {
            state = DetectState.ENUM_DETECT_UNSHARP;
        } else if (reflection > maxReflection) {
            state = DetectState.ENUM_DETECT_REFLECTION;
        } else if (useCv && cvParam.detect_rotate == 1 && Math.abs(rotateDegree) > 15) {
            state = DetectState.ENUM_DETECT_ROTATE;
        } else if (param.no_mseq == 0 && (Math.min(left[0], right[0]) < param.min_mseq_intensitive
                || Math.min(left[1], right[1]) < param.min_mseq_snr)) {
            state = DetectState.ENUM_DETECT_INVALID_CODE;
        } else if (rescale < minRescale || rescale > maxRescale) {
            state = DetectState.ENUM_DETECT_S2I_SUCCESS_TO_RESIZE;
        } else {
            state = DetectState.ENUM_DETECT_S2I_SUCCESS;
        }
        boolean success = state == DetectState.ENUM_DETECT_S2I_SUCCESS;

        // Score: each measure against its threshold, multiplied.
        int score = 0;
        if (exists && state != DetectState.ENUM_DETECT_S2I_TOO_DARK && state != DetectState.ENUM_DETECT_S2I_TOO_BRIGHT) {
            float sharpScore = minSharp > 0 ? Math.min(1f, (float) sharpness / minSharp) : 1f;
            float sizeScore = overflows ? 0.5f : rescale >= minRescale && rescale <= maxRescale ? 1f
                    : Math.max(0f, 1f - Math.min(Math.abs(rescale - minRescale), Math.abs(rescale - maxRescale)) * 2f);
            float reflectionScore = reflection <= maxReflection ? 1f : Math.max(0f, 1f - (reflection - maxReflection) / 50f);
            score = Math.round(100 * sharpScore * sizeScore * reflectionScore);
        }
        int is90Upload = 0;
        if (!success) {
            if (cvParam != null && cvParam.is_allow_90_upload == 1 && score >= 90) {
                is90Upload = 1;
            } else {
                score = Math.min(score, 89);
            }
        }

        int[] blocks = null;
        if (cvParam != null && cvParam.detect_block == 1 && cvParam.partition_width_num > 0 && cvParam.partition_height_num > 0) {
            blocks = blockValues(grey, cw, ch, cvParam.partition_width_num, cvParam.partition_height_num, minSharp);
        }

        result.detectState = state.ordinal();
        result.x1 = cx + Math.max(rx0, 0);
        result.y1 = cy + Math.max(ry0, 0);
        result.x2 = cx + Math.max(rx1, 0);
        result.y2 = cy + Math.max(ry1, 0);
        result.dist_bw = distBw;
        result.brightness = brightness;
        result.sharpness = sharpness;
        result.mseq_x1 = exists ? rx0 * resizeW / cw : 0;
        result.mseq_x2 = exists ? rx1 * resizeW / cw : 0;
        result.mseq_x1_intensitive = left[0];
        result.mseq_x2_intensitive = right[0];
        result.mseq_x1_snr = left[1];
        result.mseq_x2_snr = right[1];
        result.rescale_factor = rescale;
        result.rescale_factor_first = rescale;
        result.symbol_size = symbolSize;
        result.detected_color_channel = param.color_channel;
        result.major_version = 1;
        result.minor_version = 0;
        result.revision_number = 0;

        if (cvResult != null) {
            cvResult.x = result.x1;
            cvResult.y = result.y1;
            cvResult.width = regionW;
            cvResult.height = regionH;
            cvResult.valid_size = exists && rescale >= minSize && rescale <= maxSize ? 1 : 0;
            cvResult.sharpness = sharpness;
            cvResult.calculated_sharpness = minSharp;
            cvResult.dar = darkFraction;
            cvResult.symbol_size = symbolSize;
            cvResult.reflection_diff = reflection;
            cvResult.brightness = brightness;
            cvResult.rescale_factor = rescale;
            cvResult.rotate_degree = rotateDegree;
            cvResult.score = score;
            cvResult.is_90_upload = is90Upload;
            cvResult.detect_block_values = blocks;
            cvResult.major_version = 1;
            cvResult.minor_version = 0;
            cvResult.revision_number = 0;
        }

        if (outImg != null) {
            boolean upload = success || is90Upload == 1;
            int outW = resizeW, outH = resizeH;
            if (upload && cvParam != null && cvParam.double_pixel == 1) {
                outW *= 2;
                outH *= 2;
            }
            if (param.improve_histogram == 1) {
                stretch(grey);
            }
            if (upload && cvParam != null && cvParam.image_color == 1) {
                writeColor(frame, cx, cy, cw, ch, outW, outH, outImg);
            } else {
                writeGrey(grey, cw, ch, outW, outH, outImg, param.image_rotate == 0);
            }
        }
        return result.detectState;
    }

    /**
     * Writes the focus-box crop, contrast-stretched and resized to resize_width x resize_height,
     * into out for the QR reader. Returns 0, or -1 when the frame can't be read.
     */
    public int s2iOpencvHiddenQrcode(byte[] img, long length, int height, int type, int offsetX, int offsetY,
                                     SlaviDetectParam param, byte[] out, String path) {
        Frame frame = Frame.read(img, (int) length, height, type, param.image_rotate == 1);
        if (frame == null) {
            return -1;
        }
        int[] crop = cropRect(frame, param);
        int cw = crop[2], ch = crop[3];
        int[] grey = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                grey[y * cw + x] = frame.luma(crop[0] + x, crop[1] + y);
            }
        }
        stretch(grey);
        int outW = param.resize_width > 0 ? param.resize_width : cw;
        int outH = param.resize_height > 0 ? param.resize_height : ch;
        writeGrey(grey, cw, ch, outW, outH, out, false);
        return 0;
    }

    /**
     * Shrinks a grey image by zoom (area average) and binarises it against the mean of a
     * blockSize-wide window, which brings out a QR code laid down in the dot pattern.
     */
    public int selvaraInQrcodeImageProcess(byte[] in, int width, int height, int flag, float zoom, int blockSize,
                                           byte[] out, String path) {
        int zw = Math.round(width * zoom);
        int zh = Math.round(height * zoom);
        if (in == null || out == null || zw <= 0 || zh <= 0 || in.length < width * height) {
            return -1;
        }
        int[] small = new int[zw * zh];
        for (int y = 0; y < zh; y++) {
            int sy0 = y * height / zh, sy1 = Math.max(sy0 + 1, (y + 1) * height / zh);
            for (int x = 0; x < zw; x++) {
                int sx0 = x * width / zw, sx1 = Math.max(sx0 + 1, (x + 1) * width / zw);
                int s = 0, n = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        s += in[sy * width + sx] & 0xff;
                        n++;
                    }
                }
                small[y * zw + x] = s / n;
            }
        }
        int r = Math.max(1, blockSize / 2);
        for (int y = 0; y < zh && y * zw < out.length; y++) {
            for (int x = 0; x < zw && y * zw + x < out.length; x++) {
                int s = 0, n = 0;
                for (int yy = Math.max(0, y - r); yy <= Math.min(zh - 1, y + r); yy++) {
                    for (int xx = Math.max(0, x - r); xx <= Math.min(zw - 1, x + r); xx++) {
                        s += small[yy * zw + xx];
                        n++;
                    }
                }
                out[y * zw + x] = (byte) (small[y * zw + x] * n < s ? 0 : 255);
            }
        }
        return 0;
    }

    /**
     * The crop around the focus box in the upright frame (frameWidth x frameHeight). viewSize is
     * the on-screen height the frame height fills, focusSize the box width on screen; the box is
     * widened so that the code keeps a margin of border pixels once resized to resize. A box of no
     * size (a view not laid out yet) takes the largest centred square.
     */
    public Rect getCropArea(int frameWidth, int frameHeight, int viewSize, int focusSize, int border, int resize, Rect out) {
        float scale = viewSize > 0 ? (float) frameHeight / viewSize : 1f;
        float side = focusSize > 0 ? focusSize * scale : Math.min(frameWidth, frameHeight);
        if (resize > 2 * border && border > 0) {
            side = side * resize / (resize - 2f * border);
        }
        int s = Math.max(1, Math.min(Math.round(side), Math.min(frameWidth, frameHeight)));
        return centred(frameWidth, frameHeight, s, s, out);
    }

    /**
     * Like getCropArea for a box of focusWidth with the aspect outHeight / outWidth, plus border
     * frame pixels on each side.
     */
    public Rect getCropAreaRect(int frameWidth, int frameHeight, int viewSize, int focusWidth, int outHeight,
                                int outWidth, int border, Rect out) {
        float scale = viewSize > 0 ? (float) frameHeight / viewSize : 1f;
        float w = focusWidth * scale;
        float h = outWidth > 0 ? w * outHeight / outWidth : w;
        int cw = Math.max(1, Math.min(Math.round(w) + 2 * border, frameWidth));
        int ch = Math.max(1, Math.min(Math.round(h) + 2 * border, frameHeight));
        return centred(frameWidth, frameHeight, cw, ch, out);
    }

    /**
     * Maps a rectangle of the last detected frame onto the preview view (screenWidth x
     * previewHeight). fill: the frame fills the view and is cut centred; otherwise it fits the
     * view's width. Before any detect the frame is taken as previewWidth wide.
     */
    public Rect getShapeRect(Rect rect, OpenCVDetectParam param, int previewWidth, int screenWidth, int previewHeight,
                             boolean fill) {
        int fw = lastFrameWidth > 0 ? lastFrameWidth : previewWidth;
        int fh = lastFrameHeight > 0 ? lastFrameHeight : previewHeight;
        if (fw <= 0 || fh <= 0) {
            return new Rect(rect.left, rect.top, rect.right, rect.bottom);
        }
        float scale = fill ? Math.max((float) screenWidth / fw, (float) previewHeight / fh) : (float) screenWidth / fw;
        float dx = (screenWidth - fw * scale) / 2f;
        float dy = (previewHeight - fh * scale) / 2f;
        return new Rect(Math.round(rect.left * scale + dx), Math.round(rect.top * scale + dy),
                Math.round(rect.right * scale + dx), Math.round(rect.bottom * scale + dy));
    }

    /**
     * 0: no code (or too dark/bright); 1: code of the wrong size; 2: code found with another
     * fault; 3: success.
     */
    public int getFocusBoxState(int detectState) {
        if (detectState == DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) {
            return 3;
        }
        if (detectState == DetectState.ENUM_OCV_DETECT_STATE_NOEXIST.ordinal()
                || detectState == DetectState.ENUM_DETECT_S2I_TOO_DARK.ordinal()
                || detectState == DetectState.ENUM_DETECT_S2I_TOO_BRIGHT.ordinal()) {
            return 0;
        }
        if (detectState == DetectState.ENUM_DETECT_SIZE_TOO_BIG.ordinal()
                || detectState == DetectState.ENUM_DETECT_SIZE_TOO_SMALL.ordinal()
                || detectState == DetectState.ENUM_DETECT_S2I_SUCCESS_TO_RESIZE.ordinal()) {
            return 1;
        }
        return 2;
    }

    /**
     * A zoom set for 2000 dpi scaled to another dpi, e.g. 4.5 at 1200 dpi gives 2.7.
     */
    public float getZoomByDpi(int dpi, float zoom) {
        return zoom * dpi / 2000f;
    }

    /**
     * JPEG base64 of a grey image; flag 1 turns it 90 degrees clockwise first. Null when the data
     * is shorter than width x height.
     */
    public String convertImagePixelBase64(byte[] grey, int width, int height, int quality, int flag) {
        if (grey == null || width <= 0 || height <= 0 || grey.length < width * height) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int v = grey[i] & 0xff;
            argb[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (flag == 1) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }
        return toBase64(bitmap, quality);
    }

    /**
     * JPEG base64 of an RGB image (three bytes a pixel).
     */
    public String convertColorImageToRgbBase64(byte[] rgb, int width, int height, int quality) {
        if (rgb == null || width <= 0 || height <= 0 || rgb.length < width * height * 3) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xff000000 | (rgb[3 * i] & 0xff) << 16 | (rgb[3 * i + 1] & 0xff) << 8 | (rgb[3 * i + 2] & 0xff);
        }
        return toBase64(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), quality);
    }

    /**
     * JPEG base64 of a part of the colour frame, given in the upright frame (top, left, cropHeight,
     * cropWidth) and clamped to it.
     */
    public String convertImageToBase64(byte[] img, int length, int height, int type, int top, int left,
                                       int cropHeight, int cropWidth, int quality) {
        Frame frame = Frame.read(img, length, height, type, true);
        if (frame == null) {
            return null;
        }
        int x0 = Math.max(0, Math.min(left, frame.width() - 1));
        int y0 = Math.max(0, Math.min(top, frame.height() - 1));
        int w = Math.max(1, Math.min(cropWidth, frame.width() - x0));
        int h = Math.max(1, Math.min(cropHeight, frame.height() - y0));
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = frame.argb(x0 + x, y0 + y);
            }
        }
        return toBase64(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), quality);
    }

    private static String toBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * x, y, width, height of the crop in the upright frame: crop_width x crop_height around the
     * frame centre, or around crop_center_x/y (sensor coordinates) when both are set.
     */
    private static int[] cropRect(Frame frame, SlaviDetectParam param) {
        int fw = frame.width(), fh = frame.height();
        int cw = param.crop_width > 0 ? Math.min(param.crop_width, fw) : fw;
        int ch = param.crop_height > 0 ? Math.min(param.crop_height, fh) : fh;
        int centreX = fw / 2, centreY = fh / 2;
        if (param.crop_center_x >= 0 && param.crop_center_y >= 0) {
            centreX = frame.rotate ? frame.sensorHeight - param.crop_center_y : param.crop_center_x;
            centreY = frame.rotate ? param.crop_center_x : param.crop_center_y;
        }
        int x = Math.max(0, Math.min(centreX - cw / 2, fw - cw));
        int y = Math.max(0, Math.min(centreY - ch / 2 + param.offset_y, fh - ch));
        return new int[]{x, y, cw, ch};
    }

    private static Rect centred(int frameWidth, int frameHeight, int w, int h, Rect out) {
        Rect rect = out != null ? out : new Rect();
        rect.left = (frameWidth - w) / 2;
        rect.top = (frameHeight - h) / 2;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return rect;
    }

    private static int otsu(int[] hist, int total) {
        long sumAll = 0;
        for (int v = 0; v < 256; v++) {
            sumAll += (long) v * hist[v];
        }
        long sumB = 0;
        int wB = 0, best = 127;
        double max = -1;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB;
            double mF = (double) (sumAll - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > max) {
                max = between;
                best = t;
            }
        }
        return best;
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) return i;
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= min) return i;
        }
        return -1;
    }

    /**
     * out[0]: bright mean minus dark mean in columns x0..x1; out[1]: that over the spread inside
     * the two classes.
     */
    private static void halfContrast(int[] grey, int cw, int x0, int x1, int y0, int y1, int threshold, float[] out) {
        double dS = 0, dQ = 0, bS = 0, bQ = 0;
        int dN = 0, bN = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int v = grey[y * cw + x];
                if (v <= threshold) {
                    dS += v;
                    dQ += (double) v * v;
                    dN++;
                } else {
                    bS += v;
                    bQ += (double) v * v;
                    bN++;
                }
            }
        }
        if (dN == 0 || bN == 0) {
            return;
        }
        double dM = dS / dN, bM = bS / bN;
        double spread = Math.sqrt((dQ - dN * dM * dM + bQ - bN * bM * bM) / (dN + bN));
        out[0] = (float) (bM - dM);
        out[1] = (float) ((bM - dM) / (spread + 1));
    }

    /**
     * Mean length of the dark and bright runs along one row of the region.
     */
    private static int meanRun(int[] grey, int cw, int y, int x0, int x1, int threshold) {
        int runs = 1;
        boolean dark = grey[y * cw + x0] <= threshold;
        for (int x = x0 + 1; x <= x1; x++) {
            boolean d = grey[y * cw + x] <= threshold;
            if (d != dark) {
                runs++;
                dark = d;
            }
        }
        return (x1 - x0 + 1) / runs;
    }

    /**
     * Per cell (row by row): its Laplacian variance where that is below minSharp (at least 1),
     * else 0.
     */
    private static int[] blockValues(int[] grey, int cw, int ch, int cols, int rows, int minSharp) {
        int[] values = new int[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x0 = Math.max(1, c * cw / cols), x1 = Math.min(cw - 1, (c + 1) * cw / cols);
                int y0 = Math.max(1, r * ch / rows), y1 = Math.min(ch - 1, (r + 1) * ch / rows);
                double s = 0, q = 0;
                int n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int i = y * cw + x;
                        int lap = grey[i - 1] + grey[i + 1] + grey[i - cw] + grey[i + cw] - 4 * grey[i];
                        s += lap;
                        q += (double) lap * lap;
                        n++;
                    }
                }
                int variance = n == 0 ? 0 : (int) Math.round(q / n - (s / n) * (s / n));
                values[r * cols + c] = variance < minSharp ? Math.max(1, variance) : 0;
            }
        }
        return values;
    }

    private static void stretch(int[] grey) {
        int min = 255, max = 0;
        for (int v : grey) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max <= min) return;
        for (int i = 0; i < grey.length; i++) {
            grey[i] = (grey[i] - min) * 255 / (max - min);
        }
    }

    /**
     * Bilinear resize of the grey crop into out, row by row; stops where out ends. portrait: the
     * outW x outH picture is stored turned 90 degrees counter-clockwise (outH wide, outW high), as
     * a crop taken without image_rotate is handed back (the document mode turns it upright with
     * convertImagePixelBase64(out, outH, outW, quality, 1)).
     */
    private static void writeGrey(int[] grey, int cw, int ch, int outW, int outH, byte[] out, boolean portrait) {
        for (int y = 0; y < outH; y++) {
            float sy = outH > 1 ? (float) y * (ch - 1) / (outH - 1) : 0;
            int y0 = (int) sy, y1 = Math.min(ch - 1, y0 + 1);
            float fy = sy - y0;
            for (int x = 0; x < outW; x++) {
                int i = portrait ? (outW - 1 - x) * outH + y : y * outW + x;
                if (i >= out.length) return;
                float sx = outW > 1 ? (float) x * (cw - 1) / (outW - 1) : 0;
                int x0 = (int) sx, x1 = Math.min(cw - 1, x0 + 1);
                float fx = sx - x0;
                float top = grey[y0 * cw + x0] * (1 - fx) + grey[y0 * cw + x1] * fx;
                float bottom = grey[y1 * cw + x0] * (1 - fx) + grey[y1 * cw + x1] * fx;
                out[i] = (byte) Math.round(top * (1 - fy) + bottom * fy);
            }
        }
    }

    /**
     * Nearest-neighbour resize of the colour crop into out as RGB; stops where out ends.
     */
    private static void writeColor(Frame frame, int cx, int cy, int cw, int ch, int outW, int outH, byte[] out) {
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int i = 3 * (y * outW + x);
                if (i + 2 >= out.length) return;
                int c = frame.argb(cx + x * cw / outW, cy + y * ch / outH);
                out[i] = (byte) (c >> 16);
                out[i + 1] = (byte) (c >> 8);
                out[i + 2] = (byte) c;
            }
        }
    }

    /**
     * One camera frame, read in sensor orientation and addressed upright when rotate is set.
     */
    private static final class Frame {
        int sensorWidth;
        int sensorHeight;
        boolean rotate;
        byte[] nv21;
        int[] pixels;

        static Frame read(byte[] img, int length, int height, int type, boolean rotate) {
            if (img == null) {
                return null;
            }
            Frame frame = new Frame();
            frame.rotate = rotate;
            if (type == TYPE_JPEG) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                if (bitmap == null) {
                    return null;
                }
                frame.sensorWidth = bitmap.getWidth();
                frame.sensorHeight = bitmap.getHeight();
                frame.pixels = new int[frame.sensorWidth * frame.sensorHeight];
                bitmap.getPixels(frame.pixels, 0, frame.sensorWidth, 0, 0, frame.sensorWidth, frame.sensorHeight);
            } else if (type == TYPE_RGBX && length > 0 && height > 0 && img.length >= length * height * 4) {
                frame.sensorWidth = length;
                frame.sensorHeight = height;
                frame.pixels = new int[length * height];
                for (int i = 0; i < frame.pixels.length; i++) {
                    frame.pixels[i] = (img[4 * i] & 0xff) << 16 | (img[4 * i + 1] & 0xff) << 8 | (img[4 * i + 2] & 0xff);
                }
            } else {
                if (length <= 0 || height <= 0 || img.length < length * height) {
                    return null;
                }
                frame.sensorWidth = length;
                frame.sensorHeight = height;
                frame.nv21 = img;
            }
            return frame;
        }

        int width() {
            return rotate ? sensorHeight : sensorWidth;
        }

        int height() {
            return rotate ? sensorWidth : sensorHeight;
        }

        private int index(int x, int y) {
            int sx = rotate ? y : x;
            int sy = rotate ? sensorHeight - 1 - x : y;
            return sy * sensorWidth + sx;
        }

        int luma(int x, int y) {
            int i = index(x, y);
            if (pixels != null) {
                int c = pixels[i];
                return (77 * (c >> 16 & 0xff) + 150 * (c >> 8 & 0xff) + 29 * (c & 0xff)) >> 8;
            }
            return nv21[i] & 0xff;
        }

        int argb(int x, int y) {
            int i = index(x, y);
            if (pixels != null) {
                return pixels[i] | 0xff000000;
            }
            int luma = nv21[i] & 0xff;
            int sx = i % sensorWidth, sy = i / sensorWidth;
            int uv = sensorWidth * sensorHeight + (sy / 2) * sensorWidth + (sx & ~1);
            if (uv + 1 >= nv21.length) {
                return 0xff000000 | luma << 16 | luma << 8 | luma;
            }
            int v = (nv21[uv] & 0xff) - 128;
            int u = (nv21[uv + 1] & 0xff) - 128;
            int r = clamp(luma + Math.round(1.402f * v));
            int g = clamp(luma - Math.round(0.344f * u + 0.714f * v));
            int b = clamp(luma + Math.round(1.772f * u));
            return 0xff000000 | r << 16 | g << 8 | b;
        }

        private static int clamp(int v) {
            return v < 0 ? 0 : Math.min(255, v);
        }
    }
}
