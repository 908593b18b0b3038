/*
 * Answer to a datagrid decode that declares no setters. It pairs the read datagrid with when and
 * where it was decoded, the image quality and count, and optional certificate and blockchain
 * parts.
 */
package com.selvara.okhttp.nanogrid.model;

import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;

import java.util.Date;

/**
 * Answer to a datagrid (document or seal) decode.
 */
public class DatagridDecoder extends BaseEntity {
  /**
   * 2 is success.
   */
  private int resultCode;
  /**
   * Object fields stay null when absent, so check datagrid, guoMiCertificate and ldBlockchain
   * before reading through them.
   */
  private Datagrid datagrid;
  private Date createTime;
  private String province;
  private String city;
  private double imageQuality;
  private int nanoCount;
  private GuoMiCertificate guoMiCertificate;
  private LDBlockchain ldBlockchain;

  public int getResultCode() {
    return resultCode;
  }

  public Datagrid getDatagrid() {
    return datagrid;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public String getProvince() {
    return province;
  }

  public String getCity() {
    return city;
  }

  public double getImageQuality() {
    return imageQuality;
  }

  public int getNanoCount() {
    return nanoCount;
  }

  public GuoMiCertificate getGuoMiCertificate() {
    return guoMiCertificate;
  }

  public LDBlockchain getLdBlockchain() {
    return ldBlockchain;
  }
}
