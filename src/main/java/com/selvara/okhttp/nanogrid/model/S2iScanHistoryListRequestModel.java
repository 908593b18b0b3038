package com.selvara.okhttp.nanogrid.model;

/**
 * One page of the scan history of a product serial number, from its activation time on.
 */
public class S2iScanHistoryListRequestModel {
  private String productSerialnumber;
  private String activationTime;
  /**
   * Pages count from 1.
   */
  private int currentPage;
  private int pageSize;
  private String orderBy;

  public void setProductSerialnumber(String productSerialnumber) {
    this.productSerialnumber = productSerialnumber;
  }

  public void setActivationTime(String activationTime) {
    this.activationTime = activationTime;
  }

  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }
}
