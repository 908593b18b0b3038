/*
 * Draws a round progress gauge: onDraw clips to a circle, fills it up to a level set by
 * progressValue with a sine-shaped surface, then strokes the outline and centres the title.
 * startAnimation starts a ValueAnimator that sweeps the phase from 0 to 2π over and over and
 * redraws on each step, which makes the wave move sideways. Detaching cancels and drops the
 * animator, so startAnimation must be called again after the view is attached again. The setters
 * only store a value and invalidate.
 */
package com.selvara.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Progress shown as water in a circle: the level follows the progress value (100 or more is
 * full), the surface waves while the animation runs, and a title sits in the middle.
 */
public class WaveLoadingView extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    private int progressValue;
    private String centerTitle = "";
    /**
     * Read when the animator is created; setAnimDuration also passes a new value to an animator
     * that is already running.
     */
    private long animDuration = 1000;
    private float phase;
    private ValueAnimator animator;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(0x88ffffff);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4);
        circlePaint.setColor(Color.WHITE);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressValue(int value) {
        progressValue = value;
        invalidate();
    }

    public int getProgressValue() {
        return progressValue;
    }

    public void setCenterTitle(String title) {
        centerTitle = title;
        invalidate();
    }

    /**
     * The time one wave takes to pass, in ms.
     */
    public void setAnimDuration(long duration) {
        animDuration = duration;
        if (animator != null) {
            animator.setDuration(duration);
        }
    }

    /**
     * Starts the waves; they run until the view is detached.
     */
    public void startAnimation() {
        // Keeps a second animator from starting; calls made while one exists are ignored.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        animator.setDuration(animDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets a later startAnimation build a fresh animator.
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The 4 px inset keeps the outline's 4 px stroke inside the view's bounds.
        float radius = Math.min(w, h) / 2f - 4;
        float cx = w / 2f, cy = h / 2f;
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        // Progress is clamped to 0..100 and mapped from the circle's bottom (cy + radius) up to
        // its top; for example, radius 100, cy 100 and progress 25 give level 200 − 50 = 150.
        float level = cy + radius - 2 * radius * Math.min(100, Math.max(0, progressValue)) / 100f;
        float amplitude = radius / 12f;
        wavePath.reset();
        wavePath.moveTo(cx - radius, cy + radius);
        // Places a point every 4 px across the circle; the sine term repeats every radius pixels,
        // so two waves span the diameter, with an amplitude of radius/12 and shifted by phase.
        for (float x = cx - radius; x <= cx + radius; x += 4) {
            wavePath.lineTo(x, level + amplitude * (float) Math.sin(phase + (x - cx) / radius * Math.PI * 2));
        }
        // Closing along the bottom turns the wave line into a filled shape, and the clip trims it
        // to the circle.
        wavePath.lineTo(cx + radius, cy + radius);
        wavePath.close();
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, circlePaint);
        titlePaint.setTextSize(radius / 3f);
        // Ascent is negative, so taking away half of descent + ascent centres the glyphs
        // vertically on cy.
        canvas.drawText(centerTitle, cx, cy - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
    }
}
