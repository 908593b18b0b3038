/*
 * Builds its image, text and row of dots in code, fills the page list once from pages(), and shows
 * one page at a time through showPage, which wraps the index and recolours the dots. A
 * self-reposting runnable turns the pages while the view is attached to a window, and a click
 * turns them too. Subclasses change only the page list, by overriding pages().
 */
package com.selvara.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvara.bean.helpModel.HelpBlurModel;
import com.selvara.bean.helpModel.HelpDarkModel;
import com.selvara.bean.helpModel.HelpLargeSizeModel;
import com.selvara.bean.helpModel.HelpLightModel;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.bean.helpModel.HelpReflectionModel;
import com.selvara.bean.helpModel.HelpSmallSizeModel;
import com.selvara.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Help slide show of the code-scanning mode: one picture and text per page, the tips the scanner
 * gives while scanning. Pages turn every 3 s and on a tap; dots show the page.
 */
public class BaseHelpSlideShowView extends LinearLayout {
    private static final long PAGE_MILLIS = 3000;
    private final ImageView imageView;
    private final TextView textView;
    private final LinearLayout dots;
    private final List<int[]> pages;
    private int page = 0;
    /**
     * Reposts itself after each page, so the single post in onAttachedToWindow keeps the rotation
     * going until removeCallbacks stops it.
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            showPage(page + 1);
            postDelayed(this, PAGE_MILLIS);
        }
    };

    public BaseHelpSlideShowView(Context context) {
        this(context, null);
    }

    public BaseHelpSlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 260)));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = DisplayUtil.dpToPx(context, 16);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView);
        dots = new LinearLayout(context);
        addView(dots);
        // pages() runs inside this constructor before any subclass fields are set, so an override
        // must build its list without them.
        pages = pages();
        for (int i = 0; i < pages.size(); i++) {
            TextView dot = new TextView(context);
            dot.setText("\u25cf");
            dot.setPadding(padding / 4, 0, padding / 4, 0);
            dots.addView(dot);
        }
        // A tap turns the page but leaves the timer running, so the next automatic turn may come
        // sooner than 3 s later.
        setOnClickListener(v -> showPage(page + 1));
        showPage(0);
    }

    /**
     * Each page is {drawable id, string id}; either may be 0.
     */
    protected List<int[]> pages() {
        List<int[]> list = new ArrayList<>();
        HelpModel[] models = {new HelpSmallSizeModel(), new HelpLargeSizeModel(), new HelpReflectionModel(),
                new HelpBlurModel(), new HelpDarkModel(), new HelpLightModel()};
        for (HelpModel model : models) {
            // Models with neither a picture nor a text are left out, so there can be fewer than
            // six pages.
            if (model.getHelpImageId() != 0 || model.getHelpTextId() != 0) {
                list.add(new int[]{model.getHelpImageId(), model.getHelpTextId()});
            }
        }
        return list;
    }

    private void showPage(int index) {
        // With no pages the view stays blank and returns here, before the modulo would divide by
        // zero.
        if (pages.isEmpty()) {
            return;
        }
        // The modulo wraps the index, e.g. with six pages, index 6 shows page 0.
        page = index % pages.size();
        int[] current = pages.get(page);
        if (current[0] != 0) {
            imageView.setImageResource(current[0]);
        } else {
            imageView.setImageDrawable(null);
        }
        if (current[1] != 0) {
            textView.setText(current[1]);
        } else {
            textView.setText("");
        }
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((TextView) dots.getChildAt(i)).setTextColor(i == page ? Color.DKGRAY : Color.LTGRAY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(nextPage, PAGE_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback on detach stops the rotation while the view is off screen.
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
