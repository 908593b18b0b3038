/*
 * Upload body for an inspection: a caller fills the image, place and scan settings through
 * setters, and there are no getters.
 */
package com.selvara.okhttp.nanogrid.model;

/**
 * A unique-device inspection upload: the image, where it was taken and the scan settings.
 */
public class Inspection {
  /**
   * A nested object that carries only the UDID.
   */
  private InspectionUniqueDevice uniqueDevice;
  private String inspectionImageBase64String;
  private int suspicious;
  private String country;
  private String province;
  private String city;
  private String address;
  /**
   * Latitude and longitude default to 0.0, which cannot be told apart from a real point at 0, 0.
   */
  private double latitude;
  private double longitude;
  private int frameWidth;
  /**
   * A float here, whereas the decode request holds zoom as an int.
   */
  private float zoom;
  /**
   * A JSON object text with the phone number, IMSI and IMEI.
   */
  private String remark;

  public void setUniqueDevice(InspectionUniqueDevice uniqueDevice) {
    this.uniqueDevice = uniqueDevice;
  }

  public void setInspectionImageBase64String(String inspectionImageBase64String) {
    this.inspectionImageBase64String = inspectionImageBase64String;
  }

  public void setSuspicious(int suspicious) {
    this.suspicious = suspicious;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setFrameWidth(int frameWidth) {
    this.frameWidth = frameWidth;
  }

  public void setZoom(float zoom) {
    this.zoom = zoom;
  }

  /**
   * Stored as given; the setter neither parses nor checks the JSON text.
   */
  public void setRemark(String remark) {
    this.remark = remark;
  }
}
