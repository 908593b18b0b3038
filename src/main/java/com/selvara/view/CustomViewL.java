package com.selvara.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;

/**
 * The scan-mode indicator: one label per mode in a row, laid out so the current one sits in the
 * middle. The labels' left and right edges are their places on screen, which the camera screen
 * uses to tell which label a tap hit.
 */
public class CustomViewL extends ViewGroup {
    private int currentItem = 0;

    public CustomViewL(Context context) {
        this(context, null);
    }

    public CustomViewL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces nothing: call removeAllViews first to start over.
     */
    public void addIndicator(String[] names) {
        int padding = DisplayUtil.dpToPx(getContext(), 12);
        for (String name : names) {
            TextView label = new TextView(getContext());
            label.setText(name);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setGravity(Gravity.CENTER);
            label.setPadding(padding, padding / 2, padding, padding / 2);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        setCurrentItem(Math.min(currentItem, Math.max(0, names.length - 1)));
    }

    public void setCurrentItem(int index) {
        currentItem = index;
        int selected = Color.parseColor(GlobInfo.getThemeColor(getContext()));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == currentItem ? selected : Color.WHITE);
            }
        }
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the current label count places towards the end (the labels shift left).
     */
    public void scrollLeft(int count) {
        setCurrentItem(Math.min(getChildCount() - 1, currentItem + count));
    }

    /**
     * Moves the current label count places towards the start (the labels shift right).
     */
    public void scrollRight(int count) {
        setCurrentItem(Math.max(0, currentItem - count));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int w = getChildAt(i).getMeasuredWidth();
            if (i == currentItem) {
                offset = (r - l) / 2 - (x + w / 2);
            }
            x += w;
        }
        x = offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int top = (b - t - h) / 2;
            child.layout(x, top, x + w, top + h);
            x += w;
        }
    }
}
