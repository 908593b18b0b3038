package com.selvara.net;

import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.Login;

public class UserLoginRequest extends AbsVolleyNewPostRequest {
    private final Login login;

    public UserLoginRequest(Login login) {
        this.login = login;
    }

    /**
     * The client is stored, so a queued request can be cancelled through getNanogridHttpClient().
     */
    public void login(HttpClientCallback<Login> listener) {
        nanogridHttpClient = getNanogridHttpClient(listener);
        nanogridHttpClient.login(login);
    }
}
