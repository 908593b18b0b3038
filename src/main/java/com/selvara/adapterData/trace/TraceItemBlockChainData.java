/*
 * Holds one traced record as a row for a BaseRecyclerViewAdapterHelper multi-type list. Callers
 * fill the hash, time, company and summary strings and the colour and alpha ints through setters,
 * and the adapter reads them back through getters. getItemType returns the fixed code 2, which the
 * adapter uses to pick this row's layout.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.sql.Timestamp;

public class TraceItemBlockChainData implements MultiItemEntity {
    private String title;
    private String txHash;                      //交易哈希
    private String reside;
    private String dataHash;                    //数据哈希
    /**
     * The time is kept as a java.sql.Timestamp, which holds the full date and time down to
     * nanoseconds; nothing in this class formats it.
     */
    private Timestamp createTime;               //创建时间
    private String identifyCompany;             //鉴定公司
    private String dataInfo;                    //数据摘要
    /**
     * The colour and alpha fields are plain ints that callers set. No range is checked, so any
     * int, including the default 0, is stored unchanged.
     */
    private int drawableColor;                  //图片颜色
    private int textColor;                      //文字颜色
    private int backgroundColor;
    private int alpha;                          //透明度
    private int backgroundDrawableColor;        //图片背景色

    public int getAlpha() {
        return alpha;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundDrawableColor() {
        return backgroundDrawableColor;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public String getDataHash() {
        return dataHash;
    }

    public String getDataInfo() {
        return dataInfo;
    }

    public int getDrawableColor() {
        return drawableColor;
    }

    public String getIdentifyCompany() {
        return identifyCompany;
    }

    public String getReside() {
        return reside;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundDrawableColor(int backgroundDrawableColor) {
        this.backgroundDrawableColor = backgroundDrawableColor;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setDataHash(String dataHash) {
        this.dataHash = dataHash;
    }

    public void setDataInfo(String dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setDrawableColor(int drawableColor) {
        this.drawableColor = drawableColor;
    }

    public void setIdentifyCompany(String identifyCompany) {
        this.identifyCompany = identifyCompany;
    }

    public void setReside(String reside) {
        this.reside = reside;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    /**
     * This always returns 2, whatever the fields hold. The multi-item adapter picks the view type
     * from this code, so if two row classes returned the same number it could not tell them apart.
     */
    @Override
    public int getItemType() {
        return 2;
    }
}
