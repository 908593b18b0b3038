/*
 * Represents a heading row with a title string and an int drawableId. getItemType returns 5 so a
 * multi-type adapter can pick the matching layout.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TraceItemTitleData implements MultiItemEntity {
    private int drawableId;
    private String title;

    public int getDrawableId() {
        return drawableId;
    }

    public String getTitle() {
        return title;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getItemType() {
        return 5;
    }
}
