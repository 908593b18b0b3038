/*
 * Positions itself by hand: place measures the badge at its natural size, works out its left and
 * top from the target's bounds, the gravity and the margins in pixels, and lays it out there.
 * Every setter calls place, and a layout-change listener on the target calls it again whenever the
 * target moves or resizes.
 */
package com.selvara.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvara.util.DisplayUtil;

/**
 * A small badge drawn over a target view (in the overlay of the target's parent, so the layout
 * is not touched). Gravity places it on the target's bounds; margins are in dp.
 */
public class BadgeView extends TextView {
    private View target;
    private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> place();
    private int badgeGravity = Gravity.TOP | Gravity.END;
    private int marginLeft, marginTop, marginRight, marginBottom;

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setTargetView(View target) {
        // Detaches from the previous target first, so the badge follows one target and sits in one
        // overlay.
        if (this.target != null) {
            this.target.removeOnLayoutChangeListener(layoutListener);
        }
        if (this.target != null && this.target.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.target.getParent()).getOverlay().remove(this);
        }
        this.target = target;
        // A null target, or one without a ViewGroup parent, leaves the badge detached.
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) target.getParent()).getOverlay().add(this);
        target.addOnLayoutChangeListener(layoutListener);
        place();
    }

    public void setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        place();
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        marginLeft = DisplayUtil.dpToPx(getContext(), left);
        marginTop = DisplayUtil.dpToPx(getContext(), top);
        marginRight = DisplayUtil.dpToPx(getContext(), right);
        marginBottom = DisplayUtil.dpToPx(getContext(), bottom);
        place();
    }

    /**
     * A filled rounded rectangle with the given corner radius in dp.
     */
    public void setBackground(int radiusDip, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(DisplayUtil.dpToPx(getContext(), radiusDip));
        drawable.setColor(color);
        setBackground(drawable);
        place();
    }

    private void place() {
        if (target == null) {
            return;
        }
        // UNSPECIFIED in both directions gives the size the text and padding ask for, with no
        // parent limit.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Only the horizontal part needs resolving: START and END become LEFT or RIGHT by layout
        // direction, e.g. TOP | END means RIGHT in left-to-right text.
        int horizontal = Gravity.getAbsoluteGravity(badgeGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = badgeGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int x;
        if (horizontal == Gravity.RIGHT) {
            // e.g. a target from 100 to 300, a badge 40 wide and a right margin of 8 px give x =
            // 252; any value other than RIGHT or centre falls to the left edge.
            x = target.getRight() - w - marginRight;
        } else if (horizontal == Gravity.CENTER_HORIZONTAL) {
            x = (target.getLeft() + target.getRight() - w) / 2 + marginLeft - marginRight;
        } else {
            x = target.getLeft() + marginLeft;
        }
        int y;
        if (vertical == Gravity.BOTTOM) {
            y = target.getBottom() - h - marginBottom;
        } else if (vertical == Gravity.CENTER_VERTICAL) {
            y = (target.getTop() + target.getBottom() - h) / 2 + marginTop - marginBottom;
        } else {
            y = target.getTop() + marginTop;
        }
        // The target's bounds are in its parent's coordinates, which the overlay shares, so layout
        // can use them directly.
        layout(x, y, x + w, y + h);
        invalidate();
    }
}
