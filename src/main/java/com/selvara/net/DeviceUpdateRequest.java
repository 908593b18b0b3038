/*
 * Posts a device update to the API service using a URL derived from the web service URL. When that
 * URL is longer than four characters, its last four are replaced by /api, so one ending in /abc
 * ends in /api; a shorter URL is used unchanged.
 */
package com.selvara.net;

import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.Device;
import com.selvara.util.GlobInfo;

public class DeviceUpdateRequest extends AbsVolleyNewPostRequest {
    private final Device device;

    public DeviceUpdateRequest(Device device) {
        this.device = device;
    }

    public void requestDeviceUpdate(HttpClientCallback listener) {
        String url = GlobInfo.getWebServiceUrl(S2iClientManager.ThisApplication);
        // This ignores the WEB_URL override that getWebUrl and UserReRegisterRequest apply.
        if (url.length() > 4) {
            url = url.substring(0, url.length() - 4) + "/api";
        }
        nanogridApiHttpClient = getNanogridApiHttpClient(url, listener);
        nanogridApiHttpClient.nanogridUpdateDeviceRequest(device);
    }
}
