/*
 * Result of a datagrid read that declares no setters, so its values arrive from outside and
 * callers only read them.
 */
package com.selvara.okhttp.nanogrid.model;

import java.sql.Timestamp;

/**
 * The datagrid that was read: its issuer numbers, owner and the text it carries.
 */
public class Datagrid extends BaseEntity {
  /**
   * Boxed, like the serial and product numbers, so a getter may return null, and unboxing that
   * into an int throws NullPointerException.
   */
  private Integer clientId;
  private Integer serialNumber;
  private Integer productId;
  private String brandOwnerName;
  private String dataText;
  private int contentType;
  private Timestamp timestamp;

  public Integer getClientId() {
    return clientId;
  }

  public Integer getSerialNumber() {
    return serialNumber;
  }

  public Integer getProductId() {
    return productId;
  }

  public String getBrandOwnerName() {
    return brandOwnerName;
  }

  public String getDataText() {
    return dataText;
  }

  public int getContentType() {
    return contentType;
  }

  public Timestamp getTimestamp() {
    return timestamp;
  }
}
