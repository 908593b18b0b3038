// Stand-in for ShapeRipple (com.rodolfonavalon.shaperipplelibrary): rings that spread from the
// centre of the view and fade, over and over, while it is shown.
package com.rodolfonavalon.shaperipplelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ShapeRipple extends View {
    private static final long PERIOD_MILLIS = 1500L;
    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2F;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < RINGS; i++) {
            // Each ring is a third of a period behind the one before it.
            float phase = ((now + i * PERIOD_MILLIS / RINGS) % PERIOD_MILLIS) / (float) PERIOD_MILLIS;
            paint.setAlpha((int) (255 * (1 - phase)));
            canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, maxRadius * phase, paint);
        }
        postInvalidateOnAnimation();
    }
}
