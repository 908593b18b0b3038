package com.selvara.okhttp.nanogrid.model;

/**
 * One installation, known by its UDID, and the device model it runs on.
 */
public class UniqueDevice extends BaseEntity {
  private String udid;
  private Device device;
  private boolean inspection;

  public void setUdid(String udid) {
    this.udid = udid;
  }

  public Device getDevice() {
    return device;
  }

  public void setDevice(Device device) {
    this.device = device;
  }

  public boolean isInspection() {
    return inspection;
  }
}
