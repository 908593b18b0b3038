package com.selvara.okhttp.nanogrid.model;

/**
 * A released version of the software, and in a decode request the version of this client.
 */
public class SoftwareVersion extends BaseEntity {
  private String version;
  private int versionCode;
  private String url;
  private String selvaraModuleVersion;
  private Software software;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public String getUrl() {
    return url;
  }

  public void setSelvaraModuleVersion(String selvaraModuleVersion) {
    this.selvaraModuleVersion = selvaraModuleVersion;
  }

  public void setSoftware(Software software) {
    this.software = software;
  }
}
