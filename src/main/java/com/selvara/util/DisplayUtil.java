/*
 * Converts dp to pixels and rescales a 0 to 100 zoom percentage when a hardware zoom factor
 * changes the effective magnification. calcNewZoom maps the percentage onto MAX_ZOOM steps,
 * divides by the hardware factor, and maps the result back to a percentage.
 */
package com.selvara.util;

import android.content.Context;

import java.util.List;

/**
 * 界面显示相关工具
 */

public class DisplayUtil {
    private static final String tag = "b";

    /**
     * 将dp值转成px
     */
    public static int dpToPx(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 15 dp at density 1.5
        // gives 22.5 + 0.5 = 23 px.
        return (int) (px * scale + 0.5f);
    }

    /**
     * 根据硬件缩放倍率换算新的zoom值
     */
    public static int calcNewZoom(int currentZoom, List<Integer> zoomRatios, float hardwareZoom) {
        // A zero factor would divide by zero below, so the current value is returned unchanged.
        if (hardwareZoom == 0.0f) {
            return currentZoom;
        }
        // Step index for the current percentage; it uses the value before the clamp to 1 below and
        // selects the zoom ratio in the list branch.
        int index = Math.round(GlobInfo.MAX_ZOOM * currentZoom / 100f);
        float newZoom = 0.0f;

        if (zoomRatios == null) {
            if (currentZoom < 1) {
                currentZoom = 1;
            }
            newZoom = GlobInfo.MAX_ZOOM * currentZoom / 100f / hardwareZoom;
        } else {
            int newZoomRatio = Math.round(zoomRatios.get(index) / hardwareZoom);
            // The position BinarySearchUtil.search returns for the divided ratio is taken as
            // zero-based and stored as a step count by adding one.
            int _index = BinarySearchUtil.search(zoomRatios.toArray(new Integer[0]), newZoomRatio);
            newZoom = _index + 1;
        }
        // Results beyond the step range are clamped to the full 100 percent.
        if (newZoom > GlobInfo.MAX_ZOOM)
            return 100;
        if (newZoom == 0.0f) {
            return currentZoom;
        }
        RLog.e(tag, "old zoom: " + currentZoom + "new zoom: " + Math.round(newZoom * 100f / GlobInfo.MAX_ZOOM));
        return Math.round(newZoom * 100f / GlobInfo.MAX_ZOOM);
    }
}
