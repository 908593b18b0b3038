package com.selvara.callback;

/**
 * A decode result handed to SelvaRaResultInterface.onSelvaRaResult.
 */
public class SelvaRaResult extends SelvaRaResultBase {
    // 1 QR code, 2 nanogrid, 3 other barcode
    public int codeType;
    public String data;
    // Epoch milliseconds of the nanogrid
    public long timestamp;
    public String productName;
    public String productCompanyName;
    public String marketingUrl;
}
