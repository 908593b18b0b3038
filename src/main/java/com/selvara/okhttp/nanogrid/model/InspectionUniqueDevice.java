package com.selvara.okhttp.nanogrid.model;

/**
 * The device an inspection comes from, known by its UDID.
 */
public class InspectionUniqueDevice {
  private String udid;

  public void setUdid(String udid) {
    this.udid = udid;
  }
}
