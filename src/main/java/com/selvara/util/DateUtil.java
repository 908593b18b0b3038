/*
 * Formats epoch milliseconds as text in the default locale and time zone, creating a new
 * SimpleDateFormat on each call.
 */
package com.selvara.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text.
 */
public class DateUtil {

    public static String formatDate(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(long millis, String pattern) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared, since that
        // class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm");
    }

    /**
     * Milliseconds since the given time.
     */
    public static long elapsedMillis(long since) {
        return System.currentTimeMillis() - since;
    }
}
