package com.selvara.adapterData;

/**
 * One row of the blockchain detail list: a title and its value.
 */
public class S2iBlockChainData {
    private String title;
    private String content;

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
