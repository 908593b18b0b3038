package com.selvara.util;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the code in a bitmap with ZXing.
 */
public class Base64Utils {

    /**
     * The text of the code in the bitmap, or null when none is found.
     */
    public static String decodeQrCode(Bitmap bitmap) {
        Result result = decodeQrCode(bitmap, true);
        return result == null ? null : result.getText();
    }

    /**
     * The ZXing result for the bitmap (any format ZXing reads), or null when none is found.
     */
    public static Result decodeQrCode(Bitmap bitmap, boolean tryHarder) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (tryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * The text the code in the bitmap encodes, or null when none is found.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        return decodeQrCode(bitmap);
    }
}
