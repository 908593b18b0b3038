package com.selvara.okhttp.nanogrid.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The QR code part of a decode request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NanoGridQRRequestModel {
  private String id;

  public void setId(String id) {
    this.id = id;
  }
}
