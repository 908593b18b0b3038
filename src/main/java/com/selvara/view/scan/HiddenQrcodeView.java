/*
 * Scan view of the hidden-QR mode. It adds an image box at the top right that appears when a
 * bitmap is handed to it, and hides the inherited DPI switch. In debug mode it shows the inherited
 * symbol-size controls, and its other methods pass a listener, a progress value and label text on
 * to them.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Scan view of the hidden-QR mode: shows the image the QR reader was given, and in debug mode a
 * symbol-size bar.
 */
public class HiddenQrcodeView extends ScanningView {
    private ImageView hiddenImageView;

    public HiddenQrcodeView(Context context) {
        super(context);
    }

    /**
     * super.initViews runs first so the inherited views exist. hiddenImageView has no field
     * initializer, so a value assigned here is not reset afterwards.
     */
    @Override
    protected void initViews() {
        super.initViews();
        hiddenImageView = new ImageView(getContext());
        LayoutParams params = new LayoutParams(dp(120), dp(120));
        params.addRule(ALIGN_PARENT_END);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = dp(60);
        addView(hiddenImageView, params);
        hiddenImageView.setVisibility(GONE);
        if (s2iDpiSwitchView != null) {
            s2iDpiSwitchView.setVisibility(GONE);
        }
    }

    @Override
    public void setIsDebug(boolean isDebug) {
        super.setIsDebug(isDebug);
        // The symbol-size controls follow the same debug flag as the debug panel.
        symbolSize.setVisibility(isDebug ? VISIBLE : GONE);
    }

    /**
     * Each call also shows the box; nothing in this class hides it again.
     */
    public void setHiddenImageViewShow(Bitmap bitmap) {
        hiddenImageView.setImageBitmap(bitmap);
        hiddenImageView.setVisibility(VISIBLE);
    }

    public void setSymbolSizeSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        symbolSizeSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setSymbolSizeProgress(int progress) {
        symbolSizeSeekBar.setProgress(progress);
    }

    public void setSymbolSizeRightText(String text) {
        symbolSizeRightText.setText(text);
    }
}
