/*
 * Forwards messages to android.util.Log at info, warning or error level. Every call checks the
 * static S2iClientManager.IS_LOG_ON flag, so changing the flag takes effect at once. The forms
 * without a tag use "S2i".
 */
package com.selvara.util;

import android.util.Log;

import com.selvara.main.S2iClientManager;

/**
 * Log output of the SDK, written only while S2iClientManager.IS_LOG_ON is set.
 */
public class RLog {
    private static final String TAG = "S2i";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (S2iClientManager.IS_LOG_ON) {
            // String.valueOf turns a null message into the text "null".
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (S2iClientManager.IS_LOG_ON) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (S2iClientManager.IS_LOG_ON) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (S2iClientManager.IS_LOG_ON) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
