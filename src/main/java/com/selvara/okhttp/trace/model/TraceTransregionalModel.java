package com.selvara.okhttp.trace.model;

import java.io.Serializable;

/**
 * Whether the item was already scanned in another region, with the message to show.
 */
public class TraceTransregionalModel implements Serializable {
  private int code;
  private String message;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
