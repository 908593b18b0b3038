/*
 * Holds one software record as a mutable bean: strings, numbers, flags, a timestamp and lists of
 * related version, shooting-mode and inspection-location objects, each with a plain getter and
 * setter pair. No method validates, converts or derives anything. A setter stores exactly what it
 * is given, and the matching getter returns that same value or reference. Boolean properties use
 * is-prefixed getters, the form JavaBeans-style tools expect, so property names such as valid or
 * pro come from the method names. No call order is required, and any field never set keeps its
 * Java default of false, zero or null.
 */
package com.selvara.okhttp.nanogrid.model;

import java.sql.Timestamp;
import java.util.List;

/**
 * Adds its own fields on top of BaseEntity. None of the methods below reads, writes or overrides
 * anything inherited, so inherited state is left untouched by this class.
 */
public class Software extends BaseEntity {
  private String name;
  /**
   * Boxed Integer, so null can mean unset, which is distinct from 0. A caller that unboxes it into
   * an int gets a NullPointerException while it is null.
   */
  private Integer userId;
  private String nanogridBanClientId;
  private String nanogridOnlyClientId;
  private String apiKey;
  /**
   * Primitive int, so it cannot be null and reads 0 until set. Unlike userId, an absent value here
   * cannot be told apart from zero.
   */
  private int systemId;
  private String androidKeystoreDebugSha1;
  private String androidKeystoreReleaseSha1;
  private String category;
  private String language;
  private String website;
  private String summary;
  private String description;
  private boolean valid;
  private boolean forceUpdate;
  private boolean autoInsertNewVersion;
  /**
   * java.sql.Timestamp is mutable, and both accessors pass the same object through. Changing the
   * returned instance therefore changes this entity's stored value too.
   */
  private Timestamp expireDate;
  /**
   * Nullable, unlike the int field below it. Code reading this value must handle null separately
   * from any number, including 0.
   */
  private Integer decodeCountLimit;
  private int maxDecodeErrorNum;
  private boolean login;

  private boolean scanSettings;
  private boolean ignoreErrorResult;
  private boolean levelBar;
  private boolean handleResult;
  private boolean flash;
  private boolean multiLanguage;
  private boolean updateBadge;
  /**
   * This flag and the interval on the next line are independent fields. Nothing here keeps the
   * interval meaningful when the flag is false, and nothing checks its sign.
   */
  private boolean gps;
  private int gpsIntervalTime;
  private boolean tts;
  private boolean forceLogin;
  private boolean checkFocusDistance;
  private boolean compress;
  /**
   * Kept as one String that this class never parses, splits or joins, so any structure inside it
   * is opaque here.
   */
  private String deviceNames;
  private String screenshots;
  private String icon;
  private String webserviceUrl;
  /**
   * An int, separate from the boolean detectRotate further down. The two are stored and set
   * independently, and nothing here keeps them consistent.
   */
  private int detectRotation;
  private boolean uploadThumbNail;
  private int offsetY;
  private boolean improveHistogram;
  private boolean checkQrcode;
  private boolean inspection;
  private boolean continueDecoding;
  private boolean pro;
  private boolean skipCamera;
  private boolean invertImage;
  private boolean mobilephoneLogin;
  private boolean autoZoom;
  private boolean parallelDecoding;
  private boolean nanogridWithinQrcode;
  private boolean checkExposureValue;
  private boolean detectShape;
  private boolean detect;
  private boolean opencvDetectMseq;
  private int colorChannel;
  /**
   * Held by reference. The getter returns the same NanogridDpi instance, so changes made through
   * it show up on this entity.
   */
  private NanogridDpi nanogridDpi;
  private String url;
  private String feedbackUrl;
  private String wechatUnionid;
  /**
   * Nullable Integer: it reads null until set, and no range is enforced on any number stored.
   */
  private Integer jpegCompress;
  private String supportDeviceUrl;
  private boolean registered;
  private boolean forceUploadOfValidGps;
  private boolean lowPercentUploadEnable;
  /**
   * Both this String and the one below are stored with no format check. Nothing stops the same
   * entry appearing in both, and this class defines no precedence between them.
   */
  private String qrcodeWhitelist;
  private String qrcodeBlacklist;
  private int keepStableImage;
  private boolean validateSizeRatio;
  private boolean doublePixel;
  private boolean detectRotate;
  private int imageColor;
  private boolean detectBlock;
  private boolean forceTip;
  private boolean forceUpload;
  private boolean beStrict;
  /**
   * All four lists start as null, not empty. The setters keep the caller's list instance, so later
   * edits to that list by either side are shared, and callers iterating a list should guard
   * against null.
   */
  private List<SoftwareVersion> softwareVersions;
  /**
   * The property name is singular (getSoftwareShootingMode / setSoftwareShootingMode) even though
   * it holds a list. Bean-mapping tools and callers must use that exact name.
   */
  private List<SoftwareShootingMode> softwareShootingMode;
  /**
   * Kept separately from the list above. Setting one never fills, clears or syncs the other.
   */
  private List<ShootingMode> shootingModes;
  private List<SoftwareInspectionLocation> softwareInspectionLocations;

  /**
   * Returns the stored list itself, possibly null. Its setter sits further down with the other
   * list accessors.
   */
  public List<ShootingMode> getShootingModes() {
    return shootingModes;
  }

  /**
   * Declared between methods, but it is an ordinary instance field like those above. Its position
   * has no effect on initialisation or behaviour, and it starts as null.
   */
  private String packageName;
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public int getSystemId() {
    return systemId;
  }

  public void setSystemId(int systemId) {
    this.systemId = systemId;
  }

  public String getAndroidKeystoreDebugSha1() {
    return androidKeystoreDebugSha1;
  }

  public void setAndroidKeystoreDebugSha1(String androidKeystoreDebugSha1) {
    this.androidKeystoreDebugSha1 = androidKeystoreDebugSha1;
  }

  public String getAndroidKeystoreReleaseSha1() {
    return androidKeystoreReleaseSha1;
  }

  public void setAndroidKeystoreReleaseSha1(String androidKeystoreReleaseSha1) {
    this.androidKeystoreReleaseSha1 = androidKeystoreReleaseSha1;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public String getNanogridBanClientId() {
    return nanogridBanClientId;
  }

  public void setNanogridBanClientId(String nanogridBanClientId) {
    this.nanogridBanClientId = nanogridBanClientId;
  }

  public String getNanogridOnlyClientId() {
    return nanogridOnlyClientId;
  }

  public void setNanogridOnlyClientId(String nanogridOnlyClientId) {
    this.nanogridOnlyClientId = nanogridOnlyClientId;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /**
   * The is prefix makes bean tools expose this as the property valid. Renaming either this method
   * or its setter changes the property name those tools see.
   */
  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isForceUpdate() {
    return forceUpdate;
  }

  public void setForceUpdate(boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
  }

  public boolean isAutoInsertNewVersion() {
    return autoInsertNewVersion;
  }

  public void setAutoInsertNewVersion(boolean autoInsertNewVersion) {
    this.autoInsertNewVersion = autoInsertNewVersion;
  }

  public Timestamp getExpireDate() {
    return expireDate;
  }

  public void setExpireDate(Timestamp expireDate) {
    this.expireDate = expireDate;
  }

  public Integer getDecodeCountLimit() {
    return decodeCountLimit;
  }

  /**
   * Accepts null, which returns the field to its initial unset state rather than to 0.
   */
  public void setDecodeCountLimit(Integer decodeCountLimit) {
    this.decodeCountLimit = decodeCountLimit;
  }

  public int getMaxDecodeErrorNum() {
    return maxDecodeErrorNum;
  }

  public void setMaxDecodeErrorNum(int maxDecodeErrorNum) {
    this.maxDecodeErrorNum = maxDecodeErrorNum;
  }

  public boolean isLogin() {
    return login;
  }

  public void setLogin(boolean login) {
    this.login = login;
  }

  public boolean isScanSettings() {
    return scanSettings;
  }

  public void setScanSettings(boolean scanSettings) {
    this.scanSettings = scanSettings;
  }

  public boolean isHandleResult() {
    return handleResult;
  }

  public void setHandleResult(boolean handleResult) {
    this.handleResult = handleResult;
  }

  public boolean isIgnoreErrorResult() {
    return ignoreErrorResult;
  }

  public void setIgnoreErrorResult(boolean ignoreErrorResult) {
    this.ignoreErrorResult = ignoreErrorResult;
  }

  public boolean isLevelBar() {
    return levelBar;
  }

  public void setLevelBar(boolean levelBar) {
    this.levelBar = levelBar;
  }

  public boolean isFlash() {
    return flash;
  }

  public void setFlash(boolean flash) {
    this.flash = flash;
  }

  public boolean isMultiLanguage() {
    return multiLanguage;
  }

  public void setMultiLanguage(boolean multiLanguage) {
    this.multiLanguage = multiLanguage;
  }

  public boolean isUpdateBadge() {
    return updateBadge;
  }

  public void setUpdateBadge(boolean updateBadge) {
    this.updateBadge = updateBadge;
  }

  public boolean isGps() {
    return gps;
  }

  public void setGps(boolean gps) {
    this.gps = gps;
  }

  public int getGpsIntervalTime() {
    return gpsIntervalTime;
  }

  public void setGpsIntervalTime(int gpsIntervalTime) {
    this.gpsIntervalTime = gpsIntervalTime;
  }

  /**
   * Independent of login and mobilephoneLogin. Setting this flag changes neither of them, and no
   * check keeps the three consistent.
   */
  public boolean isForceLogin() {
    return forceLogin;
  }

  public void setForceLogin(boolean forceLogin) {
    this.forceLogin = forceLogin;
  }

  public boolean isCheckFocusDistance() {
    return checkFocusDistance;
  }

  public void setCheckFocusDistance(boolean checkFocusDistance) {
    this.checkFocusDistance = checkFocusDistance;
  }

  public boolean isCompress() {
    return compress;
  }

  public void setCompress(boolean compress) {
    this.compress = compress;
  }

  public String getDeviceNames() {
    return deviceNames;
  }

  public void setDeviceNames(String deviceNames) {
    this.deviceNames = deviceNames;
  }

  public String getScreenshots() {
    return screenshots;
  }

  public void setScreenshots(String screenshots) {
    this.screenshots = screenshots;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getWebserviceUrl() {
    return webserviceUrl;
  }

  public void setWebserviceUrl(String webserviceUrl) {
    this.webserviceUrl = webserviceUrl;
  }

  public int getDetectRotation() {
    return detectRotation;
  }

  /**
   * Any int is accepted, including negatives. No normalisation is done, so a value such as 450 is
   * stored and returned unchanged.
   */
  public void setDetectRotation(int detectRotation) {
    this.detectRotation = detectRotation;
  }

  public boolean isUploadThumbNail() {
    return uploadThumbNail;
  }

  public void setUploadThumbNail(boolean uploadThumbNail) {
    this.uploadThumbNail = uploadThumbNail;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public boolean isImproveHistogram() {
    return improveHistogram;
  }

  public void setImproveHistogram(boolean improveHistogram) {
    this.improveHistogram = improveHistogram;
  }

  public boolean isCheckQrcode() {
    return checkQrcode;
  }

  public void setCheckQrcode(boolean checkQrcode) {
    this.checkQrcode = checkQrcode;
  }

  public boolean isInspection() {
    return inspection;
  }

  public void setInspection(boolean inspection) {
    this.inspection = inspection;
  }

  public boolean isContinueDecoding() {
    return continueDecoding;
  }

  public void setContinueDecoding(boolean continueDecoding) {
    this.continueDecoding = continueDecoding;
  }

  public boolean isPro() {
    return pro;
  }

  public void setPro(boolean pro) {
    this.pro = pro;
  }

  public boolean isSkipCamera() {
    return skipCamera;
  }

  public void setSkipCamera(boolean skipCamera) {
    this.skipCamera = skipCamera;
  }

  public boolean isInvertImage() {
    return invertImage;
  }

  public void setInvertImage(boolean invertImage) {
    this.invertImage = invertImage;
  }

  public boolean isMobilephoneLogin() {
    return mobilephoneLogin;
  }

  public void setMobilephoneLogin(boolean mobilephoneLogin) {
    this.mobilephoneLogin = mobilephoneLogin;
  }

  public boolean isAutoZoom() {
    return autoZoom;
  }

  public void setAutoZoom(boolean autoZoom) {
    this.autoZoom = autoZoom;
  }

  public boolean isParallelDecoding() {
    return parallelDecoding;
  }

  public void setParallelDecoding(boolean parallelDecoding) {
    this.parallelDecoding = parallelDecoding;
  }

  public boolean isNanogridWithinQrcode() {
    return nanogridWithinQrcode;
  }

  public void setNanogridWithinQrcode(boolean nanogridWithinQrcode) {
    this.nanogridWithinQrcode = nanogridWithinQrcode;
  }

  public boolean isCheckExposureValue() {
    return checkExposureValue;
  }

  public void setCheckExposureValue(boolean checkExposureValue) {
    this.checkExposureValue = checkExposureValue;
  }

  public boolean isDetectShape() {
    return detectShape;
  }

  public void setDetectShape(boolean detectShape) {
    this.detectShape = detectShape;
  }

  public boolean isDetect() {
    return detect;
  }

  public void setDetect(boolean detect) {
    this.detect = detect;
  }

  public boolean isOpencvDetectMseq() {
    return opencvDetectMseq;
  }

  public void setOpencvDetectMseq(boolean opencvDetectMseq) {
    this.opencvDetectMseq = opencvDetectMseq;
  }

  /**
   * No range check is made. Whatever int is stored, including negative or very large values, is
   * passed back to readers as is.
   */
  public int getColorChannel() {
    return colorChannel;
  }

  public void setColorChannel(int colorChannel) {
    this.colorChannel = colorChannel;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public NanogridDpi getNanogridDpi() {
    return nanogridDpi;
  }

  public void setNanogridDpi(NanogridDpi nanogridDpi) {
    this.nanogridDpi = nanogridDpi;
  }

  public List<SoftwareVersion> getSoftwareVersions() {
    return softwareVersions;
  }

  /**
   * Stores the given reference without copying. Passing null and passing an empty list therefore
   * stay distinguishable to later readers.
   */
  public void setSoftwareVersions(List<SoftwareVersion> softwareVersions) {
    this.softwareVersions = softwareVersions;
  }

  public List<SoftwareShootingMode> getSoftwareShootingMode() {
    return softwareShootingMode;
  }

  public void setSoftwareShootingMode(List<SoftwareShootingMode> softwareShootingMode) {
    this.softwareShootingMode = softwareShootingMode;
  }

  /**
   * Setter for the list whose getter sits near the top of the class. It only replaces the
   * reference and touches no other list.
   */
  public void setShootingModes(List<ShootingMode> shootingModes) {
    this.shootingModes = shootingModes;
  }

  public List<SoftwareInspectionLocation> getSoftwareInspectionLocations() {
    return softwareInspectionLocations;
  }

  public void setSoftwareInspectionLocations(List<SoftwareInspectionLocation> softwareInspectionLocations) {
    this.softwareInspectionLocations = softwareInspectionLocations;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getFeedbackUrl() {
    return feedbackUrl;
  }

  public void setFeedbackUrl(String feedbackUrl) {
    this.feedbackUrl = feedbackUrl;
  }

  public String getWechatUnionid() {
    return wechatUnionid;
  }

  public void setWechatUnionid(String wechatUnionid) {
    this.wechatUnionid = wechatUnionid;
  }

  /**
   * Returns null when never set. Unboxing the result into an int throws in that case.
   */
  public Integer getJpegCompress() {
    return jpegCompress;
  }

  public void setJpegCompress(Integer jpegCompress) {
    this.jpegCompress = jpegCompress;
  }

  public String getSupportDeviceUrl() {
    return supportDeviceUrl;
  }

  public void setSupportDeviceUrl(String supportDeviceUrl) {
    this.supportDeviceUrl = supportDeviceUrl;
  }

  public boolean isTts() {
    return tts;
  }

  public void setTts(boolean tts) {
    this.tts = tts;
  }

  public boolean isRegistered() {
    return registered;
  }

  public void setRegistered(boolean registered) {
    this.registered = registered;
  }

  /**
   * Stored apart from both gps and forceUpload. Setting any one of the three flags leaves the
   * other two as they were.
   */
  public boolean isForceUploadOfValidGps() {
    return forceUploadOfValidGps;
  }

  public void setForceUploadOfValidGps(boolean forceUploadOfValidGps) {
    this.forceUploadOfValidGps = forceUploadOfValidGps;
  }

  public boolean isLowPercentUploadEnable() {
    return lowPercentUploadEnable;
  }

  public void setLowPercentUploadEnable(boolean lowPercentUploadEnable) {
    this.lowPercentUploadEnable = lowPercentUploadEnable;
  }

  /**
   * Returned exactly as stored, possibly null. This class never checks or normalises its contents.
   */
  public String getQrcodeWhitelist() {
    return qrcodeWhitelist;
  }

  public void setQrcodeWhitelist(String qrcodeWhitelist) {
    this.qrcodeWhitelist = qrcodeWhitelist;
  }

  public String getQrcodeBlacklist() {
    return qrcodeBlacklist;
  }

  public void setQrcodeBlacklist(String qrcodeBlacklist) {
    this.qrcodeBlacklist = qrcodeBlacklist;
  }

  public int getKeepStableImage() {
    return keepStableImage;
  }

  public void setKeepStableImage(int keepStableImage) {
    this.keepStableImage = keepStableImage;
  }

  public boolean isValidateSizeRatio() {
    return validateSizeRatio;
  }

  public void setValidateSizeRatio(boolean validateSizeRatio) {
    this.validateSizeRatio = validateSizeRatio;
  }

  public boolean isDoublePixel() {
    return doublePixel;
  }

  public void setDoublePixel(boolean doublePixel) {
    this.doublePixel = doublePixel;
  }

  public boolean isDetectRotate() {
    return detectRotate;
  }

  public void setDetectRotate(boolean detectRotate) {
    this.detectRotate = detectRotate;
  }

  /**
   * Plain int with no range check. It defaults to 0 and is unrelated to colorChannel, which is
   * stored separately.
   */
  public int getImageColor() {
    return imageColor;
  }

  public void setImageColor(int imageColor) {
    this.imageColor = imageColor;
  }

  public boolean isDetectBlock() {
    return detectBlock;
  }

  public void setDetectBlock(boolean detectBlock) {
    this.detectBlock = detectBlock;
  }

  public boolean isForceTip() {
    return forceTip;
  }

  public void setForceTip(boolean forceTip) {
    this.forceTip = forceTip;
  }

  /**
   * Independent of forceUploadOfValidGps and lowPercentUploadEnable. Each flag is read and written
   * on its own with no cross-check.
   */
  public boolean isForceUpload() {
    return forceUpload;
  }

  public void setForceUpload(boolean forceUpload) {
    this.forceUpload = forceUpload;
  }

  /**
   * The last of the flags. Like every other boolean here, it reads false until setBeStrict(true)
   * is called.
   */
  public boolean isBeStrict() {
    return beStrict;
  }

  public void setBeStrict(boolean beStrict) {
    this.beStrict = beStrict;
  }
}
