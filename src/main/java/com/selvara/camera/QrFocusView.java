package com.selvara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;

public class QrFocusView extends FocusView {

    /**
     * Top edge of the scan line in view coordinates, advanced on every draw.
     */
    private int scanLineY;

    public QrFocusView(Context context) {
        super(context);

        float selfX = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (selfX / aspectRatio);


        scanLineY = (int) (centerY - length - 10 * scale);
    }

    public QrFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float selfX = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (selfX / aspectRatio);

        scanLineY = (int) (centerY - length - 10 * scale);
    }

    /**
     * With centerY 960 and a half-side of 300, the line moves 3 pixels per draw from 660 until it
     * reaches 1240 (bottom minus 20), then jumps back to 660. It is drawn inset 20 pixels from
     * each side and 12 pixels tall.
     */
    private void drawScanLine(Canvas canvas) {
        float selfX = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (selfX / aspectRatio);

        scanLineY += 3;
        if (scanLineY >= centerY + length - 20) {
            scanLineY = centerY - length;
        }

        Rect rect = new Rect();
        rect.left = centerX - length + 20;
        rect.right = centerX + length - 20;
        rect.top = scanLineY;
        rect.bottom = rect.top + 12;

        Bitmap bitmap = ((BitmapDrawable)ContextCompat.getDrawable(S2iClientManager.ThisApplication, R.drawable.s2i_def_scan_line)).getBitmap();

        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, null, rect, paint);

        // Invalidates only the line's rectangle after 10 ms, which triggers the next onDraw and
        // keeps the animation running.
        this.postInvalidateDelayed(10,rect.left,rect.top,rect.right,rect.bottom);
    }

    private void drawCorners(Canvas canvas) {

        // The scan line is drawn first so the corner bitmaps paint over it where they overlap.
        drawScanLine(canvas);

        int width = getWidth();
        int height = getHeight();

        float selfX = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (selfX / aspectRatio);

        int left = centerX - length;
        int top = centerY - length;
        int right = centerX + length;
        int bottom = centerY + length;

        Paint paint = new Paint();

        //左上
        canvas.drawBitmap(frame04Bitmap, left, top, null);
        //左下
        canvas.drawBitmap(frame03Bitmap, left, bottom - frame03Bitmap.getHeight(), null);
        //右上
        canvas.drawBitmap(frame01Bitmap, right - frame01Bitmap.getWidth(), top, null);
        //右下
        canvas.drawBitmap(frame02Bitmap, right - frame01Bitmap.getWidth(), bottom - frame02Bitmap.getHeight(), null);
    }

    /**
     * Turns a y coordinate into its distance above the frame's bottom edge, using the centre of
     * the measured height; with height 1920 and half-side 300 the bottom is 1260, so y 1200 gives
     * 60.
     */
    @Override
    public int resolveIndex(int yInTrapezoid) {
        float offset = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (offset / aspectRatio);

        int center = getMeasuredHeight() / 2;
        int bottom = center + length;

        return bottom - yInTrapezoid;
    }

    /**
     * The frame's full side, twice the shared half-side.
     */
    @Override
    public int getPreviewHeight() {
        float selfX = screenWidth / 2f - lupeMargin * scale;
        int length = (int) (selfX / aspectRatio);
        return length * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCorners(canvas);
    }
}
