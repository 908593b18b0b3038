/*
 * Sends two face-recognition requests, each through a fresh Android HTTP client built around the
 * caller's callback, so results arrive only through that callback and no client is kept between
 * calls.
 */
package com.selvara.net;

import com.selvara.okhttp.android.AndroidHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;

/**
 * 百度人脸生成识别和人脸识别接口
 */
public class FaceAuthClient {

    public void requestBaiduFaceAuth(String name, String idCard, HttpClientCallback httpClientCallback) {
        AndroidHttpClient client = new AndroidHttpClient(httpClientCallback);
        client.getBaiduFaceAuth(name, idCard);
    }

    public void requestFaceValidation(String baiduToken, String imagePath, HttpClientCallback httpClientCallback) {
        AndroidHttpClient client = new AndroidHttpClient(httpClientCallback);
        client.validFaceByBaidu(baiduToken, imagePath);
    }
}
