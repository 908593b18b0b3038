package com.selvara.okhttp.base;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient of the process. The API clients derive their own settings from it
 * (newBuilder), so they share its connection pool and worker threads.
 */
public class OkHttpUtil {

    private static OkHttpUtil instance;

    private final OkHttpClient okHttpClient = new OkHttpClient();

    private OkHttpUtil() {
    }

    public static synchronized OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
