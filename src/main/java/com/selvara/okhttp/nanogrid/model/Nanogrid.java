package com.selvara.okhttp.nanogrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The code that was read: who issued it (client, serial number, product) and the data it carries.
 * Its id is local: the table generates it unless the server gave one.
 */
@DatabaseTable
public class Nanogrid implements Serializable {
  @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
  private int id;
  private NanogridProduct nanogridProduct;
  @DatabaseField
  private Integer clientId;
  @DatabaseField
  private Integer serialNumber;
  @DatabaseField
  private Integer productId;
  @DatabaseField
  private String brandOwnerName;
  @DatabaseField
  private String data;
  @DatabaseField
  private Timestamp timestamp;
  @DatabaseField
  private int stampType;
  @DatabaseField
  private int stampStyle;

  public NanogridProduct getNanogridProduct() {
    return nanogridProduct;
  }

  public void setNanogridProduct(NanogridProduct nanogridProduct) {
    this.nanogridProduct = nanogridProduct;
  }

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

  public String getData() {
    return data;
  }

  public Timestamp getTimestamp() {
    return timestamp;
  }

  public int getStampType() {
    return stampType;
  }

  public int getStampStyle() {
    return stampStyle;
  }
}
