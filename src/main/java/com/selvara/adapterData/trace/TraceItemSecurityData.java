package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Security row that leads to the product check; it carries no data of its own.
 */
public class TraceItemSecurityData implements MultiItemEntity {

    /**
     * View type 10, distinct from every other trace row type.
     */
    @Override
    public int getItemType() {
        return 10;
    }
}
