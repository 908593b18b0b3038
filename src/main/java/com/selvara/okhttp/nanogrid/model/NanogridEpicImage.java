package com.selvara.okhttp.nanogrid.model;

import java.io.Serializable;

/**
 * One image of the texture sample group a decode was compared with; the path is under the API URL.
 */
public class NanogridEpicImage implements Serializable {
  private String imagePath;

  public String getImagePath() {
    return imagePath;
  }
}
