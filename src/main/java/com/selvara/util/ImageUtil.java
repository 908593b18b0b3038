/*
 * Converts images between the forms the scanner handles: Base64 text, encoded image bytes, Android
 * bitmaps, raw grey, RGB and NV21 pixel buffers, and camera2 YUV_420_888 frames. It also renders
 * QR codes and measures brightness. Every method is static, and the only class-level data are two
 * frame-type constants that getImageDataType returns. A camera frame goes through getImageDataType
 * and then either getRawData or getDataFromImage, and the resulting NV21 bytes can become a bitmap
 * through previewDataToBitmap and yuvToBitmap. All the brightness checks share the luminance
 * helper.
 */
package com.selvara.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between camera frames, pixel buffers, Base64 strings and bitmaps.
 */
public class ImageUtil {
    /**
     * Frame type of a YUV image whose planes are already laid out as NV21, copied as is.
     */
    private static final int TYPE_RAW_NV21 = 7;
    /**
     * Frame type of NV21 data converted from the planes.
     */
    private static final int TYPE_NV21 = 1;

    // ---------------------------------------------------------------- Base64 and encoded images

    public static Bitmap stringToBitmap(String base64) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and a null string
            // fails with NullPointerException; both give null, as do bytes that are empty or that
            // BitmapFactory cannot read.
            return bytesToBitmap(Base64.decode(base64, Base64.DEFAULT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Decodes Base64 that starts with the given data-URI prefix.
     */
    public static Bitmap prefixedStringToBitmap(String base64, String prefix) {
        // Only a leading prefix is cut, e.g. prefix "data:image/png;base64," turns
        // "data:image/png;base64,ABCD" into "ABCD"; a string without it is decoded whole.
        return stringToBitmap(base64.startsWith(prefix) ? base64.substring(prefix.length()) : base64);
    }

    public static Bitmap base64WithPrefixToBitmap(String base64, String prefix) {
        return prefixedStringToBitmap(base64, prefix);
    }

    /**
     * Decodes an encoded image (JPEG, PNG, BMP...).
     */
    public static Bitmap bytesToBitmap(byte[] data) {
        // Null or empty input returns null before BitmapFactory is reached; decodeByteArray also
        // returns null for bytes it cannot decode.
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * A grey buffer, one byte per pixel.
     */
    public static Bitmap bytesToBitmap(byte[] gray, int width, int height) {
        return grayToBitmap(gray, width, height);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        return bitmapToBase64(bitmap, 90);
    }

    public static String bitmapToBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG carries no alpha channel, so transparency is lost; quality runs from 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // NO_WRAP keeps the text on one line, without the line breaks DEFAULT inserts every 76
        // characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap createQrBitmap(String content, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Leaves a quiet zone one module wide around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each matrix cell becomes one pixel: a set bit is opaque black and a clear
                    // bit white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // An encoding failure, such as content too long for a QR code, is logged and returns
            // null.
            RLog.e("ImageUtil", "createQrBitmap: " + e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering smooths the result; the aspect ratio is kept only if the caller passes
        // matching sizes.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap fits the rotated image into new bounds, so at 90 or 270 degrees the sides
        // swap, e.g. 1920x1080 becomes 1080x1920.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // createBitmap throws IllegalArgumentException when the rectangle reaches outside the
        // bitmap; rectangles from getCropRect stay inside it.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Maps a rectangle on the screen onto the preview bitmap. A landscape bitmap under a portrait
     * screen is the sensor image shown turned 90° clockwise.
     */
    public static Rect getCropRect(int bitmapWidth, int bitmapHeight, int screenWidth, int screenHeight, Rect frame) {
        Rect rect;
        // Orientations match when both are landscape or both are not; each edge then scales along
        // its own axis, e.g. bitmap 1280x720, screen 1920x1080 and frame (480,270,1440,810) give
        // (320,180,960,540).
        if ((bitmapWidth > bitmapHeight) == (screenWidth > screenHeight)) {
            rect = new Rect(frame.left * bitmapWidth / screenWidth, frame.top * bitmapHeight / screenHeight,
                    frame.right * bitmapWidth / screenWidth, frame.bottom * bitmapHeight / screenHeight);
        } else {
            // Otherwise screen y maps to bitmap x, and screen x, mirrored, maps to bitmap y, e.g.
            // bitmap 1920x1080, screen 1080x1920 and frame (100,200,980,1000) give (200,
            // 1080-980=100, 1000, 1080-100=980).
            rect = new Rect(frame.top * bitmapWidth / screenHeight, bitmapHeight - frame.right * bitmapHeight / screenWidth,
                    frame.bottom * bitmapWidth / screenHeight, bitmapHeight - frame.left * bitmapHeight / screenWidth);
        }
        // intersect clips the rectangle to the bitmap in place; with no overlap at all, the whole
        // bitmap is used instead.
        if (!rect.intersect(0, 0, bitmapWidth, bitmapHeight)) {
            rect.set(0, 0, bitmapWidth, bitmapHeight);
        }
        return rect;
    }

    /**
     * True when the mean luminance is below 80 of 255.
     */
    public static boolean isDarkImage(Bitmap bitmap) {
        // Samples a grid of about 50 points along the shorter side, e.g. 1920x1080 gives step 21
        // and 52 x 92 = 4784 samples.
        int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 50);
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                sum += luminance(bitmap.getPixel(x, y));
                count++;
            }
        }
        // Integer mean of the samples; a bitmap without pixels counts as not dark.
        return count > 0 && sum / count < 80;
    }

    /**
     * True for a colour darker than mid grey.
     */
    public static boolean isDark(int color) {
        return luminance(color) < 128;
    }

    private static int luminance(int color) {
        // The weights per thousand sum to 1000, so white gives 255 and black gives 0; division
        // truncates, so pure red gives 76.
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    // ---------------------------------------------------------------- pixel buffers

    public static Bitmap grayToBitmap(byte[] gray, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xFF reads the signed byte as 0-255 and copies it into red, green and blue, e.g.
            // 0x80 gives 0xFF808080; gray needs width * height bytes.
            int v = gray[i] & 0xFF;
            pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Three bytes per pixel, R G B.
     */
    public static Bitmap rgbToBitmap(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i takes bytes 3i, 3i+1 and 3i+2 with alpha forced opaque, so rgb needs 3 *
            // width * height bytes.
            pixels[i] = 0xFF000000 | ((rgb[3 * i] & 0xFF) << 16) | ((rgb[3 * i + 1] & 0xFF) << 8) | (rgb[3 * i + 2] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * An NV21 frame.
     */
    public static Bitmap yuvToBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // After the Y plane of width * height bytes, NV21 stores one chroma row of width
            // bytes, interleaved V and U, for every two pixel rows, so rows y and y+1 share row y
            // >> 1.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xFF) - 16);
                // Clearing the low bit makes pixels x and x+1 share one pair, e.g. x = 5 reads V
                // at uvRow + 4 and U at uvRow + 5.
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xFF) - 128;
                int u = (nv21[uvIndex + 1] & 0xFF) - 128;
                // The coefficients are fixed point scaled by 1024, so >> 10 returns each sum to
                // the 0-255 scale before clamp trims any overshoot, e.g. luma 235 with neutral
                // chroma gives (1192 * 219) >> 10 = 254.
                int y1192 = 1192 * luma;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap previewDataToBitmap(byte[] nv21, int width, int height) {
        // An NV21 frame needs width * height * 3 / 2 bytes, e.g. 460800 for 640x480; null or
        // shorter data returns null before yuvToBitmap would index past its end.
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        return yuvToBitmap(nv21, width, height);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    // ---------------------------------------------------------------- camera2 images

    /**
     * TYPE_RAW_NV21 when the planes of the YUV image already form NV21 without row padding (the V
     * plane holds V U V U... and the U plane starts one byte after it), else TYPE_NV21.
     */
    public static int getImageDataType(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        // The test requires unpadded Y rows and a V plane whose rows are exactly width bytes with
        // samples two apart; the V buffer may stop one byte short of width * height / 2, because
        // the last U sample can lie beyond it.
        if (image.getFormat() == ImageFormat.YUV_420_888 && planes.length == 3
                && planes[0].getRowStride() == width && planes[1].getPixelStride() == 2
                && planes[2].getPixelStride() == 2 && planes[2].getRowStride() == width
                && planes[2].getBuffer().remaining() >= width * image.getHeight() / 2 - 1) {
            return TYPE_RAW_NV21;
        }
        return TYPE_NV21;
    }

    /**
     * The Y plane followed by the interleaved V U plane, as getImageDataType found them.
     */
    public static byte[] getRawData(Image image) {
        int frameSize = image.getWidth() * image.getHeight();
        byte[] data = new byte[frameSize * 3 / 2];
        // duplicate gives each copy its own position, so the relative reads below leave the
        // planes' buffers unmoved.
        ByteBuffer y = image.getPlanes()[0].getBuffer().duplicate();
        ByteBuffer vu = image.getPlanes()[2].getBuffer().duplicate();
        ByteBuffer u = image.getPlanes()[1].getBuffer().duplicate();
        // Copies the Y bytes in one block; this relies on the Y row stride equalling width, which
        // getImageDataType checked.
        y.get(data, 0, frameSize);
        // Caps the copy at half a frame, e.g. 640x480 needs 153600 bytes; a V plane with 153599
        // remaining leaves the last byte for the U plane to supply.
        int vuLength = Math.min(vu.remaining(), frameSize / 2);
        vu.get(data, frameSize, vuLength);
        if (vuLength < frameSize / 2) {
            // The V plane ends before the last U sample, which the U plane holds.
            data[data.length - 1] = u.get(u.remaining() - 1);
        }
        return data;
    }

    /**
     * Converts a YUV_420_888 image to NV21 (or I420 when format is YUV_420_888), honouring row and
     * pixel strides.
     */
    public static byte[] getDataFromImage(Image image, int format) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // The output holds Y first, then the chroma data, either interleaved or as two
        // quarter-size planes.
        byte[] data = new byte[width * height * 3 / 2];
        int frameSize = width * height;
        for (int p = 0; p < 3; p++) {
            ByteBuffer buffer = planes[p].getBuffer().duplicate();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            // Chroma planes are half as wide and half as high; an odd size rounds down.
            int shift = p == 0 ? 0 : 1;
            int planeWidth = width >> shift;
            int planeHeight = height >> shift;
            int offset;
            int outStride;
            if (p == 0) {
                offset = 0;
                outStride = 1;
            } else if (format == ImageFormat.NV21) {
                // NV21: V first, then U, interleaved
                offset = frameSize + (p == 2 ? 0 : 1);
                outStride = 2;
            } else {
                // Otherwise U follows Y and V follows U, e.g. 640x480 places U at 307200 and V at
                // 384000.
                offset = p == 1 ? frameSize : frameSize + frameSize / 4;
                outStride = 1;
            }
            // Absolute get(index) counts from the buffer's start position using the plane's own
            // strides, so row padding and interleaved neighbours are skipped.
            int base = buffer.position();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    data[offset + (row * planeWidth + col) * outStride] = buffer.get(base + row * rowStride + col * pixelStride);
                }
            }
        }
        return data;
    }

    // ---------------------------------------------------------------- exposure of a JPEG

    /**
     * The light of a JPEG: mean luminance (0-255) and the exposure value at ISO 100 from its EXIF
     * data. Null when the picture carries no exposure data.
     */
    public static List<Float> getLightValues(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing aperture or exposure time reads as 0, and a missing ISO reads as 100.
            double aperture = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0);
            double exposure = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
            double iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 100);
            // The EV formula needs positive values, so a picture without them yields null.
            if (aperture <= 0 || exposure <= 0 || iso <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at one eighth of each side leaves 1/64 of the pixels, enough for a mean.
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            if (bitmap == null) {
                return null;
            }
            long sum = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    sum += luminance(bitmap.getPixel(x, y));
                }
            }
            float light = (float) sum / (bitmap.getWidth() * bitmap.getHeight());
            // EV = log2(N² / t) - log2(ISO / 100), e.g. f/2, 1/50 s and ISO 200 give log2(200) - 1
            // ≈ 6.64.
            double ev = Math.log(aperture * aperture / exposure) / Math.log(2) - Math.log(iso / 100) / Math.log(2);
            List<Float> values = new ArrayList<>();
            // Index 0 holds the mean light and index 1 the EV.
            values.add(light);
            values.add((float) ev);
            return values;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The same light values for a still JPEG of the Camera2 screen.
     */
    public static List<Float> getOtherData(byte[] jpeg) {
        // Returns the same result as getLightValues for the same bytes.
        return getLightValues(jpeg);
    }
}
