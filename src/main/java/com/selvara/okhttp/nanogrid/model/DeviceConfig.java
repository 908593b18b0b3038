/*
 * Per-model scan settings read through getters. Of the fields declared here, only name, focusMode,
 * takePic, disableDecode and the opencv fields have setters, so those are the only values a caller
 * can change once the object is filled. The fields fall into groups: camera and capture sizes,
 * zoom, the slavi and s2i settings, image-quality thresholds and the opencv settings.
 */
package com.selvara.okhttp.nanogrid.model;

/**
 * Scan configuration of a device model: camera sizes, zoom and the detection thresholds. The
 * boxed numbers may be null when the server leaves them out; their callers unbox them as they are.
 */
public class DeviceConfig extends BaseEntity {
  private String name;
  private int cameraId;
  private int focusMode;
  private Integer autoFocuTimeInterval;
  private boolean takePic;
  private boolean disableDecode;
  /**
   * Width and height come in pairs for the preview, the photo and the s2i picture; nothing here
   * checks that a pair is complete or that both values are positive.
   */
  private int previewSizeWidth;
  private int previewSizeHeight;
  private int photoSizeWidth;
  private int photoSizeHeight;
  private int thumbnailImageWidth;
  private int jpegCompress;
  /**
   * Nothing here enforces minZoom <= maxZoom, so check both before building a range from them.
   */
  private Double focusLength;
  private Double maxZoom;
  private Double minZoom;
  private int slaviZoom;
  private Integer slaviFrameWidth;
  private int s2iPicBorder;
  private int s2iPicWidth;
  private int s2iPicHeight;
  /**
   * The ratio bounds are floats with no order check between min and max; with a default of 0 for
   * both, the range admits only 0.
   */
  private float s2iQrMinRatio;
  private float s2iQrMaxRatio;
  /**
   * Image thresholds: brightness has a min and a max, the others only a minimum, and any of them
   * reads 0 when not filled.
   */
  private int minBrightness;
  private int maxBrightness;
  private int minDistanceBlackWhite;
  private int minIntensitive;
  private int minSharpness;
  /**
   * minSNR and the rescale bounds are boxed Doubles, unlike the int thresholds above.
   */
  private Double minSNR;
  private Double minRescaleFactor;
  private Double maxRescaleFactor;
  private int inspectionSkipPreviewCount;
  /**
   * Several opencv fields share a suffix with other fields here, such as opencvMinSharpness and
   * minSharpness, or opencvFrameWidth and slaviFrameWidth. They are separate values, and setting
   * one does not change the other.
   */
  private int opencvFrameWidth;
  private int opencvResizeWidth;
  private int opencvResizeHeight;
  private int opencvBorderSize;
  private int opencvMinSharpness;
  private int opencvMaxReflection;
  private int opencvMinBrightness;
  private int opencvMaxBrightness;
  private float opencvMinSizeRatio;
  private float opencvMaxSizeRatio;
  private float opencvZoom;
  private float opencvAutoZoom;
  private float opencvRescaleFactor;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getCameraId() {
    return cameraId;
  }

  public int getFocusMode() {
    return focusMode;
  }

  public void setFocusMode(int focusMode) {
    this.focusMode = focusMode;
  }

  /**
   * Unboxing a null here, as in int t = getAutoFocuTimeInterval(), throws NullPointerException, so
   * test for null first.
   */
  public Integer getAutoFocuTimeInterval() {
    return autoFocuTimeInterval;
  }

  public boolean isTakePic() {
    return takePic;
  }

  public void setTakePic(boolean takePic) {
    this.takePic = takePic;
  }

  public boolean isDisableDecode() {
    return disableDecode;
  }

  public void setDisableDecode(boolean disableDecode) {
    this.disableDecode = disableDecode;
  }

  public int getPreviewSizeWidth() {
    return previewSizeWidth;
  }

  public int getPreviewSizeHeight() {
    return previewSizeHeight;
  }

  public int getPhotoSizeWidth() {
    return photoSizeWidth;
  }

  public int getPhotoSizeHeight() {
    return photoSizeHeight;
  }

  public int getThumbnailImageWidth() {
    return thumbnailImageWidth;
  }

  public int getJpegCompress() {
    return jpegCompress;
  }

  /**
   * Unboxing a null focus length into a double throws NullPointerException, and the same holds for
   * the zoom limits, minSNR and the rescale bounds.
   */
  public Double getFocusLength() {
    return focusLength;
  }

  public Double getMaxZoom() {
    return maxZoom;
  }

  public Double getMinZoom() {
    return minZoom;
  }

  public int getSlaviZoom() {
    return slaviZoom;
  }

  /**
   * Integer, unlike opencvFrameWidth, so it can be null where opencvFrameWidth reads 0.
   */
  public Integer getSlaviFrameWidth() {
    return slaviFrameWidth;
  }

  public int getS2iPicBorder() {
    return s2iPicBorder;
  }

  public int getS2iPicWidth() {
    return s2iPicWidth;
  }

  public int getS2iPicHeight() {
    return s2iPicHeight;
  }

  public float getS2iQrMinRatio() {
    return s2iQrMinRatio;
  }

  public float getS2iQrMaxRatio() {
    return s2iQrMaxRatio;
  }

  public int getMinBrightness() {
    return minBrightness;
  }

  public int getMaxBrightness() {
    return maxBrightness;
  }

  public int getMinDistanceBlackWhite() {
    return minDistanceBlackWhite;
  }

  public int getMinIntensitive() {
    return minIntensitive;
  }

  public int getMinSharpness() {
    return minSharpness;
  }

  public Double getMinSNR() {
    return minSNR;
  }

  public Double getMinRescaleFactor() {
    return minRescaleFactor;
  }

  public Double getMaxRescaleFactor() {
    return maxRescaleFactor;
  }

  public int getInspectionSkipPreviewCount() {
    return inspectionSkipPreviewCount;
  }

  public int getOpencvFrameWidth() {
    return opencvFrameWidth;
  }

  /**
   * The setters change only this in-memory object; nothing here sends or saves the new value.
   */
  public void setOpencvFrameWidth(int opencvFrameWidth) {
    this.opencvFrameWidth = opencvFrameWidth;
  }

  public void setOpencvResizeWidth(int opencvResizeWidth) {
    this.opencvResizeWidth = opencvResizeWidth;
  }

  public void setOpencvResizeHeight(int opencvResizeHeight) {
    this.opencvResizeHeight = opencvResizeHeight;
  }

  public int getOpencvBorderSize() {
    return opencvBorderSize;
  }

  public void setOpencvBorderSize(int opencvBorderSize) {
    this.opencvBorderSize = opencvBorderSize;
  }

  public int getOpencvMinSharpness() {
    return opencvMinSharpness;
  }

  public void setOpencvMinSharpness(int opencvMinSharpness) {
    this.opencvMinSharpness = opencvMinSharpness;
  }

  public int getOpencvMaxReflection() {
    return opencvMaxReflection;
  }

  public void setOpencvMaxReflection(int opencvMaxReflection) {
    this.opencvMaxReflection = opencvMaxReflection;
  }

  public int getOpencvMinBrightness() {
    return opencvMinBrightness;
  }

  public void setOpencvMinBrightness(int opencvMinBrightness) {
    this.opencvMinBrightness = opencvMinBrightness;
  }

  public int getOpencvMaxBrightness() {
    return opencvMaxBrightness;
  }

  public void setOpencvMaxBrightness(int opencvMaxBrightness) {
    this.opencvMaxBrightness = opencvMaxBrightness;
  }

  public float getOpencvMinSizeRatio() {
    return opencvMinSizeRatio;
  }

  public void setOpencvMinSizeRatio(float opencvMinSizeRatio) {
    this.opencvMinSizeRatio = opencvMinSizeRatio;
  }

  public float getOpencvMaxSizeRatio() {
    return opencvMaxSizeRatio;
  }

  public void setOpencvMaxSizeRatio(float opencvMaxSizeRatio) {
    this.opencvMaxSizeRatio = opencvMaxSizeRatio;
  }

  public float getOpencvZoom() {
    return opencvZoom;
  }

  public void setOpencvZoom(float opencvZoom) {
    this.opencvZoom = opencvZoom;
  }

  public float getOpencvAutoZoom() {
    return opencvAutoZoom;
  }

  public void setOpencvAutoZoom(float opencvAutoZoom) {
    this.opencvAutoZoom = opencvAutoZoom;
  }

  /**
   * A primitive float, so it reads 0 when absent, unlike the boxed min and max rescale factors,
   * which read null.
   */
  public float getOpencvRescaleFactor() {
    return opencvRescaleFactor;
  }

  /**
   * Any float is accepted, including 0 and negatives; no range check is made.
   */
  public void setOpencvRescaleFactor(float opencvRescaleFactor) {
    this.opencvRescaleFactor = opencvRescaleFactor;
  }
}
