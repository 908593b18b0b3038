package com.selvara.okhttp.trace.model;

import java.io.Serializable;

/**
 * A production batch. Both JSON texts may be empty; the product's record messages apply then.
 */
public class TraceBatch implements Serializable {
  private TraceProduct product;
  /**
   * A JSON list of key/value rows shown as batch information.
   */
  private String batchJson;
  /**
   * A JSON list of count/message tiers for the scan count.
   */
  private String recordMessageJson;

  public TraceProduct getProduct() {
    return product;
  }

  public String getBatchJson() {
    return batchJson;
  }

  public String getRecordMessageJson() {
    return recordMessageJson;
  }
}
