package com.selvara.okhttp.android.base.model;

import java.io.Serializable;

/**
 * A document behind a contract code: its file, the text in the code, a note and its owner.
 */
public class DocumentDetail implements Serializable {
  private int id;
  /**
   * Starts with a 36-character id before the name the user gave.
   */
  private String fileName;
  private String encodeText;
  private String description;
  /**
   * Milliseconds since the epoch.
   */
  private long createTime;
  private DocumentRole user;

  public int getId() {
    return id;
  }

  public String getFileName() {
    return fileName;
  }

  public String getEncodeText() {
    return encodeText;
  }

  public String getDescription() {
    return description;
  }

  public long getCreateTime() {
    return createTime;
  }

  public DocumentRole getUser() {
    return user;
  }
}
