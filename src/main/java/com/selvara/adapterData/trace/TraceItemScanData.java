/*
 * Holds a scan row for a multi-type adapter: a title, a hint and an int count, all set through
 * setters. getItemType is fixed at 1.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TraceItemScanData implements MultiItemEntity {
    private String identifyTitle;
    private String identifyHint;
    /**
     * This is a plain int that stays 0 until setIdentifyNum is called; no bounds are checked.
     */
    private int identifyNum;

    public String getIdentifyHint() {
        return identifyHint;
    }

    public int getIdentifyNum() {
        return identifyNum;
    }

    public String getIdentifyTitle() {
        return identifyTitle;
    }

    public void setIdentifyHint(String identifyHint) {
        this.identifyHint = identifyHint;
    }

    public void setIdentifyNum(int identifyNum) {
        this.identifyNum = identifyNum;
    }

    public void setIdentifyTitle(String identifyTitle) {
        this.identifyTitle = identifyTitle;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
