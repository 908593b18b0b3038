// Stand-in for the Huawei HMS scan kit result (com.huawei.hms.ml.scan.HmsScan).
package com.huawei.hms.ml.scan;

/**
 * One code found in an image: its text and its kind (QRCODE_SCAN_TYPE, BARCODE_SCAN_TYPE for a
 * one-dimensional bar code, or OTHER_FORM for any other kind).
 */
public class HmsScan {
    public static final int OTHER_FORM = -1;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int BARCODE_SCAN_TYPE = 128;

    public final String originalValue;
    public final int scanType;

    public HmsScan(String originalValue, int scanType) {
        this.originalValue = originalValue;
        this.scanType = scanType;
    }
}
