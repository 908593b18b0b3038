/*
 * Builds the scan overlay in code, all inside the constructor. setRootLayout runs first, so a
 * subclass's views are added before the shared controls that initViews adds next, and are drawn
 * beneath them. Apart from the zoom row, each shared control starts hidden, either by itself or
 * through a hidden container. The public methods are thin pass-throughs that set a control's text,
 * visibility, value or listener, so the owning screen drives all of them; the fields are protected
 * so subclasses can reach the views directly.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.S2i.s2i.R;
import com.selvara.util.DisplayUtil;

/**
 * Controls shared by every scan mode, laid over the camera preview: the zoom bar with its two
 * labels, the help hint and help animation, the scan tip, and the debug panel (detect state,
 * detect values, the detected image, the skip-detect box and the threshold button). Subclasses
 * add their own views in setRootLayout, below these, and look them up in initViews.
 */
public class BaseScanView extends RelativeLayout {
    /**
     * Every view field below is set by initViews during construction; none of them exists before
     * that.
     */
    protected SeekBar zoomSeekBar;
    protected TextView zoomLeftText;
    protected TextView zoomRightText;
    protected LinearLayout zoomLayout;
    protected TextView hintTextView;
    protected ImageView gifImageView;
    protected TextView scanTipTextView;
    protected TextView animHintTextView;
    protected LinearLayout debugLayout;
    protected TextView detectStateTextView;
    protected TextView detectResultTextView;
    protected ImageView detectedImageView;
    protected CheckBox skipDetectCheckBox;
    protected Button detectThresholdButton;
    /**
     * String resource id of the last hint set, or 0 before any; refreshLanguage reloads the hint
     * from it.
     */
    private int hintTextId;

    public BaseScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Both hooks run here, before a subclass's own field initializers do. A subclass field
        // assigned inside them must have no initializer, or it is reset once this constructor
        // returns.
        super(context, attrs, defStyleAttr, defStyleRes);
        setRootLayout();
        initViews();
    }

    /**
     * Adds the subclass's own views; the base has none.
     */
    protected void setRootLayout() {
    }

    protected void initViews() {
        Context context = getContext();
        int white = Color.WHITE;

        // The first shared view added, so every later control draws over the animation.
        gifImageView = new ImageView(context);
        gifImageView.setVisibility(GONE);
        LayoutParams gifParams = new LayoutParams(dp(160), dp(160));
        gifParams.addRule(CENTER_IN_PARENT);
        addView(gifImageView, gifParams);

        hintTextView = new TextView(context);
        hintTextView.setTextColor(white);
        hintTextView.setGravity(Gravity.CENTER);
        hintTextView.setBackgroundColor(0x99000000);
        hintTextView.setPadding(dp(12), dp(6), dp(12), dp(6));
        hintTextView.setVisibility(GONE);
        LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(CENTER_HORIZONTAL);
        hintParams.addRule(ALIGN_PARENT_BOTTOM);
        // Bottom-anchored controls are stacked by margin alone: the zoom row sits 150 dp up, the
        // debug buttons 200 dp and the hint 220 dp.
        hintParams.bottomMargin = dp(220);
        addView(hintTextView, hintParams);

        // Banner form of the scan tip, the full width of the view and 100 dp below the top.
        scanTipTextView = new TextView(context);
        scanTipTextView.setText(R.string.s2i_scan_tip_align);
        scanTipTextView.setTextColor(white);
        scanTipTextView.setGravity(Gravity.CENTER);
        scanTipTextView.setBackgroundColor(0x66000000);
        scanTipTextView.setPadding(dp(12), dp(6), dp(12), dp(6));
        scanTipTextView.setVisibility(GONE);
        LayoutParams tipParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tipParams.addRule(ALIGN_PARENT_TOP);
        tipParams.topMargin = dp(100);
        addView(scanTipTextView, tipParams);

        // Same text as the banner; the two are alternatives, switched by setScanTipViewVisible and
        // setScanTipAnimVisible.
        animHintTextView = new TextView(context);
        animHintTextView.setText(R.string.s2i_scan_tip_align);
        animHintTextView.setTextColor(white);
        animHintTextView.setGravity(Gravity.CENTER);
        animHintTextView.setVisibility(GONE);
        LayoutParams animParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        animParams.addRule(CENTER_HORIZONTAL);
        animParams.addRule(ALIGN_PARENT_TOP);
        animParams.topMargin = dp(130);
        addView(animHintTextView, animParams);

        zoomLayout = new LinearLayout(context);
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
        zoomLayout.setGravity(Gravity.CENTER_VERTICAL);
        zoomLeftText = new TextView(context);
        zoomLeftText.setTextColor(white);
        zoomLeftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        zoomLeftText.setText("-");
        zoomSeekBar = new SeekBar(context);
        zoomRightText = new TextView(context);
        zoomRightText.setTextColor(white);
        zoomRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        zoomRightText.setText("+");
        zoomLayout.addView(zoomLeftText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 gives the seek bar all the space left between the two labels.
        zoomLayout.addView(zoomSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        zoomLayout.addView(zoomRightText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams zoomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(ALIGN_PARENT_BOTTOM);
        zoomParams.leftMargin = dp(40);
        zoomParams.rightMargin = dp(40);
        zoomParams.bottomMargin = dp(150);
        addView(zoomLayout, zoomParams);

        // Hidden until setIsDebug(true); the image inside it starts GONE too, so only the texts
        // show until an image is set.
        debugLayout = new LinearLayout(context);
        debugLayout.setOrientation(LinearLayout.VERTICAL);
        debugLayout.setVisibility(GONE);
        detectStateTextView = new TextView(context);
        detectStateTextView.setTextColor(white);
        detectStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detectResultTextView = new TextView(context);
        detectResultTextView.setTextColor(white);
        detectResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        detectedImageView = new ImageView(context);
        detectedImageView.setVisibility(GONE);
        debugLayout.addView(detectStateTextView);
        debugLayout.addView(detectResultTextView);
        debugLayout.addView(detectedImageView, new LinearLayout.LayoutParams(dp(120), dp(120)));
        LayoutParams debugParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        debugParams.addRule(ALIGN_PARENT_TOP);
        debugParams.topMargin = dp(60);
        debugParams.leftMargin = dp(8);
        addView(debugLayout, debugParams);

        LinearLayout debugButtons = new LinearLayout(context);
        debugButtons.setOrientation(LinearLayout.VERTICAL);
        debugButtons.setGravity(Gravity.END);
        skipDetectCheckBox = new CheckBox(context);
        skipDetectCheckBox.setText("跳过检测");
        skipDetectCheckBox.setTextColor(white);
        skipDetectCheckBox.setVisibility(GONE);
        detectThresholdButton = new Button(context);
        detectThresholdButton.setText("阈值设置");
        detectThresholdButton.setVisibility(GONE);
        debugButtons.addView(skipDetectCheckBox);
        debugButtons.addView(detectThresholdButton);
        LayoutParams buttonsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The buttons' container itself stays visible; only its two children start hidden, each
        // with its own visibility setter.
        buttonsParams.addRule(ALIGN_PARENT_END);
        buttonsParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonsParams.bottomMargin = dp(200);
        addView(debugButtons, buttonsParams);
    }

    /**
     * Converts dp to pixels for this view's context; all sizes and margins above go through it.
     */
    protected int dp(float value) {
        return DisplayUtil.dpToPx(getContext(), value);
    }

    public void setZoomSeekBarMax(int max) {
        zoomSeekBar.setMax(max);
    }

    public int getZoomSeekBarMax() {
        return zoomSeekBar.getMax();
    }

    public void setZoomSeekBarProgress(int progress) {
        zoomSeekBar.setProgress(progress);
    }

    public int getZoomSeekBarProgress() {
        return zoomSeekBar.getProgress();
    }

    /**
     * Zoom changes reach the owner only through this listener; the view does not act on them
     * itself.
     */
    public void setOnZoomSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        zoomSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setZoomText(String left, String right) {
        zoomLeftText.setText(left);
        zoomRightText.setText(right);
    }

    /**
     * Changes only the right label and leaves the left one as it is.
     */
    public void setZoomRightText(String text) {
        zoomRightText.setText(text);
    }

    /**
     * Takes a View visibility constant and applies it to the whole row, labels included.
     */
    public void setZoomSeekBarVisible(int visibility) {
        zoomLayout.setVisibility(visibility);
    }

    /**
     * The margin is in pixels. Reusing the existing params keeps the other rules and margins, and
     * setting them back asks for a new layout.
     */
    public void setZoomSeekBarMarginBottom(int margin) {
        LayoutParams params = (LayoutParams) zoomLayout.getLayoutParams();
        params.bottomMargin = margin;
        zoomLayout.setLayoutParams(params);
    }

    /**
     * Keeps the id so that refreshLanguage can load the text again in the new locale.
     */
    public void setHintText(@StringRes int textId) {
        hintTextId = textId;
        hintTextView.setText(textId);
    }

    public void setHintVisible(int visibility) {
        hintTextView.setVisibility(visibility);
    }

    public void setGifVisible(int visibility) {
        gifImageView.setVisibility(visibility);
    }

    /**
     * Shows the drawable and starts it when it is animated.
     */
    public void setGifDrawable(int drawableId) {
        // Only a drawable that implements Animatable is started; a plain image is simply shown.
        gifImageView.setImageResource(drawableId);
        Drawable drawable = gifImageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Does nothing when the current drawable is not Animatable.
     */
    public void stopGifAnim() {
        Drawable drawable = gifImageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    /**
     * Shows the scan tip as a banner.
     */
    public void setScanTipViewVisible() {
        scanTipTextView.setVisibility(VISIBLE);
        if (animHintTextView != null) {
            // clearAnimation stops the pulse before the line is hidden.
            animHintTextView.clearAnimation();
            animHintTextView.setVisibility(GONE);
        }
    }

    /**
     * Shows the scan tip as a pulsing line instead of the banner.
     */
    public void setScanTipAnimVisible() {
        scanTipTextView.setVisibility(GONE);
        if (animHintTextView != null) {
            animHintTextView.setVisibility(VISIBLE);
            // Loads and starts a new animation on each call.
            animHintTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.s2i_alpha));
        }
    }

    /**
     * Reloads the texts after a language change.
     */
    public void refreshLanguage() {
        // With no id stored, the hint is left as it is.
        if (hintTextId != 0) {
            hintTextView.setText(hintTextId);
        }
        scanTipTextView.setText(R.string.s2i_scan_tip_align);
        if (animHintTextView != null) {
            animHintTextView.setText(R.string.s2i_scan_tip_align);
        }
    }

    /**
     * Lays the views that follow the focus box out again after its width changed.
     */
    public void updateFocusBox() {
        // Stores no size; it only asks for a new layout and a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * The debug panel shows only in debug mode.
     */
    public void setIsDebug(boolean isDebug) {
        // Switches only the top panel; the skip box and the threshold button have their own
        // visibility setters.
        debugLayout.setVisibility(isDebug ? VISIBLE : GONE);
    }

    public void setDetectState(String state) {
        detectStateTextView.setText(state);
    }

    /**
     * Takes a CharSequence, so styled text keeps its spans.
     */
    public void setDetectResultTextView(CharSequence text) {
        detectResultTextView.setText(text);
    }

    /**
     * Each call also makes the image visible; hideDetectedImageView hides it again.
     */
    public void setDetectedImage(Bitmap bitmap) {
        detectedImageView.setImageBitmap(bitmap);
        detectedImageView.setVisibility(VISIBLE);
    }

    public void hideDetectedImageView() {
        detectedImageView.setVisibility(GONE);
    }

    public void setChangeDetectButtonVisibility(int visibility) {
        detectThresholdButton.setVisibility(visibility);
    }

    public void setChangeDetectListener(View.OnClickListener listener) {
        detectThresholdButton.setOnClickListener(listener);
    }

    /**
     * As with any CompoundButton, the checked-change listener fires only when the state actually
     * changes.
     */
    public void setSkipDetectChecked(boolean checked) {
        skipDetectCheckBox.setChecked(checked);
    }

    public void setOnSkipDetectCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        skipDetectCheckBox.setOnCheckedChangeListener(listener);
    }

    public void setSkipDetectCheckBoxVisibility(int visibility) {
        skipDetectCheckBox.setVisibility(visibility);
    }
}
