/*
 * Body of a decode request, filled field by field through setters. It has no getters, so the
 * class-level JsonAutoDetect lets Jackson serialize the private fields directly. It carries the
 * image and thumbnail, the software, device and shooting-mode objects, the location, and the
 * measurements that share the slavi, s2i and opencv prefixes.
 */
package com.selvara.okhttp.nanogrid.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A decode request: the captured image, the detection results, the location and the client's
 * settings. Fields that are never set are sent as 0, false or null.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NanogridDecodersRequestModel {
  /**
   * Both images travel as Base64 text, four characters for every three bytes, so a 300,000-byte
   * image becomes 400,000 characters.
   */
  private String base64String;
  private String thumbnailImageBase64;
  /**
   * Nested objects are written as JSON objects, and an unset one as null.
   */
  private SoftwareVersion softwareVersion;
  private String selvaraModuleVersion;
  private ShootingMode shootingMode;
  private UniqueDevice uniqueDevice;
  /**
   * qrCodeDecode wraps a QR id while qrcodeText holds text; the two are set independently, and
   * nothing keeps them consistent.
   */
  private NanoGridQRRequestModel qrCodeDecode;
  private String qrcodeText;
  private boolean debug;
  private int cameraId;
  private int clientShootingDpi;
  private boolean lowPercentUpload;
  /**
   * Location defaults to 0.0, which cannot be told apart from a real reading at 0, 0.
   */
  private double latitude;
  private double longitude;
  /**
   * The error code and info are set independently, and a code of 0 is also what an unset field
   * sends.
   */
  private int errorCode;
  private String errorInfo;
  private String country;
  private String province;
  private String city;
  private String district;
  private String address;
  /**
   * zoom is an int here, so a float zoom cast to it loses its fraction: (int) 2.5f gives 2.
   * opencvZoom below keeps floats.
   */
  private float focusLength;
  private int zoom;
  private int frameWidth;
  /**
   * The two version strings, s2iDetectVersion and s2iOpencvVersion, are free text copied as given.
   */
  private String s2iDetectVersion;
  private int detectedState;
  private int slaviDetectedColorChannel;
  /**
   * Two points as four ints; nothing checks that x1 <= x2 or y1 <= y2.
   */
  private int slaviX1;
  private int slaviY1;
  private int slaviX2;
  private int slaviY2;
  /**
   * Measured values whose names match DeviceConfig thresholds such as minBrightness, minSharpness
   * and minDistanceBlackWhite; this class only carries them.
   */
  private int distanceBlackWhite;
  private int brightness;
  private int sharpness;
  /**
   * leftIntensitive, rightIntensitive and the two signal-noise rates are separate floats, and
   * nothing here pairs or averages them.
   */
  private float leftIntensitive;
  private float rightIntensitive;
  private float leftSignalNoiseRate;
  private float rightSignalNoiseRate;
  /**
   * firstRescaleFactor is a float, while DeviceConfig's rescale bounds are boxed Doubles.
   */
  private float firstRescaleFactor;
  private int s2iSymbolSize;
  private String s2iOpencvVersion;
  /**
   * opencvX, opencvY, opencvWidth and opencvHeight form a rectangle; with x at 10 and a width of
   * 90, its right edge is at 100.
   */
  private int opencvX;
  private int opencvY;
  private int opencvWidth;
  private int opencvHeight;
  private int opencvValidSize;
  /**
   * opencvSharpness, opencvBrightness and opencvReflectionDiff are ints, like DeviceConfig's
   * opencvMinSharpness, opencvMinBrightness, opencvMaxBrightness and opencvMaxReflection.
   */
  private int opencvSharpness;
  private float opencvDar;
  private int opencvSymbolSize;
  private int opencvReflectionDiff;
  private int opencvBrightness;
  private float opencvRescaleFactor;
  /**
   * Any int is accepted; no check limits it to 0 to 359.
   */
  private int rotateDegree;
  /**
   * opencvFocusLength, opencvFrameWidth and opencvZoom are float, int and float. The last two
   * match the types of DeviceConfig's fields of the same name, so configured values copy across
   * without conversion.
   */
  private float opencvFocusLength;
  private int opencvFrameWidth;
  private float opencvZoom;

  /**
   * Takes the image already Base64-encoded; the setter does no encoding.
   */
  public void setBase64String(String base64String) {
    this.base64String = base64String;
  }

  public void setThumbnailImageBase64(String thumbnailImageBase64) {
    this.thumbnailImageBase64 = thumbnailImageBase64;
  }

  public void setSoftwareVersion(SoftwareVersion softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  public void setSelvaraModuleVersion(String selvaraModuleVersion) {
    this.selvaraModuleVersion = selvaraModuleVersion;
  }

  public void setShootingMode(ShootingMode shootingMode) {
    this.shootingMode = shootingMode;
  }

  public void setUniqueDevice(UniqueDevice uniqueDevice) {
    this.uniqueDevice = uniqueDevice;
  }

  public void setQrCodeDecode(NanoGridQRRequestModel qrCodeDecode) {
    this.qrCodeDecode = qrCodeDecode;
  }

  public void setQrcodeText(String qrcodeText) {
    this.qrcodeText = qrcodeText;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setCameraId(int cameraId) {
    this.cameraId = cameraId;
  }

  public void setClientShootingDpi(int clientShootingDpi) {
    this.clientShootingDpi = clientShootingDpi;
  }

  public void setLowPercentUpload(boolean lowPercentUpload) {
    this.lowPercentUpload = lowPercentUpload;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public void setErrorInfo(String errorInfo) {
    this.errorInfo = errorInfo;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setDistrict(String district) {
    this.district = district;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setFocusLength(float focusLength) {
    this.focusLength = focusLength;
  }

  /**
   * Takes an int, so pass a rounded or truncated value when the source zoom is a float.
   */
  public void setZoom(int zoom) {
    this.zoom = zoom;
  }

  public void setFrameWidth(int frameWidth) {
    this.frameWidth = frameWidth;
  }

  public void setS2iDetectVersion(String s2iDetectVersion) {
    this.s2iDetectVersion = s2iDetectVersion;
  }

  public void setDetectedState(int detectedState) {
    this.detectedState = detectedState;
  }

  public void setSlaviDetectedColorChannel(int slaviDetectedColorChannel) {
    this.slaviDetectedColorChannel = slaviDetectedColorChannel;
  }

  public void setSlaviX1(int slaviX1) {
    this.slaviX1 = slaviX1;
  }

  public void setSlaviY1(int slaviY1) {
    this.slaviY1 = slaviY1;
  }

  public void setSlaviX2(int slaviX2) {
    this.slaviX2 = slaviX2;
  }

  public void setSlaviY2(int slaviY2) {
    this.slaviY2 = slaviY2;
  }

  public void setDistanceBlackWhite(int distanceBlackWhite) {
    this.distanceBlackWhite = distanceBlackWhite;
  }

  public void setBrightness(int brightness) {
    this.brightness = brightness;
  }

  public void setSharpness(int sharpness) {
    this.sharpness = sharpness;
  }

  public void setLeftIntensitive(float leftIntensitive) {
    this.leftIntensitive = leftIntensitive;
  }

  public void setRightIntensitive(float rightIntensitive) {
    this.rightIntensitive = rightIntensitive;
  }

  public void setLeftSignalNoiseRate(float leftSignalNoiseRate) {
    this.leftSignalNoiseRate = leftSignalNoiseRate;
  }

  public void setRightSignalNoiseRate(float rightSignalNoiseRate) {
    this.rightSignalNoiseRate = rightSignalNoiseRate;
  }

  public void setFirstRescaleFactor(float firstRescaleFactor) {
    this.firstRescaleFactor = firstRescaleFactor;
  }

  public void setS2iSymbolSize(int s2iSymbolSize) {
    this.s2iSymbolSize = s2iSymbolSize;
  }

  public void setS2iOpencvVersion(String s2iOpencvVersion) {
    this.s2iOpencvVersion = s2iOpencvVersion;
  }

  public void setOpencvX(int opencvX) {
    this.opencvX = opencvX;
  }

  public void setOpencvY(int opencvY) {
    this.opencvY = opencvY;
  }

  public void setOpencvWidth(int opencvWidth) {
    this.opencvWidth = opencvWidth;
  }

  public void setOpencvHeight(int opencvHeight) {
    this.opencvHeight = opencvHeight;
  }

  public void setOpencvValidSize(int opencvValidSize) {
    this.opencvValidSize = opencvValidSize;
  }

  public void setOpencvSharpness(int opencvSharpness) {
    this.opencvSharpness = opencvSharpness;
  }

  public void setOpencvDar(float opencvDar) {
    this.opencvDar = opencvDar;
  }

  public void setOpencvSymbolSize(int opencvSymbolSize) {
    this.opencvSymbolSize = opencvSymbolSize;
  }

  public void setOpencvReflectionDiff(int opencvReflectionDiff) {
    this.opencvReflectionDiff = opencvReflectionDiff;
  }

  public void setOpencvBrightness(int opencvBrightness) {
    this.opencvBrightness = opencvBrightness;
  }

  public void setOpencvRescaleFactor(float opencvRescaleFactor) {
    this.opencvRescaleFactor = opencvRescaleFactor;
  }

  public void setRotateDegree(int rotateDegree) {
    this.rotateDegree = rotateDegree;
  }

  public void setOpencvFocusLength(float opencvFocusLength) {
    this.opencvFocusLength = opencvFocusLength;
  }

  public void setOpencvFrameWidth(int opencvFrameWidth) {
    this.opencvFrameWidth = opencvFrameWidth;
  }

  /**
   * Each setter only stores its argument; values are neither checked nor converted before
   * serialization.
   */
  public void setOpencvZoom(float opencvZoom) {
    this.opencvZoom = opencvZoom;
  }
}
