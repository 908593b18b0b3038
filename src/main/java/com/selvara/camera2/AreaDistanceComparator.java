package com.selvara.camera2;

import android.util.Size;

import com.selvara.util.RLog;

import java.util.Comparator;

/**
 * Sorts sizes by ascending pixel area, breaking ties by how closely width and height match the
 * target.
 */
public class AreaDistanceComparator implements Comparator<Size> {
    private final int longSide;
    private final int shortSide;

    /**
     * The target is normalized, so 1080x1920 and 1920x1080 both give longSide 1920 and shortSide
     * 1080.
     */
    AreaDistanceComparator(int width, int height) {
        if (width < height) {
            shortSide = width;
            longSide = height;
        } else {
            shortSide = height;
            longSide = width;
        }
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        //Prefer the size having the smallest area.
        int lhsWidth = lhs.getWidth();
        int lhsHeight = lhs.getHeight();
        int rhsWidth = rhs.getWidth();
        int rhsHeight = rhs.getHeight();
        int result = Long.compare(lhsWidth * lhsHeight, rhsWidth * rhsHeight);

        RLog.i("previewSizeList", "s2i_" + "result=" + result);

        if (result != 0)
            return result;

        //Prefer the size that has longer side matching the longer side of the maximum size
        //and the shorter side matching the shorter side of the maximum size.
        int lhsDiff = Math.abs(longSide - lhsWidth) + Math.abs(shortSide - lhsHeight);
        // Width is always measured against longSide: for target 1920x1080, a 1920x1080 candidate
        // scores 0 and a 1080x1920 one scores 840+840=1680.
        int rhsDiff = Math.abs(longSide - rhsWidth) + Math.abs(shortSide - rhsHeight);
        return lhsDiff - rhsDiff;
    }

}
