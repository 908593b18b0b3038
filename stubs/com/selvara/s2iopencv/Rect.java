// Stand-in for the native detection library com.selvara.s2iopencv (the real one is a native
// library that can't be had): its plain rectangle type.
package com.selvara.s2iopencv;

public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
