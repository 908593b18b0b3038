/*
 * Base scan overlay. At construction it loads four corner bitmaps and a background, reads the
 * screen size, and sizes a centred focus box from Constants or from fractions of the screen,
 * storing that size in GlobInfo. onDraw publishes the measured height to GlobInfo and, in debug
 * mode, outlines capRect in a colour chosen by doubleChange. Subclasses reuse the box geometry,
 * scale, paints, corner bitmaps and drawMask to paint their own frames. releaseResources recycles
 * the loaded bitmaps.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.S2i.s2i.R;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

public class FocusView extends View {

    public Context context;

    /**
     * Each state maps to a corner colour in setCornerState.
     */
    public enum ScanState {
        FAIL, CORRECT_SIZE, SUCCESS
    }

    private Rect focusRect = new Rect(0, 0, 0, 0);

    protected Rect capRect;

    protected Bitmap frame04Bitmap = null;
    protected Bitmap frame03Bitmap = null;
    protected Bitmap frame01Bitmap = null;
    protected Bitmap frame02Bitmap = null;
    private Bitmap overlayBitmap = null;
    protected Bitmap previewBackground = null;
    protected Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint shadowPaint;
    protected Paint auxPaint;
    private Paint maskPaint;

    /**
     * Static, so it is shared by every instance and rewritten by each updateFrameLayout call;
     * frameWidth is also read by CaptureView.
     */
    public static int frameHeight = 310;

    protected boolean doubleChange = false;
    private boolean showDetect = true;
    private BaseScanMode.ScanModel scanModel;
    private String buttonName;
    protected float scale = 0;
    /**
     * Box edges and size in view pixels, filled by updateFrameLayout.
     */
    protected int left = 0, top = 0, right = 0, bottom = 0, width = 0, height = 0;
    protected float screenWidth = 0, screenHeight = 0;
    protected int centerX = 0, centerY = 0;
    public int lupeMargin = 55;
    public int lupeBoxWidth;
    protected float aspectRatio = 0;
    public static int frameWidth = 400;

    protected int cornerSize = 50;
    protected int cornerColor = Color.GRAY;


    public FocusView(Context context) {
        this(context, null);
    }

    private void drawShadow(Canvas canvas) {
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(80);
        updateOverlay();
    }

    private void updateOverlay() {
    }

    public int resolveIndex(int index) {
        return 0;
    }

    public void onDetectResult(SlaviDetectResult result) {
    }

    public void getLupeFocusBoxWidth() {
    }

    public int getPreviewHeight() {
        return 0;
    }

    private void updateFrameLayout() {
        // When both Constants values are non-zero, they are scaled by the longer screen side over
        // 1280; for example, a longer side of 1920 and frameWidth 400 give 600. Otherwise width is
        // 0.35 of screen width, truncated and then doubled (1081 gives 378, then 756), and height
        // is 0.31 of screen height.
        frameWidth = Constants.getFocusBoxWidth();
        frameHeight = Constants.getScaledFocusWidth();
        if (frameWidth != 0 && frameHeight != 0) {
            // 扫码框
            width = (int) (Math.max(screenHeight, screenWidth) * frameWidth / 1280.0F);
            height = (int) (Math.max(screenHeight, screenWidth) * frameHeight / 1280.0F);

        } else {
            width = (int) (screenWidth * 0.35) * 2;
            height = (int) (screenHeight * 0.31);
        }
        GlobInfo.setConfigValue("borderWidth", width);
        GlobInfo.setConfigValue("borderHeight", height);
        // Centres the box in the view's measured size, so the result depends on whether the view
        // has been measured when this runs.
        left = (getMeasuredWidth() - width) / 2;
        top = (getMeasuredHeight() - height) / 2;
        right = left + width;
        bottom = top + height;

        // 中心点
        centerX = (int) (screenWidth / 2);
        centerY = (int) (screenHeight / 2);

        // LupeView uses this ratio to derive its frame height from its width. A zero height gives
        // an infinite or NaN float rather than an exception.
        aspectRatio = (float) width / height;
    }

    public void setFocusBoxScale(float scale) {
    }

    public void setRectColor(int index, float factor, boolean ignoreArea) {
    }

    public void releaseResources() {
        releaseBitmaps();
    }

    /**
     * Each bitmap is set to null after recycling, so a repeated call does nothing more.
     */
    private void releaseBitmaps() {
        RLog.i("TEST", "FocusView release~");
        if (null != frame04Bitmap) {
            frame04Bitmap.recycle();
            frame04Bitmap = null;
        }

        if (null != frame03Bitmap) {
            frame03Bitmap.recycle();
            frame03Bitmap = null;
        }

        if (null != frame01Bitmap) {
            frame01Bitmap.recycle();
            frame01Bitmap = null;
        }

        if (null != frame02Bitmap) {
            frame02Bitmap.recycle();
            frame02Bitmap = null;
        }

        if (null != overlayBitmap) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        if (null != previewBackground) {
            previewBackground.recycle();
            previewBackground = null;
        }
    }

    /**
     * Order matters here: the screen size must be read before scale and updateFrameLayout, which
     * both depend on it. Each run reloads the bitmaps and rebuilds the paints.
     */
    protected void initView() {
        capRect = new Rect(0, 0, 0, 0);

        shadowPaint = new Paint();
        auxPaint = new Paint();
        maskPaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);

        frame04Bitmap = GlobInfo.readBitMap(context, R.drawable.s2i_frame_04);
        frame03Bitmap = GlobInfo.readBitMap(context, R.drawable.s2i_frame_03);
        frame01Bitmap = GlobInfo.readBitMap(context, R.drawable.s2i_frame_01);
        frame02Bitmap = GlobInfo.readBitMap(context, R.drawable.s2i_frame_02);
        previewBackground = GlobInfo.readBitMap(context, R.drawable.s2i_preview_frame_background);
        // 获取真实屏幕高度
        screenHeight = Constants.getRealScreenHeight(context);
        screenWidth = GlobInfo.getConfigValue("ScreenWidth", 0);

        scale = screenWidth / GlobInfo.M_NXIAOMI2SWIDTH;

        updateFrameLayout();

        // 定义文字画笔
        textPaint.setColor(Color.WHITE);
        // Text metrics scale with the screen; for example, a scale of 1.5 gives a text size of
        // 225.
        textPaint.setTextSize((int) (150 * scale));
        textPaint.setStrokeWidth((int) (40 * scale));

        new Paint();
    }


    public BaseScanMode.ScanModel getScanModel() {
        return this.scanModel;
    }

    public String getButtonName() {
        return this.buttonName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed from the measured size on every draw, replacing the
        // screen-based centre set by updateFrameLayout.
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        GlobInfo.M_PREVIEWHEIGHT = getMeasuredHeight();
        drawShadow(canvas);
        // setCapRectSrc stores the caller's Rect object itself, so the caller's later changes to
        // it appear on the next draw.
        if (GlobInfo.isDebug() && showDetect) {
            drawDetectRect(canvas);
        }
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public void setCapRectSrc(Rect capRect) {
        this.capRect = capRect;
        RLog.i("s2idetect", capRect.toString());
    }

    /**
     * The partial and success colours come from GlobInfo strings parsed by Color.parseColor, which
     * throws IllegalArgumentException on text it cannot parse. postInvalidate allows this to be
     * called off the UI thread.
     */
    public void setCornerState(ScanState state) {
        switch (state) {
            case FAIL:
                cornerColor = Color.WHITE;
                break;
            case CORRECT_SIZE:
                cornerColor = Color.parseColor(GlobInfo.getFocusAlphaColor(getContext()));
                break;
            case SUCCESS:
                cornerColor = Color.parseColor(GlobInfo.getFocusColor(getContext()));
                break;
            default:
                cornerColor = Color.WHITE;
                break;
        }
        postInvalidate();
    }

    public void setDetectParam(OpenCVDetectParam openCVDetectParam) {
    }

    /**
     * invalidate, unlike postInvalidate in setCornerState, must run on the UI thread.
     */
    public void setDoubleChangeColor(boolean doubleChange) {
        this.doubleChange = doubleChange;
        invalidate();
    }

    public void setDrawRect(boolean drawRect) {
    }

    public void setFocusRectSrc(int left, int top, int right, int bottom) {
        focusRect.left = left;
        focusRect.top = top;
        focusRect.right = right;
        focusRect.bottom = bottom;
    }

    public void setPartitionTipIds(int[] tipIds) {
    }

    public void setPoints(Rect rect) {
    }

    public void setScanModel(BaseScanMode.ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    public void setShowDetect(boolean showDetect) {
        this.showDetect = showDetect;
    }

    public void setSnrRect(Rect rect) {
    }

    public void setTouchDown(boolean touchDown) {
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Green when doubleChange is set, red otherwise; the 10 px stroke width is not scaled to the
     * screen.
     */
    private void drawDetectRect(Canvas canvas) {
        if (doubleChange) {
            strokePaint.setColor(Color.parseColor("#127b55"));
        } else {
            strokePaint.setColor(Color.rgb(184, 43, 59));
        }
        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(capRect.left, capRect.top, capRect.right, capRect.bottom, strokePaint);
    }

    /**
     * Paints four translucent black bands and leaves the given rectangle clear. The top and bottom
     * bands span the full width; the side bands span only between top and bottom, so no area is
     * darkened twice.
     */
    protected void drawMask(Canvas canvas, float left, float top, float right, float bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        maskPaint.setColor(Color.parseColor("#99000000"));
        canvas.drawRect(0, 0, width, top, maskPaint);
        canvas.drawRect(0, bottom, width, height, maskPaint);
        canvas.drawRect(0, top, left, bottom, maskPaint);
        canvas.drawRect(right, top, width, bottom, maskPaint);
    }

}
