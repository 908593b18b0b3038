/*
 * Reserves a strip under list rows and paints a divider into it. getItemOffsets adds the strip's
 * height below each row that gets a divider, and onDraw fills a rectangle of that same height in
 * the space, so both rely on dividerSize to agree. hasDivider decides which rows get one, and the
 * paint and side insets are asked of the Builder's providers for each row. A paint source must be
 * set before build; the Builder fills in a zero margin when none is given, but not a paint.
 */
package com.selvara.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal divider under each list item. Its paint (colour and stroke width, which is also
 * the divider's height) comes from a PaintProvider or from a colour resource (1 px); its insets
 * from a MarginProvider or a fixed margin. The last item gets a divider only with
 * showLastDivider.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface PaintProvider {
        Paint dividerPaint(int position, RecyclerView parent);
    }

    public interface MarginProvider {
        int dividerLeftMargin(int position, RecyclerView parent);

        int dividerRightMargin(int position, RecyclerView parent);
    }

    private final PaintProvider paintProvider;
    private final MarginProvider marginProvider;
    private final boolean showLastDivider;

    private HorizontalDividerItemDecoration(Builder builder) {
        paintProvider = builder.paintProvider;
        marginProvider = builder.marginProvider;
        showLastDivider = builder.showLastDivider;
    }

    /**
     * True for a row the adapter knows (not NO_POSITION) that is not the last row, or for any such
     * row when showLastDivider is set. With no adapter the count is 0, so only showLastDivider
     * gives a row a divider.
     */
    private boolean hasDivider(int position, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        return position != RecyclerView.NO_POSITION && (showLastDivider || position < count - 1);
    }

    /**
     * The stroke width rounded, and never below 1 px: a width-0 paint still gives 1 px, and 2.6
     * gives 3.
     */
    private int dividerSize(Paint paint) {
        return Math.max(1, Math.round(paint.getStrokeWidth()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasDivider(position, parent)) {
            // The offset goes only at the bottom, which is the space that onDraw fills.
            outRect.set(0, 0, 0, dividerSize(paintProvider.dividerPaint(position, parent)));
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasDivider(position, parent)) {
                continue;
            }
            Paint paint = paintProvider.dividerPaint(position, parent);
            int size = dividerSize(paint);
            int left = parent.getPaddingLeft() + marginProvider.dividerLeftMargin(position, parent);
            int right = parent.getWidth() - parent.getPaddingRight() - marginProvider.dividerRightMargin(position, parent);
            // Adding translationY keeps the divider under its row while the row is being animated.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            // The paint may be shared, since colorResId hands out one instance for every row, so
            // FILL is set just for this draw and the old style is put back.
            Paint.Style style = paint.getStyle();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, top + size, paint);
            paint.setStyle(style);
        }
    }

    public static class Builder {
        private final Context context;
        private PaintProvider paintProvider;
        private MarginProvider marginProvider;
        private boolean showLastDivider;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder paintProvider(PaintProvider provider) {
            paintProvider = provider;
            return this;
        }

        /**
         * Builds a single Paint now and shares it across all rows; the colour is resolved once, at
         * this call.
         */
        public Builder colorResId(int colorId) {
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(context, colorId));
            paint.setStrokeWidth(1);
            paintProvider = (position, parent) -> paint;
            return this;
        }

        public Builder marginProvider(MarginProvider provider) {
            marginProvider = provider;
            return this;
        }

        /**
         * The same inset on both sides of every divider.
         */
        public Builder margin(int margin) {
            // Replaces any MarginProvider set before; the later call wins.
            marginProvider = new MarginProvider() {
                @Override
                public int dividerLeftMargin(int position, RecyclerView parent) {
                    return margin;
                }

                @Override
                public int dividerRightMargin(int position, RecyclerView parent) {
                    return margin;
                }
            };
            return this;
        }

        public Builder showLastDivider() {
            showLastDivider = true;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            // A zero inset on both sides by default, so onDraw can always ask the margin provider.
            if (marginProvider == null) {
                margin(0);
            }
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
