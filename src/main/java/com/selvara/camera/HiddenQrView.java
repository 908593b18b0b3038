/*
 * Draws two concentric black outlined squares centred in the view, on top of the base overlay. The
 * inner square's side comes from Constants.getHiddenFocusWidth, and the outer square is 1.5 times
 * as wide.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selvara.util.Constants;

// 隐藏二维码扫描界面
public class HiddenQrView extends FocusView {
    private final Paint qrPaint = new Paint();

    public HiddenQrView(Context context) {
        this(context, null);
    }

    public HiddenQrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        qrPaint.setAntiAlias(true);
        qrPaint.setColor(Color.BLACK);
        qrPaint.setStyle(Paint.Style.STROKE);
    }


    private void drawQrSquares(Canvas canvas) {
        // The centre comes from the measured size on each draw; floats keep a half-pixel centre
        // when the size is odd.
        float centerX = getMeasuredWidth() / 2.0f;
        float centerY = getMeasuredHeight() / 2.0f;
        // Example: a width of 200 gives 100, so the inner square spans the centre plus or minus
        // 100 and the outer square plus or minus 150.
        float halfWidth = Constants.getHiddenFocusWidth() / 2;

        float innerLeft = centerX - halfWidth;
        float innerTop = centerY - halfWidth;
        float innerRight = centerX + halfWidth;
        float innerBottom = centerY + halfWidth;

        canvas.drawRect(innerLeft, innerTop, innerRight, innerBottom, qrPaint);

        float outLeft = centerX - 1.5f * halfWidth;
        float outTop = centerY - 1.5f * halfWidth;
        float outRight = centerX + 1.5f * halfWidth;
        float outBottom = centerY + 1.5f * halfWidth;

        canvas.drawRect(outLeft, outTop, outRight, outBottom, qrPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base drawing goes first, so the squares lie on top of it.
        super.onDraw(canvas);
        drawQrSquares(canvas);
    }

}
