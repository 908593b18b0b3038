/*
 * Request body for client init, filled only through setters and exposing no getters.
 */
package com.selvara.okhttp.nanogrid.model;

/**
 * Client init request: screen size always, the device fields only when a UDID is known.
 */
public class ClientInitRequestModel {
  private int screenWidth;
  private int screenHeight;
  private String udid;
  /**
   * An int, so when no UDID is known and this setter is skipped it still holds 0 rather than being
   * absent, unlike the device strings, which stay null.
   */
  private int systemId;
  private String deviceType;
  private String camera1Feature;
  private String camera2Feature;

  public void setScreenWidth(int screenWidth) {
    this.screenWidth = screenWidth;
  }

  public void setScreenHeight(int screenHeight) {
    this.screenHeight = screenHeight;
  }

  public void setUdid(String udid) {
    this.udid = udid;
  }

  public void setSystemId(int systemId) {
    this.systemId = systemId;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setCamera1Feature(String camera1Feature) {
    this.camera1Feature = camera1Feature;
  }

  public void setCamera2Feature(String camera2Feature) {
    this.camera2Feature = camera2Feature;
  }
}
