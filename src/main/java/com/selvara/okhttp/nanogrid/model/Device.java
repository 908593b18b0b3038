package com.selvara.okhttp.nanogrid.model;

/**
 * A phone model with its scan configuration and the camera features it reported.
 */
public class Device extends BaseEntity {
  private String name;
  /**
   * Null until the server has a configuration for this model.
   */
  private DeviceConfig deviceConfig;
  private String camera1Feature;
  private String camera2Feature;
  private int deviceState;

  public String getName() {
    return name;
  }

  public DeviceConfig getDeviceConfig() {
    return deviceConfig;
  }

  public void setDeviceConfig(DeviceConfig deviceConfig) {
    this.deviceConfig = deviceConfig;
  }

  public String getCamera1Feature() {
    return camera1Feature;
  }

  public String getCamera2Feature() {
    return camera2Feature;
  }

  public int getDeviceState() {
    return deviceState;
  }
}
