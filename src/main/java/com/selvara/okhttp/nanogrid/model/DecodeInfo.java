package com.selvara.okhttp.nanogrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * One earlier decode of a code: when and where. As a history row it is found by the decode id in
 * its "NanoId" column; its own id is local.
 */
@DatabaseTable
public class DecodeInfo implements Serializable {
  @DatabaseField(generatedId = true)
  private int id;
  @DatabaseField(columnName = "NanoId")
  private int recordId;
  @DatabaseField
  private Date time;
  @DatabaseField
  private String province;
  @DatabaseField
  private String city;

  public int getId() {
    return id;
  }

  public void setRecordId(int recordId) {
    this.recordId = recordId;
  }

  public Date getTime() {
    return time;
  }

  public String getProvince() {
    return province;
  }

  public String getCity() {
    return city;
  }
}
