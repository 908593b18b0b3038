/*
 * Reads the line-1 phone number, the subscriber ID and the device ID from TelephonyManager, each
 * in the same way: get the service, call the getter, and turn either a null result or a
 * SecurityException from a missing permission into an empty string.
 */
package com.selvara.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Phone number, IMSI and IMEI from the telephony service; empty when not available or not
 * permitted.
 */
public class PhoneInfoUtil {

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        try {
            return nonNull(telephony(context).getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            return nonNull(telephony(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            return nonNull(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String nonNull(String value) {
        // Callers therefore get either a value or an empty string, never null.
        return value == null ? "" : value;
    }
}
