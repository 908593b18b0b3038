package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Identify row: a result text, drawn in the theme colour on success and in red otherwise.
 */
public class TraceItemIdentifyData implements MultiItemEntity {
    private String result;
    private boolean success;

    public String getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * View type 4, distinct from every other trace row type.
     */
    @Override
    public int getItemType() {
        return 4;
    }
}
