package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Key and value row for the decode address; the value is drawn in the theme colour.
 */
public class TraceItemAddressInfoData implements MultiItemEntity {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * View type 12, distinct from every other trace row type.
     */
    @Override
    public int getItemType() {
        return 12;
    }
}
