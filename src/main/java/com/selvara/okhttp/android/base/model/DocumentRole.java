/*
 * Read-only owner record: with no setters or constructor, its two fields are only set by
 * reflective deserialization.
 */
package com.selvara.okhttp.android.base.model;

import java.io.Serializable;

/**
 * The owner of a document.
 */
public class DocumentRole implements Serializable {
  private String companyName;
  private String email;

  public String getCompanyName() {
    return companyName;
  }

  public String getEmail() {
    return email;
  }
}
