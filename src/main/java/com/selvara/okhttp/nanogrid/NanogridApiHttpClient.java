package com.selvara.okhttp.nanogrid;

import com.selvara.okhttp.base.BaseHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.Device;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.okhttp.nanogrid.model.User;

import java.io.InputStream;

/**
 * The SDK's management API (the service URL with "/api" in place of its last path part): device
 * configs, devices and account re-registration. Calls carry the user token and the user agent.
 */
public class NanogridApiHttpClient extends BaseHttpClient {

    public NanogridApiHttpClient(String url, String userToken, long timeout, HttpClientCallback callback,
                                  boolean compress, String userAgent, InputStream bks) {
        super(url, callback, null, compress, timeout, userAgent, bks);
        header("X-User-Token", userToken);
    }

    /**
     * The answer is the stored config with its new id.
     */
    public void nanogridUploadDeviceConfigRequest(DeviceConfig deviceConfig) {
        send("POST", url + "/deviceconfigs", deviceConfig, DeviceConfig.class, null);
    }

    public void nanogridUpdateDeviceRequest(Device device) {
        send("PUT", url + "/devices", device, Device.class, null);
    }

    /**
     * Activates the account of the user's mobile phone or WeChat openid; no body comes back.
     */
    public void nanogridReRegisterRequest(User user) {
        send("POST", url + "/users/reregister", user, Void.class, null);
    }
}
