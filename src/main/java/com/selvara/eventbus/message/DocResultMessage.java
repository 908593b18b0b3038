/*
 * Carries one document's result data as a plain serializable bean: each private field has a
 * matching getter and setter, and no method checks or transforms a value. Because it implements
 * Serializable, Java serialization of an instance also needs the nested LDBlockchain and
 * GuoMiCertificate objects to be serializable whenever they are non-null. With no declared
 * serialVersionUID, the runtime derives one from the class shape, so adding or removing fields
 * changes it.
 */
package com.selvara.eventbus.message;

import com.selvara.okhttp.nanogrid.model.GuoMiCertificate;
import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;

import java.io.Serializable;

public class DocResultMessage implements Serializable {
    /**
     * Identity and creation time are plain longs that stay 0 until set.
     */
    private long id;
    private long createTime;
    private String detectResult;
    private String decodeInfo;
    private String strSubDate;
    private String globalSerialNumber;//序列号
    /**
     * Holds the image as a single String that the getter and setter pass through unchanged.
     */
    private String imageBase64String;
    private String province;
    private String city;
    private String brandOwnerName;//品牌所有人
    private String dataText;
    /**
     * Stored as a bare int; this class attaches no meaning to its values.
     */
    private int contentType;
    /**
     * Both nested objects are kept by reference and stay null until set.
     */
    private LDBlockchain ldBlockchain;
    private GuoMiCertificate guoMiCertificate;

    public String getBrandOwnerName() {
        return brandOwnerName;
    }

    public String getCity() {
        return city;
    }

    public int getContentType() {
        return contentType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDataText() {
        return dataText;
    }

    public String getDecodeInfo() {
        return decodeInfo;
    }

    public String getDetectResult() {
        return detectResult;
    }

    public String getGlobalSerialNumber() {
        return globalSerialNumber;
    }

    public GuoMiCertificate getGuoMiCertificate() {
        return guoMiCertificate;
    }

    public long getId() {
        return id;
    }

    public String getImageBase64String() {
        return imageBase64String;
    }

    public LDBlockchain getLdBlockchain() {
        return ldBlockchain;
    }

    public String getProvince() {
        return province;
    }

    public String getStrSubDate() {
        return strSubDate;
    }

    public void setBrandOwnerName(String brandOwnerName) {
        this.brandOwnerName = brandOwnerName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDataText(String dataText) {
        this.dataText = dataText;
    }

    public void setDecodeInfo(String decodeInfo) {
        this.decodeInfo = decodeInfo;
    }

    public void setDetectResult(String detectResult) {
        this.detectResult = detectResult;
    }

    public void setGlobalSerialNumber(String globalSerialNumber) {
        this.globalSerialNumber = globalSerialNumber;
    }

    public void setGuoMiCertificate(GuoMiCertificate guoMiCertificate) {
        this.guoMiCertificate = guoMiCertificate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImageBase64String(String imageBase64String) {
        this.imageBase64String = imageBase64String;
    }

    public void setLdBlockchain(LDBlockchain ldBlockchain) {
        this.ldBlockchain = ldBlockchain;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setStrSubDate(String strSubDate) {
        this.strSubDate = strSubDate;
    }
}
