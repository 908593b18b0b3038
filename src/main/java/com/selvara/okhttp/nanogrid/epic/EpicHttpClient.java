package com.selvara.okhttp.nanogrid.epic;

import com.selvara.okhttp.base.BaseHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;

import java.io.InputStream;

/**
 * Client of the SDK service for the epic (texture) features, signed in with the epic user token.
 */
public class EpicHttpClient extends BaseHttpClient {

    public EpicHttpClient(String url, String wsToken, String packageName, String epicToken, String buildInfo,
                          HttpClientCallback callback, boolean compress, String userAgent, InputStream bks) {
        super(url, callback, null, compress, DEFAULT_TIMEOUT, userAgent, bks);
        header("X-Service-Token", wsToken);
        header("X-Package-Name", packageName);
        header("X-User-Token", epicToken);
        header("X-Build-Info", buildInfo);
    }
}
