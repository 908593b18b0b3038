package com.selvara.okhttp.android;

import com.selvara.okhttp.android.base.model.DocumentDetail;
import com.selvara.okhttp.android.base.model.FaceBack;
import com.selvara.okhttp.base.BaseHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;

import okhttp3.HttpUrl;

/**
 * The app's side services: document details from the document server, and the Baidu face service
 * (its OAuth token and face match), which the one-argument constructor talks to.
 */
public class AndroidHttpClient extends BaseHttpClient {

    private static final String FACE_SERVER = "https://aip.baidubce.com";

    public AndroidHttpClient(String url, String userToken, HttpClientCallback callback, String userAgent,
                             InputStream bks) {
        super(url, callback, null, false, DEFAULT_TIMEOUT, userAgent, bks);
        header("X-User-Token", userToken);
    }

    public AndroidHttpClient(HttpClientCallback callback) {
        super(FACE_SERVER, callback, null, false, DEFAULT_TIMEOUT, null, null);
    }

    /**
     * GET url/{clientId}/{serialNumber}/{productId}; the answer is a DocumentDetail.
     */
    public void getDocumentDetail(int clientId, String serialNumber, int productId) {
        send("GET", url + clientId + "/" + serialNumber + "/" + productId, null, DocumentDetail.class, null);
    }

    /**
     * Client-credentials token of the face service; the answer is the JSON object as a
     * LinkedHashMap ("access_token", "expires_in", ...).
     */
    public void getBaiduFaceAuth(String clientId, String clientSecret) {
        HttpUrl target = HttpUrl.get(url + "/oauth/2.0/token").newBuilder()
                .addQueryParameter("grant_type", "client_credentials")
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("client_secret", clientSecret)
                .build();
        send("POST", target.toString(), Collections.emptyMap(), LinkedHashMap.class, null);
    }

    /**
     * Matches the faces of the given JSON array (image entries, as the face service takes them);
     * the answer is a FaceBack with error_code and the score.
     */
    public void validFaceByBaidu(String accessToken, String images) {
        HttpUrl target = HttpUrl.get(url + "/rest/2.0/face/v3/match").newBuilder()
                .addQueryParameter("access_token", accessToken)
                .build();
        sendJson("POST", target.toString(), images, FaceBack.class, null);
    }
}
