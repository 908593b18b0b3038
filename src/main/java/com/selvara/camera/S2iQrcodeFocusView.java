/*
 * Draws three QR-style position markers, in the top-left, top-right and bottom-left corners of a
 * square focus box centred in the view, whose side is Constants.getLocalFocusBoxWidth(). The box
 * is treated as 27 modules, and each marker is an outlined 7-module square holding a filled
 * 3-module square. Colour and opacity come from setRectColor, which initView sets to half-opaque
 * white.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.selvara.util.Constants;

public class S2iQrcodeFocusView extends FocusView {

    private Paint basePaint;
    private Paint cornerPaint;

    public S2iQrcodeFocusView(Context context) {
        this(context, null);
    }

    public S2iQrcodeFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // setRectColor here must run after cornerPaint is created, because it resets that paint.
        super.initView();

        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setColor(Color.WHITE);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);

        setRectColor(Color.WHITE, 0.5f, true);
    }

    // draws three QR-style position markers: outlined squares with filled centers
    private void drawCorners(Canvas canvas) {
        // With a 540-pixel side the module is 20: each marker is 140 wide and its centre square is
        // 60. The outline stroke is one module wide and inset by half a module, so its outer edge
        // meets the marker's bounds.
        int focusBoxWidth = Constants.getLocalFocusBoxWidth();

        float minWidth = focusBoxWidth / 27f;
        float w1 = minWidth * 7;
        float w2 = minWidth * 3;
        float space = minWidth / 2f;

        // left top corner
        float x0 = (getMeasuredWidth() - focusBoxWidth) / 2f + minWidth;
        // Both corners sit one module inside the box.
        float y0 = (getMeasuredHeight() - focusBoxWidth) / 2f + minWidth;
        // right bottom corner
        float x1 = x0 + focusBoxWidth - minWidth * 2;
        // x1 and y1 mark the far edges of the marker area, one module inside the box's right and
        // bottom.
        float y1 = y0 + focusBoxWidth - minWidth * 2;

        cornerPaint.setStrokeWidth(minWidth);
        cornerPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x0 + space, y0 + space, x0 + w1 - space, y0 + w1 - space, cornerPaint);
        canvas.drawRect(x1 - w1 + space, y0 + space, x1 - space, y0 + w1 - space, cornerPaint);
        canvas.drawRect(x0 + space, y1 - w1 + space, x0 + w1 - space, y1 - space, cornerPaint);

        cornerPaint.setStrokeWidth(minWidth);
        // Filled centres start two modules in, leaving a one-module gap inside the one-module
        // outline.
        cornerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x0 + minWidth * 2, y0 + minWidth * 2, x0 + minWidth * 2 + w2, y0 + minWidth * 2 + w2, cornerPaint);
        canvas.drawRect(x1 - minWidth * 2 - w2, y0 + minWidth * 2, x1 - minWidth * 2, y0 + minWidth * 2 + w2, cornerPaint);
        canvas.drawRect(x0 + minWidth * 2, y1 - minWidth * 2 - w2, x0 + minWidth * 2 + w2, y1 - minWidth * 2, cornerPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCorners(canvas);
    }

    @Override
    public void setRectColor(int color, float alpha, boolean isImage) {
        super.setRectColor(color, alpha, isImage);

        cornerPaint.reset();
        cornerPaint.setAntiAlias(true);
        // Colour is set before alpha because setColor also replaces alpha; 0.5 becomes 128.
        cornerPaint.setColor(color);
        cornerPaint.setAlpha(Math.round(alpha * 255));

        if (isImage) {
            // With isImage true, the SRC_IN filter also forces the drawn pixels to the given
            // colour.
            cornerPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        postInvalidate();
    }
}
