/*
 * Adds a rubber-band overscroll to ScrollView by shifting its first child with translationY
 * instead of scrolling. Moves are measured from lastY; at an end, or while displaced, each move
 * goes into the offset, and release animates it back to 0.
 */
package com.selvara.s2iuvc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view whose content follows the finger at half speed past either end and springs back
 * when it is let go.
 */
public class ReboundScrollView extends ScrollView {
    private static final float DRAG_FACTOR = 0.5F;
    private static final long REBOUND_MILLIS = 300L;

    private float lastY;

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Record the down point here too: when a child takes the down event, onTouchEvent
            // never sees it and the first move would measure from a stale lastY.
            lastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        if (content != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - lastY;
                    lastY = ev.getY();
                    boolean pastTop = !canScrollVertically(-1) && dy > 0;
                    boolean pastBottom = !canScrollVertically(1) && dy < 0;
                    // Keep handling while displaced, so a move back first undoes the offset before
                    // normal scrolling resumes.
                    if (pastTop || pastBottom || content.getTranslationY() != 0) {
                        float current = content.getTranslationY();
                        float next = current + dy * DRAG_FACTOR;
                        // Stop at 0 when the sign would flip: current 10 and dy -30 give 10 - 15 =
                        // -5, which becomes 0.
                        if ((current > 0 && next < 0) || (current < 0 && next > 0)) {
                            next = 0;
                        }
                        content.setTranslationY(next);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    content.animate().translationY(0).setDuration(REBOUND_MILLIS).start();
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
