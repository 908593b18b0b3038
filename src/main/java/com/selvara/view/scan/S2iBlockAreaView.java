/*
 * An overlay that draws a row-by-col grid of rounded outline cells filling the central focus box,
 * with each cell's colour taken from a per-cell tip value. Nothing is drawn until setDraw(true) is
 * called. setPartitionTipIds supplies the values and requests a redraw, while setRowAndCol only
 * stores the grid size for the next draw.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;

/**
 * 绘制分区
 */

public class S2iBlockAreaView extends View {
    private final Paint paint = new Paint();
    private boolean isDraw = false;
    protected Paint mRedPaint = new Paint();
    public int col = 1;
    private int row = 1;
    private int[] tipId;

    public S2iBlockAreaView(Context context) {
        this(context, null);
    }

    public S2iBlockAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public S2iBlockAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public S2iBlockAreaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void drawGrid(Canvas canvas) {
        int color = Color.parseColor("#40ad86");
        int colorRed = Color.parseColor("#ec5c5c");
        paint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 2.0F));
        paint.setStyle(Paint.Style.STROKE);

        //这个gap是指每块间距
        float gap = DisplayUtil.dpToPx(getContext(), 2.0F);
        //指长宽减去的值
        float b = DisplayUtil.dpToPx(getContext(), 6.0F);
        //指去掉空余后长宽
        float _m = Constants.getFocusBoxWidth() - b;
        float _n = Constants.getScaledFocusWidth() - b;
        //每块宽度
        float subW = (_m - col * gap * 2) / col;
        //每块高度
        float subH = (_n - row * gap * 2) / row;
        // Centres the box, shrunk by b, on this view.
        float ox = (getMeasuredWidth() - _m) / 2;
        float oy = (getMeasuredHeight() - _n) / 2;
        // The corner radius is 5% of a cell's width plus its height.
        float or = 0.05f * (subW + subH);

        for (int i = 0; i < row; i++) {
            float ty = (2 * i + 1) * gap + oy + i * subH;

            for (int j = 0; j < col; j++) {
                // Each cell has gap on both sides, so neighbouring cells are 2*gap apart and the
                // outer cells sit gap in from the edges. Example: _m 300, gap 2 and col 3 give
                // subW (300-12)/3 = 96, and the cells start at ox+2, ox+102 and ox+202.
                float tx = (2 * j + 1) * gap + ox + j * subW;
                // tipId is read row-major at i*col+j, so it must hold at least row*col values. A
                // value above zero marks the cell red.
                if (tipId != null && tipId[i * col + j] > 0) {
                    //透明度:值越小，越不透明
                    int alpha = (int) (255 * (40.0f / tipId[i * col + j] + 0.5f));

                    if (alpha > 255) {
                        alpha = 255;
                    } else if (alpha < 0) {
                        alpha = 0;
                    }
                    paint.setColor(colorRed);
                    paint.setAlpha(alpha);
                } else {
                    paint.setColor(color);
                    // Cells without a positive value use green at alpha 204, about 80% opacity.
                    paint.setAlpha(204);
                }

                canvas.drawRoundRect(tx, ty, tx + subW, ty + subH, or, or, paint);
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isDraw) {
            drawGrid(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDraw(boolean draw) {
        isDraw = draw;

        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }

    public void setPartitionTipIds(int[] detectInfo) {
        // Null or empty input is ignored, and the previous values keep being drawn.
        if (detectInfo != null && detectInfo.length > 0) {
            tipId = detectInfo;

            postInvalidate();
        }
    }

    /**
     * Columns come first in the argument order. No redraw is requested here, so the new size only
     * appears after the next invalidation, for example through setDraw or setPartitionTipIds.
     */
    public void setRowAndCol(int col, int row) {
        this.col = col;
        this.row = row;

    }
}
