/*
 * Base for the request classes in this package: it builds the HTTP clients they send through, each
 * set up from GlobInfo settings, a user agent and a keystore stream. A subclass calls one of the
 * package-private factory methods with its callback, may store the result in the matching field,
 * and then calls one request method on it. The public getters only return what a subclass last
 * stored, so they give null before a request has been made. timeOut goes to the API client and to
 * the HttpClientCallback form of the Nanogrid client, and a subclass may overwrite it before
 * building one.
 */
package com.selvara.net;

import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.android.AndroidHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.NanogridApiHttpClient;
import com.selvara.okhttp.nanogrid.NanogridHttpClient;
import com.selvara.okhttp.nanogrid.epic.EpicHttpClient;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

import java.io.IOException;
import java.io.InputStream;

public class AbsVolleyNewPostRequest {

    /**
     * Filled in by subclasses, never by this class itself, and null until then.
     */
    AndroidHttpClient androidHttpClient;
    NanogridHttpClient nanogridHttpClient;

    NanogridApiHttpClient nanogridApiHttpClient;
    protected EpicHttpClient epicHttpClient;

    /**
     * Default of 30000 that is passed to the client constructors taking a timeout;
     * ClientInitNewRequest(long) replaces it.
     */
    long timeOut = 30000;

    /**
     * Gives the keystore stream that every factory method passes on. When SSL validation is off in
     * settings, it returns a stream whose read() gives -1 at once, so clients get a non-null
     * stream with no bytes. Otherwise it opens the bundled BKS asset, and if that open fails, the
     * error is printed and null is returned.
     */
    private InputStream getBKSInputStream(){
        if (!GlobInfo.isSSLValidation(S2iClientManager.ThisApplication)){
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return -1;
                }
            };
        }
        InputStream inputStream = null;
        try {
            inputStream = S2iClientManager.ThisApplication.getAssets().open("android.selvara.com.bks");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Client for the document service; the caller supplies the URL, and the user token falls back
     * to an empty string when none is stored.
     */
    AndroidHttpClient getAndroidHttpClient(String url, HttpClientCallback listener){
        return new AndroidHttpClient(url,
                GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, ""),
                listener,
                GlobInfo.getUserAgent(),
                getBKSInputStream());
    }

    /**
     * Built like the Nanogrid client, but it sends the separate EPIC user token and takes no
     * timeout.
     */
    protected EpicHttpClient getEpicHttpClient(HttpClientCallback listener){
        return new EpicHttpClient(getWebUrl(),
                GlobInfo.getWebServiceToken(S2iClientManager.ThisApplication),
                GlobInfo.getPackageName(S2iClientManager.ThisApplication),
                GlobInfo.getConfigValue(GlobInfo.EPIC_USER_TOKEN, ""),
                Constants.getAppBuildInfo(),
                listener,
                Constants.isCompress(),
                GlobInfo.getUserAgent(),
                getBKSInputStream());
    }

    //需要加上api
    NanogridApiHttpClient getNanogridApiHttpClient(String url,
                                                    HttpClientCallback listener) {
        // Client for the API endpoints; the caller builds the URL, as DeviceUpdateRequest and
        // UserReRegisterRequest do by replacing the last four characters of the service URL.
        return new NanogridApiHttpClient(url,
                GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, ""),
                timeOut,
                listener,
                Constants.isCompress(),
                GlobInfo.getUserAgent(),
                getBKSInputStream());
    }

    public NanogridApiHttpClient getNanogridApiHttpClient() {
        return nanogridApiHttpClient;
    }

    /**
     * Overload for HttpClientCallback; unlike the HttpClientCallbackForAndroid overload below, it
     * passes timeOut.
     */
    NanogridHttpClient getNanogridHttpClient(HttpClientCallback listener){
        return new NanogridHttpClient(getWebUrl(),
                GlobInfo.getWebServiceToken(S2iClientManager.ThisApplication),
                GlobInfo.getPackageName(S2iClientManager.ThisApplication),
                GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, ""),
                Constants.getAppBuildInfo(),
                listener,
                Constants.isCompress(),
                timeOut,
                GlobInfo.getUserAgent(),
                getBKSInputStream());
    }

    /**
     * A stored WEB_URL setting takes precedence; the web service URL from app config is only the
     * fallback.
     */
    protected String getWebUrl() {
        return GlobInfo.getConfigValue("WEB_URL",GlobInfo.getWebServiceUrl(S2iClientManager.ThisApplication));
    }

    public AndroidHttpClient getAndroidHttpClient() {
        return androidHttpClient;
    }

    /**
     * Overload used by DecodeRequest; it passes no timeout, so changing timeOut does not affect
     * decode requests.
     */
    NanogridHttpClient getNanogridHttpClient(HttpClientCallbackForAndroid listener){
        return new NanogridHttpClient(getWebUrl(),
                GlobInfo.getWebServiceToken(S2iClientManager.ThisApplication),
                GlobInfo.getPackageName(S2iClientManager.ThisApplication),
                GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, ""),
                Constants.getAppBuildInfo(),
                listener,
                Constants.isCompress(),
                GlobInfo.getUserAgent(),
                getBKSInputStream());
    }

    public NanogridHttpClient getNanogridHttpClient() {
        return nanogridHttpClient;
    }
}
