/*
 * Requests one page of scan history for a product serial number and activation time, always with
 * orderBy desc. Results arrive through the callback, and the client is stored so that the
 * inherited getter can return it.
 */
package com.selvara.net;

import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.S2iScanHistoryListRequestModel;

public class ScanHistoryRequest extends AbsVolleyNewPostRequest {

    public void requestScanHistoryList(String productSerialnumber, String activationTime, int currentPage, int pageSize, HttpClientCallback listener) {
        S2iScanHistoryListRequestModel model = new S2iScanHistoryListRequestModel();
        model.setCurrentPage(currentPage);
        model.setProductSerialnumber(productSerialnumber);
        model.setActivationTime(activationTime);
        model.setPageSize(pageSize);
        model.setOrderBy("desc");
        nanogridHttpClient = getNanogridHttpClient(listener);
        nanogridHttpClient.getScanHistoryList(model);
    }
}
