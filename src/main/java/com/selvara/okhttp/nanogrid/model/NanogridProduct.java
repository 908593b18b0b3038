/*
 * Holds one product both as a server answer and as an ORMLite table row: fields marked
 * @DatabaseField become columns keyed by id, while the blockchain list and printing archive live
 * only in memory. Only id has a setter; every other field has just a getter and is filled
 * reflectively, as ORMLite does when it reads a row. The int codes for the result screen and web
 * order are documented on their fields.
 */
package com.selvara.okhttp.nanogrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A product: which result screen it opens, its web pages, texts, system voices and images. As a
 * history row its id is replaced by the decode id (HistoryDao).
 */
@DatabaseTable
public class NanogridProduct implements Serializable {
  /**
   * Primary key of the table: two products written with the same id map to the same row, so a
   * history row needs its own id before it is stored.
   */
  @DatabaseField(id = true)
  private int id;
  @DatabaseField
  private String name;
  @DatabaseField
  private String brandOwnerName;
  /**
   * 0 default, 1 identity card, 2 name card, 3 face, 4 contract, 5 trace.
   */
  @DatabaseField
  private int decodeResultType;
  /**
   * 1 opens the code's data as a web page, 2 the decode web URL.
   */
  @DatabaseField
  private int decodeWebOrder;
  @DatabaseField
  private String decodeWebUrl;
  @DatabaseField
  private String marketingUrl;
  @DatabaseField
  private String lotteryWebsiteUrl;
  /**
   * Chinese and English texts of the same success button message; nothing here picks between them.
   */
  @DatabaseField
  private String s2iSuccessButtonMessageZh;
  @DatabaseField
  private String s2iSuccessButtonMessageEn;
  @DatabaseField
  private boolean openUsageCount;
  /**
   * Decodes before this date count as not yet activated; null when unset.
   */
  @DatabaseField
  private Date decodeCountDate;
  @DatabaseField
  private boolean blockchainCode;
  private List<LDBlockchain> ldBlockchains;
  @DatabaseField
  private boolean playSystemVoice;
  /**
   * Voice paths come as success and failure, each in a default and an En form, the same four-way
   * split the image paths use below.
   */
  @DatabaseField
  private String systemSuccessVoicePath;
  @DatabaseField
  private String systemFailureVoicePath;
  @DatabaseField
  private String systemSuccessEnVoicePath;
  @DatabaseField
  private String systemFailureEnVoicePath;
  @DatabaseField
  private boolean showSystemImage;
  @DatabaseField
  private String systemSuccessImagePath;
  @DatabaseField
  private String systemFailureImagePath;
  @DatabaseField
  private String systemSuccessEnImagePath;
  @DatabaseField
  private String systemFailureEnImagePath;
  /**
   * Not a column either, so it too is lost in a round trip through the table.
   */
  private NanogridProductPrintingArchive nanogridProductPrintingArchive;

  public int getId() {
    return id;
  }

  /**
   * Changing id changes which row ORMLite reads or writes for this object, so set it before create
   * or update, not in between.
   */
  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getBrandOwnerName() {
    return brandOwnerName;
  }

  public int getDecodeResultType() {
    return decodeResultType;
  }

  public int getDecodeWebOrder() {
    return decodeWebOrder;
  }

  public String getDecodeWebUrl() {
    return decodeWebUrl;
  }

  public String getMarketingUrl() {
    return marketingUrl;
  }

  public String getLotteryWebsiteUrl() {
    return lotteryWebsiteUrl;
  }

  public String getS2iSuccessButtonMessageZh() {
    return s2iSuccessButtonMessageZh;
  }

  public String getS2iSuccessButtonMessageEn() {
    return s2iSuccessButtonMessageEn;
  }

  public boolean isOpenUsageCount() {
    return openUsageCount;
  }

  public Date getDecodeCountDate() {
    return decodeCountDate;
  }

  public boolean isBlockchainCode() {
    return blockchainCode;
  }

  public List<LDBlockchain> getLdBlockchains() {
    return ldBlockchains;
  }

  public boolean isPlaySystemVoice() {
    return playSystemVoice;
  }

  public String getSystemSuccessVoicePath() {
    return systemSuccessVoicePath;
  }

  public String getSystemFailureVoicePath() {
    return systemFailureVoicePath;
  }

  public String getSystemSuccessEnVoicePath() {
    return systemSuccessEnVoicePath;
  }

  public String getSystemFailureEnVoicePath() {
    return systemFailureEnVoicePath;
  }

  public boolean isShowSystemImage() {
    return showSystemImage;
  }

  public String getSystemSuccessImagePath() {
    return systemSuccessImagePath;
  }

  public String getSystemFailureImagePath() {
    return systemFailureImagePath;
  }

  public String getSystemSuccessEnImagePath() {
    return systemSuccessEnImagePath;
  }

  public String getSystemFailureEnImagePath() {
    return systemFailureEnImagePath;
  }

  public NanogridProductPrintingArchive getNanogridProductPrintingArchive() {
    return nanogridProductPrintingArchive;
  }
}
