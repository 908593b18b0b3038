/*
 * Posts a user re-registration to the API service. The URL is the stored WEB_URL override or else
 * the web service URL, with its last four characters replaced by /api when it is longer than four.
 */
package com.selvara.net;

import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.User;
import com.selvara.util.GlobInfo;

public class UserReRegisterRequest extends AbsVolleyNewPostRequest {
    private final User user;

    public UserReRegisterRequest(User user) {
        this.user = user;
    }

    /**
     * Same URL rule as DeviceUpdateRequest, except that the WEB_URL override is honoured here.
     */
    public void requestReRegister(HttpClientCallback<Void> listener) {
        String url = GlobInfo.getConfigValue("WEB_URL", GlobInfo.getWebServiceUrl(S2iClientManager.ThisApplication));
        if (url.length() > 4) {
            url = url.substring(0, url.length() - 4) + "/api";
        }
        nanogridApiHttpClient = getNanogridApiHttpClient(url, listener);
        nanogridApiHttpClient.nanogridReRegisterRequest(user);
    }
}
