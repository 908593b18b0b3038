/*
 * Carries one decode's record as twelve text fields, from device, installation and user through
 * decode id and result to image measures, sample name and debug and detect output. Values are
 * plain strings, so any number among them is converted by whoever writes or reads the line, and an
 * unset field stays null rather than zero.
 */
package com.selvara.okhttp.nanogrid.model;

/**
 * One line of the local decode record file. Every value is kept as text.
 */
public class UploadFileContentModel {
  /**
   * The device model name; the installation is recorded separately in uniqueDevice.
   */
  private String deviceName;
  private String uniqueDevice;
  private String username;
  private String serialNumber;
  private String decodeId;
  private String decodeResult;
  /**
   * Quality, nano count and epic value are measures held as text: no parsing or range check
   * happens here, so an empty or unparsable value passes through as given.
   */
  private String imageQuality;
  private String nanoCount;
  private String epicValue;
  private String epicSampleName;
  /**
   * Debug and detect info are free text with no length or format check here, so they go into the
   * line as given.
   */
  private String debugInfo;
  private String detectInfo;

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setUniqueDevice(String uniqueDevice) {
    this.uniqueDevice = uniqueDevice;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getDecodeId() {
    return decodeId;
  }

  public void setDecodeId(String decodeId) {
    this.decodeId = decodeId;
  }

  public String getDecodeResult() {
    return decodeResult;
  }

  public void setDecodeResult(String decodeResult) {
    this.decodeResult = decodeResult;
  }

  public String getImageQuality() {
    return imageQuality;
  }

  public void setImageQuality(String imageQuality) {
    this.imageQuality = imageQuality;
  }

  public String getNanoCount() {
    return nanoCount;
  }

  public void setNanoCount(String nanoCount) {
    this.nanoCount = nanoCount;
  }

  public String getEpicValue() {
    return epicValue;
  }

  public void setEpicValue(String epicValue) {
    this.epicValue = epicValue;
  }

  public String getEpicSampleName() {
    return epicSampleName;
  }

  public void setEpicSampleName(String epicSampleName) {
    this.epicSampleName = epicSampleName;
  }

  public String getDebugInfo() {
    return debugInfo;
  }

  public void setDebugInfo(String debugInfo) {
    this.debugInfo = debugInfo;
  }

  public String getDetectInfo() {
    return detectInfo;
  }

  public void setDetectInfo(String detectInfo) {
    this.detectInfo = detectInfo;
  }
}
