package com.selvara.okhttp.base;

/**
 * Like HttpClientCallback, but onSuccess also hands back the request object the caller passed
 * along with the call, so one callback can serve many requests in flight.
 */
public interface HttpClientCallbackForAndroid<T> {

    void onSuccess(Object request, T result);

    void onFailure(int code, String message);
}
