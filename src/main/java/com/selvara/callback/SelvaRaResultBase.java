/*
 * Carries a decode result as a location, since it extends S2iLocation, plus output fields such as
 * the serial number, Base64 text, status code and result type; setS2iLocation fills the inherited
 * location fields from another instance.
 */
package com.selvara.callback;

import com.selvara.location.model.S2iLocation;

/**
 * 返回信息基类
 */

public class SelvaRaResultBase extends S2iLocation {
    public String serialNumber;
    public String base64String;
    public String nanoCount;
    public String imgQlt;

    // 结果类型
    public S2iDecodeResultType resultCode;
    // 状态码
    public int statusCode;

    public String epicPath;

    public int nId;

    /**
     * Copies every location field through the inherited setters, so this object keeps its own
     * decode fields; a null argument leaves all location fields as they were.
     */
    public void setS2iLocation(S2iLocation s2iLocation) {
        if (s2iLocation != null) {
            setCountry(s2iLocation.getCountry());
            setProvince(s2iLocation.getProvince());
            setCity(s2iLocation.getCity());
            setDistrict(s2iLocation.getDistrict());
            setAddress(s2iLocation.getAddress());
            setLatitude(s2iLocation.getLatitude());
            setLongitude(s2iLocation.getLongitude());
            setErrorCode(s2iLocation.getErrorCode());
            setErrorInfo(s2iLocation.getErrorInfo());
        }
    }
}
