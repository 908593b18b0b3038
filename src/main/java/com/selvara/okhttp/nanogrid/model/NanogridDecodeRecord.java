package com.selvara.okhttp.nanogrid.model;

import java.util.List;

/**
 * One page of a code's scan history and the total number of rows.
 */
public class NanogridDecodeRecord {
  private int total;
  private List<NanogridDecodeRecordInfo> dataList;

  public int getTotal() {
    return total;
  }

  public List<NanogridDecodeRecordInfo> getDataList() {
    return dataList;
  }
}
