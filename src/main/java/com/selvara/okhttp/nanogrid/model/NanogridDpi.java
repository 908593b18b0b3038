package com.selvara.okhttp.nanogrid.model;

/**
 * The nanogrid DPI a software is set to, e.g. 2000 or 1200.
 */
public class NanogridDpi extends BaseEntity {
  private int dpi;

  public int getDpi() {
    return dpi;
  }
}
