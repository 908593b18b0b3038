/*
 * Describes a traced product for the trace screen: what it shows, such as logo, marketing link,
 * information text and blockchain entries, and boolean flags set beside them for which rows
 * appear. Every field is read-only here.
 */
package com.selvara.okhttp.trace.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A traced product and which of its rows the trace screen shows.
 */
public class TraceProduct implements Serializable {
  private String logoPath;
  /**
   * The show flags are plain booleans, so an unset one reads false.
   */
  private boolean showLogoPath;
  private String marketingLink;
  private String informationTitle;
  private String information;
  private boolean showProductSerialnumber;
  private boolean showLogisticsNumber;
  private boolean showCountMessage;
  /**
   * The product's count/message tiers; a batch's own recordMessageJson, when not empty, applies
   * instead.
   */
  private String recordMessageJson;
  /**
   * Decodes before this time count as not yet activated; null when unset.
   */
  private Date activationTime;
  private boolean showTransregional;
  private boolean showBlockchain;
  /**
   * May be null as well as empty; nothing here guarantees a list.
   */
  private List<TraceProductBlockchain> traceProductBlockchains;

  public String getLogoPath() {
    return logoPath;
  }

  public boolean isShowLogoPath() {
    return showLogoPath;
  }

  public String getMarketingLink() {
    return marketingLink;
  }

  public String getInformationTitle() {
    return informationTitle;
  }

  public String getInformation() {
    return information;
  }

  public boolean isShowProductSerialnumber() {
    return showProductSerialnumber;
  }

  public boolean isShowLogisticsNumber() {
    return showLogisticsNumber;
  }

  public boolean isShowCountMessage() {
    return showCountMessage;
  }

  public String getRecordMessageJson() {
    return recordMessageJson;
  }

  public Date getActivationTime() {
    return activationTime;
  }

  public boolean isShowTransregional() {
    return showTransregional;
  }

  public boolean isShowBlockchain() {
    return showBlockchain;
  }

  public List<TraceProductBlockchain> getTraceProductBlockchains() {
    return traceProductBlockchains;
  }
}
