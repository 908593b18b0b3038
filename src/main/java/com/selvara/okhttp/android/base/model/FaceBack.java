package com.selvara.okhttp.android.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the face match service: an error code (0 is none) and the result.
 */
public class FaceBack {
  private int error_code;
  @SerializedName("result")
  private FaceResult faceResult;

  public int getError_code() {
    return error_code;
  }

  public FaceResult getFaceResult() {
    return faceResult;
  }
}
