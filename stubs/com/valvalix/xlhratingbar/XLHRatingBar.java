// Stand-in for the XLHRatingBar view (com.valvalix.xlhratingbar): a row of stars drawn by a star
// view class the app names.
package com.valvalix.xlhratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class XLHRatingBar extends LinearLayout {
    private String ratingViewClassName;
    private int numStars;
    private float rating;

    public XLHRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The star view: a View with a (Context) constructor and a setState(int) method taking
     * 0 (empty), 1 (half) or 2 (full).
     */
    public void setRatingViewClassName(String className) {
        ratingViewClassName = className;
        showStars();
    }

    public void setNumStars(int numStars) {
        this.numStars = numStars;
        showStars();
    }

    /**
     * Star i (from 0) is full when the rating reaches i + 1 and half when it lies above i.
     */
    public void setRating(float rating) {
        this.rating = rating;
        showStars();
    }

    private void showStars() {
        removeAllViews();
        if (ratingViewClassName == null) {
            return;
        }
        try {
            Class<?> starClass = Class.forName(ratingViewClassName);
            Method setState = starClass.getMethod("setState", int.class);
            for (int i = 0; i < numStars; i++) {
                View star = (View) starClass.getConstructor(Context.class).newInstance(getContext());
                setState.invoke(star, rating >= i + 1 ? 2 : rating > i ? 1 : 0);
                addView(star);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a star view: " + ratingViewClassName, e);
        }
    }
}
