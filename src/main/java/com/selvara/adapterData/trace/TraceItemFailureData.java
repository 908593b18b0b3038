/*
 * Carries the data for a failure row in a multi-type adapter list: a Base64 string, a
 * compare-image string and an int scan mode, all set and read through accessors.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TraceItemFailureData implements MultiItemEntity {
    private String base64String;
    private int scanMode;
    private String compareImage;
    public String getBase64String() {
        return base64String;
    }

    public String getCompareImage() {
        return compareImage;
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setBase64String(String base64String) {
        this.base64String = base64String;
    }

    public void setCompareImage(String compareImage) {
        this.compareImage = compareImage;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    /**
     * This returns the constant 11, whatever the field values are.
     */
    @Override
    public int getItemType() {
        return 11;
    }
}
