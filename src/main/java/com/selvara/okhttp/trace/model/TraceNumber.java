package com.selvara.okhttp.trace.model;

import java.io.Serializable;
import java.util.List;

/**
 * A traced item: its serial and logistics numbers, its batch and the records of what happened to it.
 */
public class TraceNumber implements Serializable {
  private String productSerialnumber;
  private String logisticsNumber;
  private TraceBatch batch;
  private List<TraceNumberRecord> traceNumberRecords;

  public String getProductSerialnumber() {
    return productSerialnumber;
  }

  public String getLogisticsNumber() {
    return logisticsNumber;
  }

  public TraceBatch getBatch() {
    return batch;
  }

  public List<TraceNumberRecord> getTraceNumberRecords() {
    return traceNumberRecords;
  }
}
