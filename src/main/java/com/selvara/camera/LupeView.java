/*
 * Magnifier scan overlay on the base view. It darkens everything outside a box that spans the view
 * width minus a margin on each side, with the height taken from the base aspect ratio, and draws
 * the four corner bitmaps at the box's corners unless doubleChange is set. The box width is also
 * published to GlobInfo.LUPE_FOCUS_BOX_VALUE.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

// 放大镜扫描框界面
public class LupeView extends FocusView {
    private boolean showCircle = false;

    public LupeView(Context context) {
        super(context);
    }

    public LupeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base constructor already dispatches to this class's initView, so this call loads the
        // bitmaps and recomputes the box width a second time.
        initView();
    }


    private void drawLupeMask(Canvas canvas) {
        int previewWidth = getMeasuredWidth();
        int previewHeight = getMeasuredHeight();

        float halfPreviewWidth = previewWidth / 2;
        float margin = lupeMargin * scale;
        // Example: preview 1080 wide, scale 1, aspect ratio 2: half height = (540 - 55) / 2 = 242.
        // The clear area is then inset a further 20 * scale on every side.
        int halfHeight = (int) ((halfPreviewWidth - margin) / aspectRatio);
        float inset = 10 * scale * 2.0f;
        int midY = previewHeight / 2;
        drawMask(canvas, margin + inset, midY - halfHeight + inset,
                previewWidth - margin - inset, midY + halfHeight - inset);
    }

    private void drawLupeFrames(Canvas canvas) {
        strokePaint.setColorFilter(null);
        int lupeCenterX = centerX;
        int lupeCenterY = centerY;
        // Uses screenWidth and the base centre rather than the measured width, so the corners line
        // up with the mask only when the view spans the screen width.
        float halfWidth = screenWidth / 2 - lupeMargin * scale;
        int halfHeight = (int) (halfWidth / aspectRatio);

        canvas.drawBitmap(frame04Bitmap, lupeCenterX - screenWidth / 2 + lupeMargin * scale,
                lupeCenterY - halfHeight, strokePaint);
        canvas.drawBitmap(frame01Bitmap, lupeCenterX + screenWidth / 2 - lupeMargin * scale
                        - frame01Bitmap.getWidth(),
                lupeCenterY - halfHeight, strokePaint);
        canvas.drawBitmap(frame03Bitmap, lupeCenterX - screenWidth / 2 + lupeMargin * scale,
                lupeCenterY + halfHeight - frame03Bitmap.getHeight(), strokePaint);
        canvas.drawBitmap(frame02Bitmap, lupeCenterX + screenWidth / 2 - lupeMargin * scale
                        - frame01Bitmap.getWidth(),
                lupeCenterY + halfHeight - frame02Bitmap.getHeight(), strokePaint);
    }

    @Override
    public void initView() {
        super.initView();
        getLupeFocusBoxWidth();
    }

    @Override
    public void getLupeFocusBoxWidth() {
        super.getLupeFocusBoxWidth();
        // Example: screen width 1080 at scale 1 gives 1080 - 110 - 40 = 930.
        lupeBoxWidth = (int) (GlobInfo.M_NSCREENWIDTH - lupeMargin * scale * 2
                - 10 * scale * 4);
        GlobInfo.LUPE_FOCUS_BOX_VALUE = lupeBoxWidth;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The base overlay is drawn first, then the mask, then the corner frames on top.
        super.onDraw(canvas);
        RLog.i("LJLCOLOR", "LupeView ");

        drawLupeMask(canvas);

        if (!doubleChange) {
            drawLupeFrames(canvas);
        }
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        postInvalidate();
        RLog.i("DW123", "mShowRedCircle" + this.showCircle);
    }

}
