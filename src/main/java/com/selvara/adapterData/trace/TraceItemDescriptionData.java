package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Description row: one block of text, shown as HTML only by an adapter built with useHtml.
 */
public class TraceItemDescriptionData implements MultiItemEntity {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * View type 7, distinct from every other trace row type.
     */
    @Override
    public int getItemType() {
        return 7;
    }
}
