// Stand-in for the Huawei HMS scan kit (com.huawei.hms.hmsscankit.ScanUtil): decodes through ZXing.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.EnumMap;
import java.util.Map;

public class ScanUtil {

    /**
     * Returns the code found in the bitmap, or an empty array when there is none. The options
     * (the scan kit's analyzer options) are not read: every kind of code is looked for.
     */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, Object options) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return new HmsScan[]{new HmsScan(result.getText(), scanTypeOf(result.getBarcodeFormat()))};
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }

    private static int scanTypeOf(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
                return HmsScan.QRCODE_SCAN_TYPE;
            case EAN_13:
            case EAN_8:
            case UPC_A:
            case UPC_E:
            case CODE_128:
            case CODE_39:
                return HmsScan.BARCODE_SCAN_TYPE;
            default:
                return HmsScan.OTHER_FORM;
        }
    }
}
