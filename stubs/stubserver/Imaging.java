/*
 * Part of the server stand-in (see SdkStubServer): the image work the SDK server and the face
 * service do on uploads, here plainly: read the uploaded picture (an encoded image, or the raw
 * grey crop the app sends), find the QR code in it with ZXing, rate the image, and compare two
 * faces by the correlation of their grey levels.
 */
package stubserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Imaging {

    private Imaging() {
    }

    static final class Reading {
        /** The QR code's text, null when none was found. */
        String text;
        /** Spread of the grey levels, 0-100. */
        double quality;
        /** Number of codewords in the code. */
        int nanoCount;
        /** Too small or too flat to hold a code. */
        boolean poor;
    }

    /**
     * The picture of a base64 upload ("data:...;base64," prefixes, line breaks and the URL-safe
     * alphabet are taken). Bytes that no image reader takes are raw 8-bit grey pixels: their size
     * is the first of the given width/height pairs that fits, else a square. Null if neither.
     */
    static BufferedImage decodeImage(String base64, int[]... sizes) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        int comma = base64.indexOf("base64,");
        String text = (comma >= 0 ? base64.substring(comma + 7) : base64).replace('-', '+').replace('_', '/');
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                return image;
            }
        } catch (IOException ignored) {
        }
        int width = 0;
        int height = 0;
        for (int[] size : sizes) {
            if (size[0] > 0 && size[1] > 0 && size[0] * size[1] == bytes.length) {
                width = size[0];
                height = size[1];
                break;
            }
        }
        int side = (int) Math.round(Math.sqrt(bytes.length));
        if (width == 0 && side > 0 && side * side == bytes.length) {
            width = side;
            height = side;
        }
        if (width == 0) {
            return null;
        }
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        grey.getRaster().setDataElements(0, 0, width, height, bytes);
        return grey;
    }

    static Reading readCode(BufferedImage image) {
        LuminanceSource source = new BufferedImageLuminanceSource(image);
        byte[] pixels = source.getMatrix();
        double sum = 0;
        double squares = 0;
        for (byte pixel : pixels) {
            int value = pixel & 0xff;
            sum += value;
            squares += value * value;
        }
        double mean = sum / pixels.length;
        double deviation = Math.sqrt(Math.max(0, squares / pixels.length - mean * mean));

        Reading reading = new Reading();
        reading.quality = Math.round(Math.min(100, deviation / 1.28) * 100) / 100.0;
        reading.poor = deviation < 8 || image.getWidth() < 21 || image.getHeight() < 21;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        for (LuminanceSource candidate : new LuminanceSource[]{source, source.invert()}) {
            for (BinaryBitmap bitmap : new BinaryBitmap[]{new BinaryBitmap(new HybridBinarizer(candidate)),
                    new BinaryBitmap(new GlobalHistogramBinarizer(candidate))}) {
                try {
                    Result result = new QRCodeReader().decode(bitmap, hints);
                    reading.text = result.getText();
                    reading.nanoCount = result.getRawBytes() == null ? 0 : result.getRawBytes().length;
                    return reading;
                } catch (ReaderException ignored) {
                }
            }
        }
        return reading;
    }

    /**
     * Similarity of two faces, 0-100: both scaled to 32x32 grey, then the correlation of their
     * pixels (negative correlation counts as 0).
     */
    static double faceScore(BufferedImage first, BufferedImage second) {
        double[] a = thumbnail(first);
        double[] b = thumbnail(second);
        double ma = mean(a);
        double mb = mean(b);
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        double correlation = aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
        return Math.round(Math.max(0, correlation) * 10000) / 100.0;
    }

    private static double[] thumbnail(BufferedImage image) {
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = small.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, 32, 32, null);
        graphics.dispose();
        double[] values = new double[32 * 32];
        small.getRaster().getPixels(0, 0, 32, 32, values);
        return values;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }
}
