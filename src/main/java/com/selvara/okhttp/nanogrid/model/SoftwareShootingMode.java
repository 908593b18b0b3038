package com.selvara.okhttp.nanogrid.model;

/**
 * Links a software to one shooting mode it offers.
 */
public class SoftwareShootingMode extends BaseEntity {
  private ShootingMode shootingMode;

  public ShootingMode getShootingMode() {
    return shootingMode;
  }
}
