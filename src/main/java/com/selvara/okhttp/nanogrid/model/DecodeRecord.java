package com.selvara.okhttp.nanogrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * How often a code was decoded, with the earlier decodes. As a history row it is found by the
 * decode id it was saved with; its own id is local. The infos are stored in their own table.
 */
@DatabaseTable
public class DecodeRecord implements Serializable {
  @DatabaseField(generatedId = true)
  private int id;
  @DatabaseField(columnName = "NanoGridDecoterId")
  private int nanogridDecoderId;
  @DatabaseField
  private int decodeCount;
  @DatabaseField
  private String decodeMessage;
  private List<DecodeInfo> decodeInfos;

  public void setNanogridDecoderId(int nanogridDecoderId) {
    this.nanogridDecoderId = nanogridDecoderId;
  }

  public int getDecodeCount() {
    return decodeCount;
  }

  public String getDecodeMessage() {
    return decodeMessage;
  }

  public List<DecodeInfo> getDecodeInfos() {
    return decodeInfos;
  }

  public void setDecodeInfos(List<DecodeInfo> decodeInfos) {
    this.decodeInfos = decodeInfos;
  }
}
