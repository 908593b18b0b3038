package com.selvara.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Searches in sorted zoom ratio tables, decimal rounding and the parts of the global serial
 * number.
 */
public class BinarySearchUtil {
    private static final int OUTER_WIDTH = 4;
    private static final int INNER_WIDTH = 8;

    /**
     * Index of the last value not above key in the ascending array; 0 when key is below the first.
     */
    public static int binarySearch(Integer[] values, int key) {
        int low = 0;
        int high = values.length - 1;
        int found = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (values[mid] <= key) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    /**
     * Index of the value nearest to key.
     */
    public static int search(Integer[] values, int key) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - key) < Math.abs(values[best] - key)) {
                best = i;
            }
        }
        return best;
    }

    public static double round(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatDecimal(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Client id and product id: numbers padded with zeros to four digits.
     */
    public static String encodeOuterValue(String value) {
        return pad(value, OUTER_WIDTH);
    }

    /**
     * Serial number: padded with zeros to eight digits.
     */
    public static String encodeInnerValue(String value) {
        return pad(value, INNER_WIDTH);
    }

    private static String pad(String value, int width) {
        if (!value.matches("\\d+")) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = value.length(); i < width; i++) {
            builder.append('0');
        }
        return builder.append(value).toString();
    }
}
