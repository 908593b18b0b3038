/*
 * Models a key-value row for a multi-type adapter, with flags for button visibility, for showing
 * the row and for adding bottom padding. Its background colour is kept as a String, not an int.
 * getItemType returns 6.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TraceItemInfoData implements MultiItemEntity {
    private String key;
    private String value;
    private boolean isButtonVisible;
    /**
     * Unlike the int colour fields of the block-chain row, this colour is a String. This class
     * checks no format, so any conversion into a colour value happens wherever the string is read.
     */
    private String backgroundColor;
    private boolean show;
    private boolean addBottomPadding;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isAddBottomPadding() {
        return addBottomPadding;
    }

    public boolean isButtonVisible() {
        return isButtonVisible;
    }

    public boolean isShow() {
        return show;
    }

    public void setAddBottomPadding(boolean addBottomPadding) {
        this.addBottomPadding = addBottomPadding;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setButtonVisible(boolean buttonVisible) {
        isButtonVisible = buttonVisible;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getItemType() {
        return 6;
    }
}
