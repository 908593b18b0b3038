/*
 * A document-scan variant of ScanningView that strips the base screen down. initViews hides the
 * step, bottom-text, cancel, confirm, score, mask, focus, progress and DPI widgets, then drops
 * several of those references. The text, listener and DPI overrides below do nothing. Most
 * visibility overrides force their widget to GONE whatever value is passed;
 * setCancelButtonVisibility is the exception and applies the requested value. setIsDebug ignores
 * its flag and always shows the zoom and focus-box seek bars.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.StringRes;

import com.S2i.s2i.R;

public class S2iDocView extends ScanningView {
    public S2iDocView(Context context) {
        this(context, null);
    }

    public S2iDocView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public S2iDocView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public S2iDocView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void initViews() {
        super.initViews();

        // These fields are set by super.initViews, so this must run after that call. Each widget
        // is hidden before its reference is nulled, because the reference is the only way to reach
        // it.
        recurCommonTextView.setVisibility(GONE);
        stepTextView.setVisibility(GONE);
        cancelButton.setVisibility(GONE);
        confirmButton.setVisibility(GONE);
        // Looks up the macro score text view here and hides it.
        scoreTextView = findViewById(R.id.tv_macro_score);
        scoreTextView.setVisibility(GONE);
        // Caps the focus-box seek bar range at 180.
        focusBoxSeekBar.setMax(180);
        maskView.setVisibility(GONE);
        focusView.setVisibility(GONE);
        // From here on these fields no longer reach their widgets, so any code in this class that
        // uses them needs a null check, as the DPI switch block has.
        maskView = null;
        focusView = null;
        animHintTextView = null;
        progressFocusView.setVisibility(GONE);
        progressFocusView = null;

        if (s2iDpiSwitchView != null) {
            s2iDpiSwitchView.setVisibility(GONE);
            s2iDpiSwitchView = null;
        }
    }

    @Override
    public void setBottomText(@StringRes int stringId) {

    }

    @Override
    public void setBottomText(String text) {

    }

    @Override
    public void setBottomTextVisibility(int visibility) {
        if (recurCommonTextView != null) {
            recurCommonTextView.setVisibility(GONE);
        }
    }

    @Override
    public void setCancelButtonListener(View.OnClickListener listener) {

    }

    @Override
    public void setCancelButtonText(@StringRes int stringId) {

    }

    @Override
    public void setCancelButtonText(String text) {

    }

    @Override
    public void setCancelButtonVisibility(int visibility) {
        if (cancelButton != null) {
            cancelButton.setVisibility(visibility);
        }
    }

    @Override
    public void setChangeDetectButtonVisibility(int visibility) {
        if (detectThresholdButton != null) {
            detectThresholdButton.setVisibility(GONE);
        }
    }

    @Override
    public void setConfirmButtonListener(View.OnClickListener listener) {

    }

    @Override
    public void setConfirmButtonText(@StringRes int stringId) {

    }

    @Override
    public void setConfirmButtonText(String text) {

    }

    @Override
    public void setConfirmButtonVisibility(int visibility) {
        if (confirmButton != null) {
            confirmButton.setVisibility(GONE);
        }
    }

    /**
     * Like setSwitchDpiVisibility, setScorePosition, setDpi and setTopText below, this override
     * does nothing here.
     */
    @Override
    protected void setDpiSwitchPosition() {
    }

    @Override
    public void setIsDebug(boolean isDebug) {
        // The zoom and focus-box seek bars are shown and the symbol-size control is hidden,
        // whatever flag is passed.
        zoomSeekBar.setVisibility(VISIBLE);
        focusBoxSeekBar.setVisibility(VISIBLE);
        symbolSize.setVisibility(GONE);
    }

    @Override
    public void setRecurCommonModeListener(View.OnClickListener listener) {

    }

    @Override
    protected void setRootLayout() {
        // Keeps the base layout; unlike QrView, this class inflates none of its own.
        super.setRootLayout();
    }

    @Override
    public void setStepTextVisibility(int visibility) {
        if (stepTextView != null) {
            stepTextView.setVisibility(GONE);
        }
    }

    @Override
    public void setSwitchDpiVisibility(int visibility) {
    }

    @Override
    protected void setScorePosition() {
    }

    @Override
    public void setDpi(int dpi) {

    }

    @Override
    public void setTopText(String text) {

    }

    @Override
    public void showChangeDpiTextVisibility(int visibility) {
        // This and showSpecialQRLayoutVisibility both act on recurCommonTextView, the same view as
        // the bottom text, and both hide it whatever value is passed.
        if (recurCommonTextView != null) {
            recurCommonTextView.setVisibility(GONE);
        }
    }


    @Override
    public void showSpecialQRLayoutVisibility(int visibility) {
        if (recurCommonTextView != null) {
            recurCommonTextView.setVisibility(GONE);
        }
    }
}
