/*
 * Certificate details attached to a decode answer. The class has no setters, and every field is a
 * string except the two int codes.
 */
package com.selvara.okhttp.nanogrid.model;

import java.io.Serializable;

/**
 * A GuoMi (SM) certificate read from a code.
 */
public class GuoMiCertificate implements Serializable {
  /**
   * 3 SM2 encryption, 4 SM4 encryption, 5 digital signature.
   */
  private int encryptType;
  /**
   * 1 verified, 2 failed.
   */
  private int digitalSignature;
  private String certVersion;
  private String algorithm;
  private String certOID;
  private String certIssuer;
  private String certID;
  private String certTheme;
  /**
   * Start and end times are kept as text, not parsed dates, so compare them only after parsing.
   */
  private String certStartTime;
  private String certEndTime;
  private String certSerialNumber;

  public int getEncryptType() {
    return encryptType;
  }

  /**
   * Returns the raw code: values other than those listed pass through unchanged, and 0 is what an
   * absent value reads as.
   */
  public int getDigitalSignature() {
    return digitalSignature;
  }

  public String getCertVersion() {
    return certVersion;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getCertOID() {
    return certOID;
  }

  public String getCertIssuer() {
    return certIssuer;
  }

  public String getCertID() {
    return certID;
  }

  public String getCertTheme() {
    return certTheme;
  }

  public String getCertStartTime() {
    return certStartTime;
  }

  public String getCertEndTime() {
    return certEndTime;
  }

  public String getCertSerialNumber() {
    return certSerialNumber;
  }
}
