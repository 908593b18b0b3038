/*
 * Draws the scan overlay on top of the camera preview, and onDraw picks one of three guides.
 * Corner mode gives a bracketed square, shape detection gives a scaled bitmap scan box, and
 * otherwise a masked frame with L-shaped corners is drawn. Setters store detection points, the SNR
 * rectangle, colours and the box scale, then request a redraw that onDraw reads back. When
 * Constants.isUnsupported() holds outside corner mode, a vertical bar and an indicator dot driven
 * by sensorY are drawn. drawProgressBar recomputes upperEdge, lowerEdge, upperRange and
 * indicatorOffset, which the indicator code and isIndicatorAboveBottom then read.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;

public class ScanCodeView extends FocusView {

    private final Paint focusPaint = new Paint();
    private boolean drawScanBoxEnabled = true;

    private final Paint cornerPaint;
    private final Paint pointsPaint;
    private final Paint snrPaint;
    private final Paint debugPaint;
    private final Paint bitmapPaint;

    private final Paint redPaint = new Paint();

    /**
     * Decoded once in the constructor, drawn by drawScanBox and recycled by releaseResources.
     */
    private Bitmap resampledBitmap;

    private boolean drawRectEnabled = true;

    private Rect detectPoints;
    private Rect snrRect;
    /**
     * Extra factor in drawScanBox; at 1 the bitmap's width equals the focus box width.
     */
    private float focusBoxScale = 1f;

    private OpenCVDetectParam detectParam;
    private SlaviDetectResult detectResult;

    private Paint grayPaint;
    private Paint greenPaint = null;

    /**
     * The green band's pixel bounds and the fade distance above it. They stay 0 until
     * drawProgressBar first runs.
     */
    private int upperEdge;
    private int lowerEdge;
    private int upperRange;

    private boolean cornerMode = false;

    /**
     * In corner mode each state maps to a colour string from GlobInfo, and any other state gets
     * translucent black. Color.parseColor throws if a stored string is not a colour.
     * postInvalidate lets this be called off the UI thread.
     */
    @Override
    public void setCornerState(FocusView.ScanState state) {
        if (!cornerMode) {
            super.setCornerState(state);
        } else {
            switch (state) {
                case CORRECT_SIZE -> cornerColor = Color.parseColor(GlobInfo.getFocusAlphaColor(getContext()));
                case SUCCESS -> cornerColor = Color.parseColor(GlobInfo.getFocusColor(getContext()));
                default -> cornerColor = Color.parseColor("#99000000");
            }
        }

        postInvalidate();
    }

    public ScanCodeView(Context context) {
        this(context, null);
    }

    public ScanCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 3f));

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);

        pointsPaint = new Paint();
        pointsPaint.setStrokeWidth(10);
        pointsPaint.setStyle(Paint.Style.STROKE);
        pointsPaint.setColor(Color.parseColor("#58B2DC"));

        snrPaint = new Paint();
        snrPaint.setStrokeWidth(10);
        snrPaint.setStyle(Paint.Style.STROKE);
        snrPaint.setColor(Color.WHITE);

        debugPaint = new Paint();
        debugPaint.setAntiAlias(true);
        debugPaint.setStrokeWidth(DisplayUtil.dpToPx(context, 3f));
        debugPaint.setStyle(Paint.Style.STROKE);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // Sample size 2 decodes at half width and half height, and RGB_565 uses 2 bytes per pixel,
        // which cuts the bitmap's memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 2;
        resampledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box, options);

        // Sets the starting look: white, not tinted, bitmap alpha round(0.5*255) = 128.
        setRectColor(Color.WHITE, 0.5f, false);
    }

    /**
     * In debug builds with both a parameter set and a detection result, draws three rectangles
     * centred in the view: blue for min_size_ratio, green for auto_zoom and magenta for
     * max_size_ratio. Each is the focus box scaled by its ratio. With a 600 by 400 box and a ratio
     * of 0.5, the rectangle is 300 by 200 around the centre.
     */
    private void drawDebugRects(OpenCVDetectParam param, Canvas canvas) {
        if (!GlobInfo.isDebug()) {
            return;
        }

        if (param == null || detectResult == null) {
            return;
        }

        float halfLength = (float) Constants.getFocusBoxWidth() / 2;
        float halfScaledLength = (float) Constants.getScaledFocusWidth() / 2;

        float centerX = (float) getMeasuredWidth() / 2;
        float centerY = (float) getMeasuredHeight() / 2;

        float leftTopHalfLength;
        float leftTopHalfWidthLength;
        float leftBottomHalfLength;
        float leftBottomHalfWidthLength;
        float rightTopHalfLength;
        float rightTopHalfWidthLength;

        debugPaint.setColor(Color.BLUE);
        leftTopHalfLength = halfLength * param.min_size_ratio;
        leftTopHalfWidthLength = halfScaledLength * param.min_size_ratio;
        canvas.drawRect(centerX - leftTopHalfLength,
                centerY - leftTopHalfWidthLength,
                centerX + leftTopHalfLength,
                centerY + leftTopHalfWidthLength, debugPaint);

        debugPaint.setColor(Color.GREEN);
        leftBottomHalfLength = halfLength * param.auto_zoom;
        leftBottomHalfWidthLength = halfScaledLength * param.auto_zoom;
        canvas.drawRect(centerX - leftBottomHalfLength,
                centerY - leftBottomHalfWidthLength,
                centerX + leftBottomHalfLength,
                centerY + leftBottomHalfWidthLength, debugPaint);

        debugPaint.setColor(Color.MAGENTA);
        rightTopHalfLength = halfLength * param.max_size_ratio;
        rightTopHalfWidthLength = halfScaledLength * param.max_size_ratio;
        canvas.drawRect(centerX - rightTopHalfLength,
                centerY - rightTopHalfWidthLength,
                centerX + rightTopHalfLength,
                centerY + rightTopHalfWidthLength, debugPaint);
    }

    /**
     * Draws two thick lines per corner that meet in an L outside the focus box. The stroke width
     * is padding. In the top-left corner the vertical stroke covers x from left-2p to left-p and
     * the horizontal stroke starts at x left-p, so they join at (left-2p, top-2p). With scale 2,
     * padding is 16 and each arm is 100 long. This overwrites the inherited centerX and centerY
     * with integer halves of the view size.
     */
    private void drawCorners(Canvas canvas) {
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        float padding = (8 * scale);
        float length = (50 * scale);
        focusPaint.setAntiAlias(true);
        focusPaint.setColor(cornerColor);
        focusPaint.setStyle(Paint.Style.FILL);
        focusPaint.setStrokeWidth(padding);
        // 左上角
        canvas.drawLine(centerX - Constants.getFocusBoxWidth() / 2f - padding / 2 - padding, centerY - Constants.getScaledFocusWidth() / 2f - padding - padding, centerX - Constants.getFocusBoxWidth() / 2f - padding / 2 - padding, centerY - Constants.getScaledFocusWidth() / 2f - padding - padding + length, focusPaint);
        canvas.drawLine(centerX - Constants.getFocusBoxWidth() / 2f - padding, centerY - Constants.getScaledFocusWidth() / 2f - padding / 2 - padding, centerX - Constants.getFocusBoxWidth() / 2f - padding + length, centerY - Constants.getScaledFocusWidth() / 2f - padding / 2 - padding, focusPaint);
        // 左下角
        canvas.drawLine(centerX - Constants.getFocusBoxWidth() / 2f - padding / 2 - padding, centerY + Constants.getScaledFocusWidth() / 2f + (padding) + padding, centerX - Constants.getFocusBoxWidth() / 2f - padding / 2 - padding, centerY + Constants.getScaledFocusWidth() / 2f + padding + padding - length, focusPaint);
        canvas.drawLine(centerX - Constants.getFocusBoxWidth() / 2f - padding, centerY + Constants.getScaledFocusWidth() / 2f + padding / 2 + padding, centerX - Constants.getFocusBoxWidth() / 2f - padding + length, centerY + Constants.getScaledFocusWidth() / 2f + padding / 2 + padding, focusPaint);
        // 右上角
        canvas.drawLine(centerX + Constants.getFocusBoxWidth() / 2f + (padding) + padding / 2, centerY - Constants.getScaledFocusWidth() / 2f - (padding) - padding, centerX + Constants.getFocusBoxWidth() / 2f + padding + padding / 2, centerY - Constants.getScaledFocusWidth() / 2f - (padding) + (length) - padding, focusPaint);
        canvas.drawLine(centerX + Constants.getFocusBoxWidth() / 2f + (padding), centerY - Constants.getScaledFocusWidth() / 2f - padding / 2 - padding, centerX + Constants.getFocusBoxWidth() / 2f + (padding) - (length), centerY - Constants.getScaledFocusWidth() / 2f - padding / 2 - padding, focusPaint);
        // 右下角
        canvas.drawLine(centerX + Constants.getFocusBoxWidth() / 2f + (padding) + padding / 2, centerY + Constants.getScaledFocusWidth() / 2f + (padding) + padding, centerX + Constants.getFocusBoxWidth() / 2f + padding + padding / 2, centerY + Constants.getScaledFocusWidth() / 2f + (padding) - length + padding, focusPaint);
        canvas.drawLine(centerX + Constants.getFocusBoxWidth() / 2f + (padding), centerY + Constants.getScaledFocusWidth() / 2f + padding / 2 + padding, centerX + Constants.getFocusBoxWidth() / 2f + (padding) - (length), centerY + Constants.getScaledFocusWidth() / 2f + padding / 2 + padding, focusPaint);
    }

    private void drawIndicator(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(getIndicatorAlpha());
        // x is two thirds of the way from the view's left edge to the frame's outer left edge.
        // drawProgressBar centres its 30 px bar on the same x, so the dot sits on the bar.
        canvas.drawCircle((centerX - Constants.getFocusBoxWidth() / 2 - cornerSize) / 3 * 2, getIndicatorY(), 15f, paint);
    }

    /**
     * Masks everything outside a centred rectangle of getFocusBoxWidth by getScaledFocusWidth.
     */
    private void drawScanFrame(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        drawMask(canvas,
                (width - Constants.getFocusBoxWidth()) / 2f,
                (height - Constants.getScaledFocusWidth()) / 2f,
                (width + Constants.getFocusBoxWidth()) / 2f,
                (height + Constants.getScaledFocusWidth()) / 2f);
    }

    /**
     * Fully opaque from upperEdge to lowerEdge+15. Above the band it fades linearly to 0 across
     * upperRange+15 pixels; below the band it fades against the bar's lower end. With upperRange
     * 85, i = 2.55, and y = upperEdge-50 gives 2.55*50 = 127. Anything outside these ranges
     * returns 0.
     */
    private int getIndicatorAlpha() {
        int alpha = 0;
        float i = 255f / (upperRange + 15f);
        if (getIndicatorY() >= upperEdge && getIndicatorY() <= lowerEdge + 15) {
            alpha = 255;
        } else if (getIndicatorY() < upperEdge && getIndicatorY() >= upperEdge - upperRange - 15) {
            alpha = (int) (i * (getIndicatorY() - (upperEdge - upperRange - 15)));
        } else if (getIndicatorY() > lowerEdge && getIndicatorY() <= lowerEdge + upperRange + 15) {
            alpha = (int) (i * (centerY + Constants.getScaledFocusWidth() / 2 + cornerSize - 15 - getIndicatorY()));
        }
        return alpha;
    }

    /**
     * Maps sensorY onto the span between the frame's outer top and bottom (cornerSize beyond each
     * edge); 9.4 sensor units cover the full height. With a 940 px span, the factor is 100, so
     * sensorY 4.7 lands 470 px above endY, minus indicatorOffset. The result is truncated to whole
     * pixels.
     */
    private float getIndicatorY() {
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        final int startY = centerY - Constants.getScaledFocusWidth() / 2 - cornerSize;
        final int endY = centerY + Constants.getScaledFocusWidth() / 2 + cornerSize;
        final int height = endY - startY;
        final float factor = height / 9.4f;

        return (int) (endY - factor * sensorY - indicatorOffset);
    }

    /**
     * Corner-mode mask, measured in twelfths of the focus box width. The hole is a square of 21
     * units plus one unit on each side. At width 600, a unit is 50 and the hole is 1150 px square,
     * because the height uses the same width.
     */
    private void drawSmallFrame(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        float unit = Constants.getFocusBoxWidth() * 1.0f / 12;
        float cornerWidth = 21 * unit;

        drawMask(canvas,
                (width - cornerWidth) / 2f - unit,
                (height - cornerWidth) / 2f - unit,
                (width + cornerWidth) / 2f + unit,
                (height + cornerWidth) / 2f + unit);
    }

    private void drawScanBox(Canvas canvas) {
        // Without the banner setting, drawRectEnabled switches the bitmap between fully opaque and
        // invisible, replacing the alpha set by setRectColor.
        if (!GlobInfo.isShowScanBoxBanner(getContext())) {
            bitmapPaint.setAlpha(drawRectEnabled ? 255 : 0);
        }

        float viewCenterX = getMeasuredWidth() / 2f;
        float viewCenterY = getMeasuredHeight() / 2f;
        float resampledWidth = resampledBitmap.getWidth();
        float resampledHeight = resampledBitmap.getHeight();

        canvas.save();

        // Scales the canvas so the bitmap's width becomes the focus box width times focusBoxScale.
        // A 300 px bitmap with a 600 px box scales by 2. Scaling about the view centre keeps the
        // centred bitmap centred, and save/restore stops the scale reaching the points, SNR and
        // bar drawn later.
        float scale = Constants.getFocusBoxWidth() / resampledWidth * focusBoxScale;
        canvas.scale(scale, scale, viewCenterX, viewCenterY);
        canvas.drawBitmap(resampledBitmap,
                viewCenterX - resampledWidth / 2,
                viewCenterY - resampledHeight / 2, bitmapPaint);

        canvas.restore();
    }

    private void drawSnrRect(Canvas canvas) {
        if (snrRect == null) {
            return;
        }

        canvas.drawRect(snrRect, snrPaint);
    }

    /**
     * Draws a 30 px vertical bar with half-circle ends spanning the frame plus 16*scale on each
     * side, with its middle quarter green. For an 800 px span, redHeight is 200 and
     * indicatorOffset is 200/102*46 ≈ 90.2. upperEdge is centerY-100 and upperRange is 300-100-15
     * = 185. These fields feed getIndicatorY and getIndicatorAlpha, so this runs before
     * drawIndicator.
     */
    public void drawProgressBar(Canvas canvas) {

        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        final int left = (centerX - Constants.getFocusBoxWidth() / 2 - cornerSize) / 3 * 2 - 15;
        final int right = left + 30;
        final int startY = centerY - Constants.getScaledFocusWidth() / 2 - (int) (8 * scale) - (int) (8 * scale);
        final int endY = centerY + Constants.getScaledFocusWidth() / 2 + (int) (8 * scale) + (int) (8 * scale);

        final int height = endY - startY;
        final int redHeight = height / 4;
        final float factor = redHeight / 102f;
        indicatorOffset = factor * 46;
        upperEdge = centerY - redHeight / 2;
        lowerEdge = centerY + redHeight / 2;
        upperRange = upperEdge - startY - 15;

        // Each colour is resolved once. Any exception from the lookup or the parse falls back to a
        // fixed colour.
        if (grayPaint == null) {
            grayPaint = new Paint();
            try {
                grayPaint.setColor(Color.parseColor(GlobInfo.getJsonGray(S2iClientManager.ThisApplication)));
            } catch (Exception e) {
                grayPaint.setColor(Color.parseColor("#494949"));
            }
        }
        // Alpha is set on every draw so the bar fades together with the indicator dot.
        grayPaint.setAlpha(getIndicatorAlpha());

        if (greenPaint == null) {
            greenPaint = new Paint();
            try {
                greenPaint.setColor(Color.parseColor(GlobInfo.getFrameLocalGreen(S2iClientManager.ThisApplication)));
            } catch (Exception e) {
                greenPaint.setColor(Color.parseColor("#28af63"));
            }
        }
        greenPaint.setAlpha(getIndicatorAlpha());
        // The top arc sweeps 180 to 360 degrees to cover startY to startY+15, and the bottom arc
        // mirrors it, so the rectangles between them start and end 15 px inside.
        canvas.drawArc(left, startY, right, startY + 30, 180, 180, true, grayPaint);
        canvas.drawRect(left, startY + 15, right, upperEdge, grayPaint);
        canvas.drawRect(left, upperEdge, right, lowerEdge, greenPaint);
        canvas.drawRect(left, lowerEdge, right, endY - 15, grayPaint);
        canvas.drawArc(left, endY - 30, right, endY, 0, 180, true, grayPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Debug rectangles are drawn first so the guide frames paint over them.
        drawDebugRects(detectParam, canvas);

        if (cornerMode) {
            drawSmallFrame(canvas);
            drawCornerBrackets(canvas);
        } else if (Constants.isDetectShape()) {
            if (drawScanBoxEnabled) {
                drawScanBox(canvas);
            }
        } else {
            drawScanFrame(canvas);
            drawCorners(canvas);
        }

        if (GlobInfo.isDebug()) {
            drawPoints(canvas);
            drawSnrRect(canvas);
        }

        // The bar is drawn before the dot so the dot stays on top.
        if (Constants.isUnsupported() && !cornerMode) {
            drawProgressBar(canvas);
            drawIndicator(canvas);
        }
    }

    private void drawPoints(Canvas canvas) {
        if (detectPoints == null) {
            return;
        }
        canvas.drawRect(detectPoints, pointsPaint);
    }

    private void drawCornerBrackets(Canvas canvas) {
        float unit = Constants.getFocusBoxWidth() * 1f / 12;
        float lineLength = 7 * unit;
        float lineWidth = 21 * unit;
        float solidWidth = 3 * unit;

        float halfPen = unit / 2;

        float sLeft = (getMeasuredWidth() - lineWidth) / 2f;
        float sTop = (getMeasuredHeight() - lineWidth) / 2f;
        float sRight = sLeft + lineWidth;
        float sBottom = sTop + lineWidth;

        cornerPaint.setStrokeWidth(unit);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(cornerColor);

        canvas.drawRect(sLeft + halfPen, sTop + halfPen, sLeft + lineLength - halfPen, sTop + lineLength - halfPen, cornerPaint);
        canvas.drawRect(sRight - lineLength + halfPen, sTop + halfPen, sRight - halfPen, sTop + lineLength - halfPen, cornerPaint);
        canvas.drawRect(sLeft + halfPen, sBottom - lineLength + halfPen, sLeft + lineLength - halfPen, sBottom - halfPen, cornerPaint);

        cornerPaint.setStrokeWidth(unit);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(cornerColor);
        canvas.drawRect(sLeft + unit * 2, sTop + unit * 2, sLeft + unit * 2 + solidWidth, sTop + unit * 2 + solidWidth, cornerPaint);
        canvas.drawRect(sRight - unit * 2 - solidWidth, sTop + unit * 2, sRight - unit * 2, sTop + unit * 2 + solidWidth, cornerPaint);
        canvas.drawRect(sLeft + unit * 2, sBottom - unit * 2 - solidWidth, sLeft + unit * 2 + solidWidth, sBottom - unit * 2, cornerPaint);
    }

    @Override
    public void onDetectResult(SlaviDetectResult detectResult) {
        this.detectResult = detectResult;
    }

    @Override
    public void setPoints(Rect rect) {
        this.detectPoints = rect;
        invalidate();
    }

    @Override
    public void setSnrRect(Rect snrRect) {
        this.snrRect = snrRect;
        invalidate();
    }

    @Override
    public void setDrawRect(boolean drawRect) {
        this.drawRectEnabled = drawRect;
        postInvalidate();
    }

    @Override
    public void setFocusBoxScale(float scale) {
        this.focusBoxScale = scale;
        postInvalidate();
    }

    @Override
    public void setRectColor(int color, float alpha, boolean filter) {
        super.setRectColor(color, alpha, filter);
        bitmapPaint.reset();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setAlpha((int) Math.round(alpha * 255));
        if (filter) {
            bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        postInvalidate();
    }

    @Override
    public void setDetectParam(OpenCVDetectParam param) {
        detectParam = param;
    }

    public void setViewRedAlpha(int alpha) {

    }

    /**
     * Sensor reading that getIndicatorY converts to a position, where 9.4 units span the bar's
     * height.
     */
    private float sensorY = 0;

    public void setSensorY(float y) {
        this.sensorY = y;
    }

    /**
     * Starts at 46; each drawProgressBar call replaces it with 46/102 of the green band's height.
     */
    private float indicatorOffset = 46;

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (resampledBitmap != null && !resampledBitmap.isRecycled()) {
            resampledBitmap.recycle();
            resampledBitmap = null;
        }
    }

    @Override
    public void setTouchDown(boolean touchDown) {

    }

    /**
     * True when the dot is more than 15 px above the band's lower edge. It relies on lowerEdge
     * from the last drawProgressBar; at the initial 0, a y of 0 or more gives false.
     */
    public boolean isIndicatorAboveBottom() {
        return getIndicatorY() < lowerEdge - 15;
    }

    /**
     * Only consulted when shape detection selects the bitmap scan box.
     */
    public void setDrawScanBox(boolean enabled) {
        this.drawScanBoxEnabled = enabled;
        postInvalidate();
    }
}
