package com.selvara.okhttp.trace.model;

import java.io.Serializable;

/**
 * The status of a trace record.
 */
public class TraceNumberStatus implements Serializable {
  private long id;

  public long getId() {
    return id;
  }
}
