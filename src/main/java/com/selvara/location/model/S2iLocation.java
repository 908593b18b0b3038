/*
 * Mutable holder of one locate result, filled field by field through setters without any checks.
 * The address parts, coordinates and error fields are independent of one another, so a failed
 * locate can carry only errorCode and errorInfo.
 */
package com.selvara.location.model;

/**
 * A located position with its address and the locator's error, if any.
 */
public class S2iLocation {
    private String country;
    private String province;
    private String city;
    private String district;
    private String address;
    /**
     * Primitive doubles start at 0.0, so a location whose coordinates were never set reads as 0, 0
     * rather than as missing.
     */
    private double latitude;
    private double longitude;
    /**
     * Primitive and 0 until setErrorCode is called; this class gives no meaning to any code value.
     */
    private int errorCode;
    private String errorInfo;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
