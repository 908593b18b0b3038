/*
 * One event in a traced item's history: when it happened, the province and city, a status whose id
 * tells the kind of event, and the blockchain entry for it. Every field but the blockchain entry
 * has a setter, so a record can be assembled in code.
 */
package com.selvara.okhttp.trace.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One record of a traced item: when and where, its status and its blockchain entry.
 */
public class TraceNumberRecord implements Serializable {
  private Timestamp createTime;
  private String province;
  private String city;
  /**
   * Status 6 marks a scan (query) record.
   */
  private TraceNumberStatus traceNumberStatus;
  /**
   * Without a setter, a record assembled through the setters keeps this null.
   */
  private TraceNumberRecordBlockchain traceNumberRecordBlockchain;

  public Timestamp getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Timestamp createTime) {
    this.createTime = createTime;
  }

  public String getProvince() {
    return province;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public TraceNumberStatus getTraceNumberStatus() {
    return traceNumberStatus;
  }

  public void setTraceNumberStatus(TraceNumberStatus traceNumberStatus) {
    this.traceNumberStatus = traceNumberStatus;
  }

  public TraceNumberRecordBlockchain getTraceNumberRecordBlockchain() {
    return traceNumberRecordBlockchain;
  }
}
