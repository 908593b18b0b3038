/*
 * A ConstraintLayout overlay that shows progress as four bars hugging the edges of the central
 * focus box, plus a percentage label. The constructor inflates the layout and tints everything
 * with the theme colour. onLayout places the bars and the label from the focus box sizes in
 * Constants on every layout pass, overriding their constraint positions. setProgress animates all
 * four bars, the label text and the label's horizontal shift together in one AnimatorSet, and
 * checks isAnimating so that a request made while an animation runs is dropped.
 */
package com.selvara.view.scan;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.S2i.s2i.R;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

import java.util.Locale;

public class ProgressFocusView extends ConstraintLayout {
    private ProgressBar progressBar;
    private ProgressBar progressBar1;
    private TextView textView;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;

    /**
     * Holds the most recent animation and is replaced on each accepted setProgress call. It starts
     * as an empty set, which reports not running.
     */
    private AnimatorSet set = new AnimatorSet();

    public ProgressFocusView(Context context) {
        this(context, null);
    }

    public ProgressFocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_s2i_progress_focus, this);
        // The theme colour string is parsed by Color.parseColor, which throws
        // IllegalArgumentException for an unparsable value.
        ColorStateList color = ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(context)));
        progressBar = findViewById(R.id.progressBar);
        progressBar2 = findViewById(R.id.progressBar2);
        progressBar1 = findViewById(R.id.progressBar1);
        // Pivot at the top-left corner, so any rotation or scaling applied to these two bars turns
        // about the corner where onLayout anchors them.
        progressBar1.setPivotX(0);
        progressBar1.setPivotY(0);
        progressBar3 = findViewById(R.id.progressBar3);
        progressBar3.setPivotX(0);
        progressBar3.setPivotY(0);
        textView = findViewById(R.id.text);
        textView.setBackgroundTintList(color);
        progressBar.setProgressTintList(color);
        progressBar1.setProgressTintList(color);
        progressBar2.setProgressTintList(color);
        progressBar3.setProgressTintList(color);
    }

    public boolean isAnimating() {
        return set != null && set.isRunning();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The focus box is centred on this view, fbw across and fbh down. Each bar is border
        // pixels thick, about one thirtieth of fbh rounded; for example fbh 300 gives 10.5,
        // truncated to 10.
        float x0 = getMeasuredWidth() / 2f;
        float y0 = getMeasuredHeight() / 2f;
        int fbw = Constants.getFocusBoxWidth();
        int fbh = Constants.getScaledFocusWidth();
        int border = (int) (fbh / 30f + .5f);

        // The top bar covers the full box width just inside its upper edge, and progressBar2
        // mirrors it just inside the lower edge.
        if (progressBar != null) {
            int l1 = (int) (x0 - fbw / 2f);
            int t1 = (int) (y0 - fbh / 2f);
            progressBar.layout(l1, t1, l1 + fbw, t1 + border);
        }

        if (progressBar2 != null) {
            int l1 = (int) (x0 - fbw / 2f);
            int b1 = (int) (y0 + fbh / 2f);
            progressBar2.layout(l1, b1 - border, l1 + fbw, b1);
        }

        // progressBar1 and progressBar3 are laid out as strips fbh long, the box height, anchored
        // at the bottom-left and top-right corners of the box respectively.
        if (progressBar1 != null) {
            int l1 = (int) (x0 - fbw / 2f);
            int t1 = (int) (y0 + fbh / 2f);
            progressBar1.layout(l1, t1, l1 + fbh, t1 + border);
        }

        if (progressBar3 != null) {
            int l1 = (int) (x0 + fbw / 2f);
            int t1 = (int) (y0 - fbh / 2f);
            progressBar3.layout(l1, t1, l1 + fbh, t1 + border);
        }

        if (textView != null) {
            // Width and height come straight from the layout params, not from measurement. The
            // label is centred on the box's left edge, with its bottom bottomMargin pixels above
            // the box's top edge; setProgress then slides it right with translationX.
            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            int tw = param.width;
            int l1 = (int) (x0 - fbw / 2f - tw / 2f);
            int r1 = (int) (y0 - fbh / 2f) - param.bottomMargin;
            int t1 = r1 - param.height;
            textView.layout(l1, t1, l1 + tw, r1);
        }
    }

    /**
     * 设置进度最小0，最大100
     *
     * @param value 值
     */
    public void setProgress(int value) {
        // Out-of-range input throws before any animation starts.
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException("progress must between 0 to 100!");
        }

        // A call made while an animation runs is dropped, not queued, so the bars can stop short
        // of the latest value passed in.
        if (isAnimating()) {
            return;
        }

        // Bar progress is the percentage times 10000, and each bar animates from its current
        // progress; a value of 50 becomes 500000.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), value * 10000);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (textView != null) {
                    // Integer division turns the animated raw value back into a whole percent, so
                    // 499999 displays 49%.
                    int pro = Integer.parseInt(animation.getAnimatedValue("progress").toString()) / 10000;
                    textView.setText(String.format(Locale.getDefault(), "%d%%", pro));
                }
            }

        });
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofInt(progressBar1, "progress", progressBar1.getProgress(), value * 10000);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofInt(progressBar2, "progress", progressBar2.getProgress(), value * 10000);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofInt(progressBar3, "progress", progressBar3.getProgress(), value * 10000);

        // The target is the fraction value*10000/max of the top bar's width, taken as an absolute
        // offset from the laid-out position, so repeated calls do not accumulate.
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(textView, "translationX",
                textView.getTranslationX(), 1F * value * 10000 / progressBar.getMax() * progressBar.getWidth());

        // A fresh set is built on every accepted call, and all five animators share the 300 ms
        // linear timing.
        set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(300);
        set.playTogether(objectAnimator, objectAnimator1, objectAnimator2, objectAnimator3, objectAnimator4);
        set.start();

    }
}
