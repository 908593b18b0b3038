package com.selvara.okhttp.android.base.model;

/**
 * Answer of the face match service: an error code (0 is none) and the result.
 */
public class FaceBack {
  private int error_code;
  private FaceResult faceResult;

  public int getError_code() {
    return error_code;
  }

  public FaceResult getFaceResult() {
    return faceResult;
  }
}
