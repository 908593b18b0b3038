/*
 * Decode answer that doubles as a local history row: ORMLite maps the DatabaseField columns, and
 * the other fields hold data only while the object is in memory. It is read-only apart from
 * setDecodeRecord, through which the separately stored record is attached after a read.
 */
package com.selvara.okhttp.nanogrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;
import com.selvara.okhttp.trace.model.TraceNumberSharingResponse;

import java.io.Serializable;
import java.util.List;

/**
 * Answer to a nanogrid decode. Stored as a history row (the "id" column is the server's decode
 * id). The nanogrid is stored in its own table and read back with the row; the decode record, its
 * infos and the product are stored under this id by HistoryDao. The other objects are not stored.
 */
@DatabaseTable
public class NanogridDecodersResponseModel implements Serializable {
  /**
   * The server's id is the primary key, so a second plain insert with the same decode id fails
   * instead of adding a row.
   */
  @DatabaseField(id = true)
  private int id;
  /**
   * 2 means the code was read completely (success).
   */
  @DatabaseField
  private int resultCode;
  @DatabaseField
  private String resultCondition;
  /**
   * Only the Nanogrid's id is kept in this row. Auto-create inserts the Nanogrid when its id is
   * still 0, and auto-refresh runs an extra query for each row read.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
  private Nanogrid nanogrid;
  /**
   * Not a column, so a row read from the table has it null until setDecodeRecord is called.
   */
  private DecodeRecord decodeRecord;
  /**
   * Milliseconds since the epoch.
   */
  @DatabaseField
  private long createTime;
  @DatabaseField
  private String province;
  @DatabaseField
  private String city;
  @DatabaseField
  private String address;
  /**
   * Longitude and latitude default to 0.0, which cannot be told apart from a real point at 0, 0.
   */
  @DatabaseField
  private double longitude;
  @DatabaseField
  private double latitude;
  @DatabaseField
  private double imageQuality;
  @DatabaseField
  private int nanoCount;
  @DatabaseField
  private String codermeterDecoderSn;
  /**
   * Null when no texture comparison was made, else 1 passed and 0 failed.
   */
  @DatabaseField
  private Integer epicSuccess;
  /**
   * epicValue and falseEpicValue are primitives, so they read 0.0 when absent, even when
   * epicSuccess is null.
   */
  @DatabaseField
  private double epicValue;
  @DatabaseField
  private double falseEpicValue;
  @DatabaseField
  private String epicPath;
  @DatabaseField
  private String epicSampleName;
  @DatabaseField
  private String debugEpicSampleName;
  @DatabaseField
  private String debugEpicSampleSerialNumber;
  /**
   * Not a column, so after reading from the table it is null.
   */
  private List<NanogridEpicImage> epicSampleGroupImages;
  /**
   * The ch and en texts are separate columns, so each pair is stored and read independently.
   */
  @DatabaseField
  private String chEpicValidateInfo;
  @DatabaseField
  private String enEpicValidateInfo;
  @DatabaseField
  private String chClientServiceInfo;
  @DatabaseField
  private String enClientServiceInfo;
  @DatabaseField
  private String chResultInfo;
  @DatabaseField
  private String enResultInfo;
  /**
   * These three are not columns and are null on rows read back from the table.
   */
  private LDBlockchain ldBlockchain;
  private GuoMiCertificate guoMiCertificate;
  private TraceNumberSharingResponse traceExtensionModel;

  public int getId() {
    return id;
  }

  public int getResultCode() {
    return resultCode;
  }

  public String getResultCondition() {
    return resultCondition;
  }

  public Nanogrid getNanogrid() {
    return nanogrid;
  }

  public DecodeRecord getDecodeRecord() {
    return decodeRecord;
  }

  public void setDecodeRecord(DecodeRecord decodeRecord) {
    this.decodeRecord = decodeRecord;
  }

  /**
   * Wrap it as new java.util.Date(getCreateTime()) to display it; 86,400,000 is exactly one day
   * after the epoch.
   */
  public long getCreateTime() {
    return createTime;
  }

  public String getProvince() {
    return province;
  }

  public String getCity() {
    return city;
  }

  public String getAddress() {
    return address;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getImageQuality() {
    return imageQuality;
  }

  public int getNanoCount() {
    return nanoCount;
  }

  public String getCodermeterDecoderSn() {
    return codermeterDecoderSn;
  }

  /**
   * Unboxing a null result, as in if (getEpicSuccess() == 1), throws NullPointerException, so
   * compare with Integer.valueOf(1).equals(...) or check for null first.
   */
  public Integer getEpicSuccess() {
    return epicSuccess;
  }

  public double getEpicValue() {
    return epicValue;
  }

  public double getFalseEpicValue() {
    return falseEpicValue;
  }

  public String getEpicPath() {
    return epicPath;
  }

  public String getEpicSampleName() {
    return epicSampleName;
  }

  public String getDebugEpicSampleName() {
    return debugEpicSampleName;
  }

  public String getDebugEpicSampleSerialNumber() {
    return debugEpicSampleSerialNumber;
  }

  public List<NanogridEpicImage> getEpicSampleGroupImages() {
    return epicSampleGroupImages;
  }

  public String getChEpicValidateInfo() {
    return chEpicValidateInfo;
  }

  public String getEnEpicValidateInfo() {
    return enEpicValidateInfo;
  }

  public String getChClientServiceInfo() {
    return chClientServiceInfo;
  }

  public String getEnClientServiceInfo() {
    return enClientServiceInfo;
  }

  public String getChResultInfo() {
    return chResultInfo;
  }

  public String getEnResultInfo() {
    return enResultInfo;
  }

  public LDBlockchain getLdBlockchain() {
    return ldBlockchain;
  }

  public GuoMiCertificate getGuoMiCertificate() {
    return guoMiCertificate;
  }

  public TraceNumberSharingResponse getTraceExtensionModel() {
    return traceExtensionModel;
  }
}
