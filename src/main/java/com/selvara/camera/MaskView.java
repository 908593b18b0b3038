/*
 * Draws a shape outline bitmap (star, hexagon, flower, circle or barcode, picked by the current
 * MaskType) centred over whatever FocusView draws, scaled so a 432-pixel-wide artwork fills the
 * focus box width. Each shape's bitmap is decoded on demand by getMaskBitmap, which decodes it
 * again after releaseResources has recycled it. The constructor decodes only the initial type's
 * bitmap. setRectColor tints and fades the outline through maskPaint2, and debug builds add a blue
 * rectangle outlining the focus box.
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

import com.S2i.s2i.R;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.view.scan.MaskScanView.MaskType;

public class MaskView extends FocusView {

    /**
     * Paint used only for the mask bitmap; setRectColor rebuilds it, so its alpha and tint filter
     * last until the next setRectColor call.
     */
    private Paint maskPaint2 = new Paint();
    /**
     * When null, onDraw skips the mask and draws only the inherited content and the debug
     * rectangle.
     */
    private MaskType maskType;

    /**
     * One cached bitmap per shape; null before its first load and after releaseResources, and
     * reloaded by getMaskBitmap when null or recycled.
     */
    private Bitmap starBitmap;
    private Bitmap hexagonBitmap;
    private Bitmap flowerBitmap;
    private Bitmap circleBitmap;
    private Bitmap barcodeBitmap;

    private final Paint debugPaint;

    /**
     * Stored by setDetectParam and handed to drawDebugRect on each draw.
     */
    private OpenCVDetectParam detectParam;

    /**
     * The type must be non-null here, because loadBitmap switches on it and a switch on a null
     * enum throws NullPointerException.
     */
    public MaskView(Context context, MaskType type) {
        super(context, null);

        maskPaint2.setAntiAlias(true);
        maskType = type;
        loadBitmap(maskType);

        debugPaint = new Paint();
        debugPaint.setAntiAlias(true);
        debugPaint.setStrokeWidth(DisplayUtil.dpToPx(context, 3f));
        debugPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Outlines a box centred in the view whose half-width is half the focus box width and whose
     * half-height is half the scaled focus width; for example, 400 and 300 in a 1080x1920 view
     * give the box (340, 810)-(740, 1110).
     */
    private void drawDebugRect(OpenCVDetectParam param, Canvas canvas) {
        if (!GlobInfo.isDebug()) return;

        final float w = Constants.getFocusBoxWidth() / 2f;
        final float h = Constants.getScaledFocusWidth() / 2f;

        final float cx = getMeasuredWidth() / 2f;
        final float cy = getMeasuredHeight() / 2f;
        debugPaint.setColor(Color.BLUE);
        canvas.drawRect(cx - w, cy - h, cx + w, cy + h, debugPaint);
    }

    /**
     * Decodes the type's drawable into its field and replaces the previous reference without
     * recycling it; getMaskBitmap calls it only when that field is null or already recycled.
     */
    private void loadBitmap(MaskType type) {
        switch (type) {
            case STAR:
                if (starBitmap != null && starBitmap.isRecycled()) {
                    starBitmap = null;
                }
                starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box_1001);
                break;
            case HEXAGON:
                if (hexagonBitmap != null && hexagonBitmap.isRecycled()) {
                    hexagonBitmap = null;
                }
                hexagonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box_1002);
                break;
            case FLOWER:
                if (flowerBitmap != null && flowerBitmap.isRecycled()) {
                    flowerBitmap = null;
                }
                flowerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box_1003);
                break;
            case CIRCLE:
                if (circleBitmap != null && circleBitmap.isRecycled()) {
                    circleBitmap = null;
                }
                circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box_1004);
                break;
            case BARCODE:
                if (barcodeBitmap != null && barcodeBitmap.isRecycled()) {
                    barcodeBitmap = null;
                }
                barcodeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s2i_scan_box_1005);
                break;
        }
    }

    /**
     * Loads nothing itself: the new shape's bitmap is decoded by getMaskBitmap during the redraw
     * that postInvalidate requests.
     */
    public void setMaskType(MaskType type) {
        maskType = type;
        this.postInvalidate();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (this.starBitmap != null) {
            if (!this.starBitmap.isRecycled()) {
                this.starBitmap.recycle();
            }
            this.starBitmap = null;
        }
        if (this.hexagonBitmap != null) {
            if (!this.hexagonBitmap.isRecycled()) {
                this.hexagonBitmap.recycle();
            }
            this.hexagonBitmap = null;
        }
        if (this.flowerBitmap != null) {
            if (!this.flowerBitmap.isRecycled()) {
                this.flowerBitmap.recycle();
            }
            this.flowerBitmap = null;
        }
        if (this.circleBitmap != null) {
            if (!this.circleBitmap.isRecycled()) {
                this.circleBitmap.recycle();
            }
            this.circleBitmap = null;
        }
        if (this.barcodeBitmap != null) {
            if (!this.barcodeBitmap.isRecycled()) {
                this.barcodeBitmap.recycle();
            }
            this.barcodeBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (maskType != null) {
            // The first getMaskBitmap call makes sure the bitmap is loaded, so the later calls in
            // this block return the same cached object.
            final float imgWidth = getMaskBitmap(maskType).getWidth();
            final float imgHeight = getMaskBitmap(maskType).getHeight();

            // The artwork is laid out for a 432-pixel box; a focus box 648 wide gives scale 1.5,
            // so a 432-pixel bitmap covers 648 pixels on screen.
            final float scale = Constants.getFocusBoxWidth() / 432f;

            canvas.save();
            // Scaling about the view centre keeps a bitmap centred at its natural size centred
            // after scaling; save and restore keep the debug rectangle unscaled.
            canvas.scale(scale, scale, getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
            canvas.drawBitmap(getMaskBitmap(maskType),
                    getMeasuredWidth() / 2f - imgWidth / 2,
                    getMeasuredHeight() / 2f - imgHeight / 2,
                    maskPaint2);
            canvas.restore();
        }

        drawDebugRect(detectParam, canvas);
    }

    @Override
    public void setDetectParam(OpenCVDetectParam param) {
        this.detectParam = param;
    }

    /**
     * Clears the previous tint before applying the new one, so a call with isImage false removes
     * an earlier filter and draws the bitmap in its own colours.
     */
    @Override
    public void setRectColor(int color, float alpha, boolean isImage) {
        super.setRectColor(color, alpha, isImage);

        maskPaint2.reset();
        maskPaint2.setAntiAlias(true);
        // Maps alpha from 0..1 to 0..255; 0.5 gives Math.round(127.5) = 128.
        maskPaint2.setAlpha(Math.round(alpha * 255));

        if (isImage) {
            // SRC_IN paints the colour only where the bitmap has opaque pixels, so the shape keeps
            // its outline but takes the new colour.
            maskPaint2.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        postInvalidate();
    }

    /**
     * Returns the cached bitmap for the type after reloading it if it is null or recycled; the
     * default branch shares the STAR case.
     */
    private Bitmap getMaskBitmap(MaskType type) {
        switch (type) {
            case STAR:
            default:
                if (starBitmap == null || starBitmap.isRecycled()) {
                    starBitmap = null;
                    loadBitmap(MaskType.STAR);
                }
                return starBitmap;
            case HEXAGON:
                if (hexagonBitmap == null || hexagonBitmap.isRecycled()) {
                    hexagonBitmap = null;
                    loadBitmap(MaskType.HEXAGON);
                }
                return hexagonBitmap;
            case FLOWER:
                if (flowerBitmap == null || flowerBitmap.isRecycled()) {
                    flowerBitmap = null;
                    loadBitmap(MaskType.FLOWER);
                }
                return flowerBitmap;
            case CIRCLE:
                if (circleBitmap == null || circleBitmap.isRecycled()) {
                    circleBitmap = null;
                    loadBitmap(MaskType.CIRCLE);
                }
                return circleBitmap;
            case BARCODE:
                if (barcodeBitmap == null || barcodeBitmap.isRecycled()) {
                    barcodeBitmap = null;
                    loadBitmap(MaskType.BARCODE);
                }
                return barcodeBitmap;
        }
    }
}
