package com.selvara.okhttp.nanogrid.model;

/**
 * A scan mode; its id is the mode number (1 macro, 2 loupe, 3 QR, 5 doc, ...).
 */
public class ShootingMode extends BaseEntity {
  private String name;

  public String getName() {
    return name;
  }
}
