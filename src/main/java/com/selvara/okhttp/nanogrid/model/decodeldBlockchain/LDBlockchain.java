package com.selvara.okhttp.nanogrid.model.decodeldBlockchain;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A blockchain entry: the transaction and data hashes, a data summary and when it was made.
 */
public class LDBlockchain implements Serializable {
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
