package com.selvara.okhttp.base;

/**
 * Result of one request. Both methods are called on an OkHttp worker thread; callers that touch
 * views hop to the UI thread themselves.
 */
public interface HttpClientCallback<T> {

    /**
     * The 2xx body parsed into the model of the operation (null for operations without a body).
     */
    void onSuccess(T result);

    /**
     * code is the HTTP status of a non-2xx answer, -1 when no usable answer came (network error,
     * unreadable body) and -10001 when the TLS handshake failed. message is the answer's body, or
     * the error text.
     */
    void onFailure(int code, String message);
}
