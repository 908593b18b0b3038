package com.selvara.okhttp.nanogrid.model;

import java.sql.Timestamp;

/**
 * One row of a code's scan history: when and where it was decoded.
 */
public class NanogridDecodeRecordInfo {
  private Timestamp createTime;
  private String province;
  private String city;

  public Timestamp getCreateTime() {
    return createTime;
  }

  public String getProvince() {
    return province;
  }

  public String getCity() {
    return city;
  }
}
