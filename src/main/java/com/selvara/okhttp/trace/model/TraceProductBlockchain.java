/*
 * Read-only blockchain entry of a traced product, shaped like the trace record's entry but a
 * distinct type, so one cannot stand in for the other without copying.
 */
package com.selvara.okhttp.trace.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A blockchain entry of a traced product.
 */
public class TraceProductBlockchain implements Serializable {
  private String txHash;
  private String dataHash;
  private String dataInfo;
  private Timestamp createTime;

  public String getTxHash() {
    return txHash;
  }

  public String getDataHash() {
    return dataHash;
  }

  public String getDataInfo() {
    return dataInfo;
  }

  public Timestamp getCreateTime() {
    return createTime;
  }
}
