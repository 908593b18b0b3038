package com.selvara.s2iuvc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The USB camera's preview surface. With an aspect ratio set it measures itself to the largest
 * size of that ratio inside the space it is given.
 */
public class SimpleUVCCameraTextureView extends TextureView {
    /**
     * Width over height; 0 until set, which leaves the measured size as it is.
     */
    private float aspectRatio;

    public SimpleUVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            setMeasuredDimension(width, height);
        }
    }
}
