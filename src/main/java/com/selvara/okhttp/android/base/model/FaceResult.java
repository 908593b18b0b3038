package com.selvara.okhttp.android.base.model;

/**
 * A face match result: the similarity score from 0 to 100.
 */
public class FaceResult {
  private double score;

  public double getScore() {
    return score;
  }
}
