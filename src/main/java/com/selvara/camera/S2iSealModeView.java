/*
 * Outlines a centred black rectangle as the seal-recognition frame, getSealFocusWidth wide and
 * that width divided by 1.2 tall.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selvara.util.Constants;

/**
 * 印章识别
 */
public class S2iSealModeView extends FocusView {

    private final Paint framePaint = new Paint();

    public S2iSealModeView(Context context) {
        this(context, null);
    }

    public S2iSealModeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    private void drawSealFrame(Canvas canvas) {
        float w = getMeasuredWidth() / 2f;
        float h = getMeasuredHeight() / 2f;

        int width = Constants.getSealFocusWidth() / 2;
        // A seal width of 600 gives half-width 300 and half-height round(250) = 250, so a 600x500
        // box.
        int height = Math.round(Constants.getSealFocusWidth() / 1.2f / 2);

        canvas.drawRect(w - width, h - height, w + width, h + height, framePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawSealFrame(canvas);
    }
}
