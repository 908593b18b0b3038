package com.selvara.okhttp.nanogrid.model;

/**
 * An inspection area: a point and a range in meters around it. Only state 1 counts as active.
 */
public class SoftwareInspectionLocation extends BaseEntity {
  private int state;
  private double inspectionRange;
  private double latitude;
  private double longitude;

  public int getState() {
    return state;
  }

  public double getInspectionRange() {
    return inspectionRange;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
