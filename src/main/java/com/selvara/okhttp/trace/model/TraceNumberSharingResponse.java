package com.selvara.okhttp.trace.model;

import java.io.Serializable;

/**
 * Trace part of a decode answer: the trace number of the code and whether it was seen elsewhere.
 */
public class TraceNumberSharingResponse implements Serializable {
  private TraceNumber traceNumber;
  private TraceTransregionalModel traceTransregionalModel;

  public TraceNumber getTraceNumber() {
    return traceNumber;
  }

  public TraceTransregionalModel getTraceTransregionalModel() {
    return traceTransregionalModel;
  }
}
