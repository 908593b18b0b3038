package com.selvara.okhttp.nanogrid.model;

/**
 * Client init answer: the software's settings and this device's registration. Either may be null.
 */
public class ClientinitResponseModel {
  private Software software;
  private UniqueDevice uniqueDevice;

  public Software getSoftware() {
    return software;
  }

  public UniqueDevice getUniqueDevice() {
    return uniqueDevice;
  }
}
