package com.selvara.camera2;

import android.util.Size;

import java.util.Comparator;

public class AspectRatioComparator implements Comparator<Size> {
    private final float aspectRatio;
    private final int longSide;
    private final int shortSide;

    /**
     * aspectRatio is short side over long side, so 1920x1080 gives 1080/1920 = 0.5625 whichever
     * order the arguments come in.
     */
    AspectRatioComparator(int width, int height) {
        if (width < height) {
            longSide = height;
            shortSide = width;
        } else {
            longSide = width;
            shortSide = height;
        }
        aspectRatio = (float)shortSide / longSide;
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        //Prefer the size having the smallest difference of aspect ratio.
        int lhsWidth = lhs.getWidth();
        int lhsHeight = lhs.getHeight();
        int rhsWidth = rhs.getWidth();
        int rhsHeight = rhs.getHeight();
        // Candidates use height/width, so only landscape sizes land near aspectRatio: 1920x1080
        // differs by 0, while 1080x1920 (1.778) differs by about 1.22.
        float lhsAspectRatio = (float)lhsHeight / lhsWidth;
        float rhsAspectRatio = (float)rhsHeight / rhsWidth;
        int result = Float.compare(Math.abs(lhsAspectRatio - aspectRatio),
                Math.abs(rhsAspectRatio - aspectRatio));
        if (result != 0)
            return result;

        //Prefer the size that has longer side matching the longer side of the maximum size
        //and the shorter side matching the shorter side of the maximum size.
        int lhsDiff = Math.abs(longSide - lhsWidth) + Math.abs(shortSide - lhsHeight);
        // Ties go to the size whose width and height sit closest to longSide and shortSide.
        int rhsDiff = Math.abs(longSide - rhsWidth) + Math.abs(shortSide - rhsHeight);
        return lhsDiff - rhsDiff;
    }

}
