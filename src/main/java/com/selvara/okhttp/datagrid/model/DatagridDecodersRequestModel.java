package com.selvara.okhttp.datagrid.model;

import com.selvara.okhttp.nanogrid.model.NanogridDecodersRequestModel;

/**
 * A datagrid (document or seal) decode request: a nanogrid decode request with the code type and
 * the oversampling added.
 */
public class DatagridDecodersRequestModel extends NanogridDecodersRequestModel {
  private int codeType;
  private int oversampling;

  public void setCodeType(int codeType) {
    this.codeType = codeType;
  }

  public void setOversampling(int oversampling) {
    this.oversampling = oversampling;
  }
}
