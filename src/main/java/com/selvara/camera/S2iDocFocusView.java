/*
 * Document-scanning overlay that rebuilds its geometry on every draw. It draws a translucent 6x4
 * grid over a crop rectangle, centred horizontally and on half of GlobInfo.M_PREVIEWHEIGHT, and
 * stores the grid cells in partitionRects. Next come a small crosshair box near the left edge with
 * a green dot placed from sensorX and sensorY, the bounds from setPoints, and red highlights on
 * cells whose tip id is non-zero. The draw order matters, because the crosshair bounds and the
 * cell list are computed earlier in the same draw than the code that reads them.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档扫描 聚焦框
 */
public class S2iDocFocusView extends FocusView {

    /**
     * Created in initView; drawCropFrame restyles it on every draw before it is used.
     */
    private Paint borderPaint;
    /**
     * Null until the first draw, so getCropRect returns null before the view has been drawn.
     */
    private Rect cropRect;

    /**
     * Bounds of the crosshair box, set in drawCropGuides and read by getSensorXPos and
     * getSensorYPos.
     */
    private int top2;
    private int bottom2;
    private int left2;
    private int right2;

    /**
     * Changing these does not invalidate the view; the dot moves on the next draw.
     */
    private float sensorX;
    private float sensorY;

    /**
     * 24 cells, one per grid cell, rebuilt on each draw; drawPartitionTips reads them by index.
     */
    private List<Rect> partitionRects;
    /**
     * Parallel to partitionRects: a non-zero entry at i highlights cell i, so the array must not
     * be longer than the cell list or get(i) throws.
     */
    private int[] partitionTipIds;

    private Rect points;
    public Paint rectPaint;

    public S2iDocFocusView(Context context) {
        this(context, null);
    }

    public S2iDocFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawCropFrame(Canvas canvas) {
        final float w = getMeasuredWidth() / 2f;
        final float h = GlobInfo.M_PREVIEWHEIGHT / 2f;

        final float width = Constants.getDocFocusWidth();
        final float height = Constants.getDocScaledSize();

        borderPaint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 1));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // Set after setColor, which also sets alpha, so the border stays at half opacity.
        borderPaint.setAlpha(128);


        // The rectangle is docScaledSize wide and docFocusWidth tall; with view width 1080,
        // preview height 1600, widths 800 and 600, it is (240, 400)-(840, 1200).
        cropRect = new Rect(
                (int) (w - height / 2),
                (int) (h - width / 2),
                (int) (w + height / 2),
                (int) (h + width / 2));

        drawGrid(canvas, cropRect);

        // Must run before drawIndicator, which places the dot inside the bounds computed here.
        drawCropGuides(canvas);

        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        canvas.drawCircle(getSensorXPos(), getSensorYPos(), 15, paint);
    }

    /**
     * 转换到 S2iDocFocusView 上的 Y 坐标
     */
    private float getSensorYPos() {
        // sensorY 0 lands on the box's middle, and each unit moves the dot up by dist/18. With top
        // 900 and bottom 1020 (dist 120), sensorY 3 gives 1020 - 20 - 60 = 940. Beyond ±9 units
        // the dot is clamped to the edges.
        final int dist = bottom2 - top2;
        float b = (float) ((int) ((float) bottom2 - dist / 18f * sensorY - 0.5f * dist));
        if (b < top2) b = top2;
        if (b > bottom2) b = bottom2;
        return b;
    }

    /**
     * 转换到 S2iDocFocusView 上的 X 坐标
     */
    private float getSensorXPos() {
        // Same mapping horizontally with dist/15; with left 60 and right 180, sensorX 5 gives 180
        // - 40 - 60 = 80, and ±7.5 units reach the edges.
        final int dist = right2 - left2;
        float b = (float) ((int) ((float) right2 - dist / 15f * sensorX - 0.5f * dist));
        if (b < left2) b = left2;
        if (b > right2) b = right2;
        return b;
    }

    @Override
    protected void initView() {
        super.initView();

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        // Thick white outline used by drawPoints for the bounds from setPoints.
        rectPaint = new Paint();
        rectPaint.setStrokeWidth(10);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.WHITE);
    }

    public void drawPartitionTips(Canvas canvas) {
        if (partitionTipIds == null || partitionTipIds.length == 0) return;
        if (partitionRects == null || partitionRects.size() == 0) return;

        for (int i = 0; i < partitionTipIds.length; i++) {
            if (partitionTipIds[i] == 0) continue;

            // auxPaint is inherited; it is reset to translucent red for each highlighted cell.
            auxPaint.setColor(Color.RED);
            auxPaint.setAlpha(125);
            canvas.drawRect(partitionRects.get(i), auxPaint);
        }
    }

    public void drawCropGuides(Canvas canvas) {
        // Also overwrites the inherited centerX and centerY with the measured centre of this view.
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        // The box is 60dp tall around the vertical centre and 40dp wide, starting 20dp from the
        // left, with a cross through its middle.
        top2 = centerY - DisplayUtil.dpToPx(context, 30);
        bottom2 = centerY + DisplayUtil.dpToPx(context, 30);
        left2 = DisplayUtil.dpToPx(context, 20);
        right2 = left2 + DisplayUtil.dpToPx(context, 40);

        canvas.drawRect(left2, top2, right2, bottom2, borderPaint);
        canvas.drawLine(left2, (top2 + bottom2) / 2f, right2, (top2 + bottom2) / 2f, borderPaint);
        canvas.drawLine((left2 + right2) / 2f, top2, (left2 + right2) / 2f, bottom2, borderPaint);
    }

    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCropFrame(canvas);

        drawPoints(canvas);

        drawPartitionTips(canvas);
    }

    @Override
    public void setPartitionTipIds(int[] ids) {
        partitionTipIds = ids;
    }

    @Override
    public void setPoints(Rect points) {
        this.points = points;
        this.invalidate();
    }

    public void setSensorX(float x) {
        this.sensorX = x;
    }

    public void setSensorY(float y) {
        this.sensorY = y;
    }

    public void drawPoints(Canvas canvas) {
        Rect bounds = points;
        if (bounds == null) return;

        canvas.drawRect(bounds, rectPaint);
    }

    private void drawGrid(Canvas canvas, Rect rect) {

        // A fresh list on each draw, so the cell indexes always match the current crop rectangle.
        partitionRects = new ArrayList<>();

        Paint paint = new Paint();
        paint.setStrokeWidth(DisplayUtil.dpToPx(this.getContext(), 2));
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        int rowSplit = 6;
        int colSplit = 4;
        // Integer steps: any remainder leaves a strip with no lines at the bottom and right edges.
        int heightStep = rect.height() / rowSplit;
        int widthStep = rect.width() / colSplit;

        for (int row = 0; row <= rowSplit; row++) {
            float startX = 0 + rect.left;
            float startY = row * heightStep + rect.top;
            float endX = rect.width() + rect.left;
            float endY = row * heightStep + rect.top;

            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        for (int col = 0; col <= colSplit; col++) {
            float startX = col * widthStep + rect.left;
            float startY = rect.top + 0;
            float endX = col * widthStep + rect.left;
            float endY = rect.height() + rect.top;

            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        // cells are collected column by column from the right edge
        for (int col = colSplit; col > 0; col--) {
            // col 4 gives the rightmost column (right - widthStep to right), so index 0 is the
            // top-right cell and index 6 is the top of the next column to the left.
            int left = rect.right - (colSplit - col + 1) * widthStep;
            int right = rect.right - (colSplit - col) * widthStep;

            for (int row = 0; row < rowSplit; row++) {
                int top = rect.top + row * heightStep;
                int bottom = rect.top + (row + 1) * heightStep;

                Rect r = new Rect(left, top, right, bottom);
                partitionRects.add(r);
            }
        }
    }
}
