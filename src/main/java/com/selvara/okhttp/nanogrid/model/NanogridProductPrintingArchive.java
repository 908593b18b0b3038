package com.selvara.okhttp.nanogrid.model;

import java.io.Serializable;

/**
 * The printing archive of a product; its decode image is shown for comparison on a failure.
 */
public class NanogridProductPrintingArchive implements Serializable {
  private String decodePath;

  public String getDecodePath() {
    return decodePath;
  }
}
