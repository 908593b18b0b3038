package com.selvara.net;

import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.util.GlobInfo;

/**
 * Uploads local device configuration information to the nanogrid API endpoint.
 */
public class DeviceConfigUploader extends AbsVolleyNewPostRequest {

    private final DeviceConfig deviceConfig;

    public DeviceConfigUploader(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public void uploadDeviceConfig(HttpClientCallback httpClientCallback) {
        String serviceUrl = GlobInfo.getWebServiceUrl(S2iClientManager.ThisApplication);

        // Only URLs longer than 4 characters are rewritten. A 20-character URL keeps its first 16
        // characters, then "/api" is appended. Shorter URLs are used unchanged, and a null URL
        // throws here.
        if (serviceUrl.length() > 4) {
            // Strip the last 4 characters from the configured endpoint and append the API path
            String apiUrl = serviceUrl.substring(0, serviceUrl.length() - 4) + "/api";
            (nanogridApiHttpClient = getNanogridApiHttpClient(apiUrl, httpClientCallback))
                    .nanogridUploadDeviceConfigRequest(deviceConfig);
            // Return here so only one upload request is sent.
            return;
        }

        (nanogridApiHttpClient = getNanogridApiHttpClient(serviceUrl, httpClientCallback))
                .nanogridUploadDeviceConfigRequest(deviceConfig);
    }
}
