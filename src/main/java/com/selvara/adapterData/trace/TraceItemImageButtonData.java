package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Row holding the detail and chart buttons; it carries no data of its own.
 */
public class TraceItemImageButtonData implements MultiItemEntity {

    /**
     * View type 13, distinct from every other trace row type.
     */
    @Override
    public int getItemType() {
        return 13;
    }
}
