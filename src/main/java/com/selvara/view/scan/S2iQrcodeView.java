package com.selvara.view.scan;

import android.content.Context;

import com.selvara.util.Constants;

/**
 * Scan view of the S2i QR mode: the tip sits just above the (local) focus box.
 */
public class S2iQrcodeView extends ScanningView {

    public S2iQrcodeView(Context context) {
        super(context);
    }

    /**
     * Call once the view has its size.
     */
    public void setTipPosition() {
        LayoutParams params = (LayoutParams) scanTipTextView.getLayoutParams();
        params.topMargin = Math.max(0, (getHeight() - Constants.getLocalFocusBoxWidth()) / 2 - dp(48));
        scanTipTextView.setLayoutParams(params);
        if (animHintTextView != null) {
            LayoutParams animParams = (LayoutParams) animHintTextView.getLayoutParams();
            animParams.topMargin = params.topMargin;
            animHintTextView.setLayoutParams(animParams);
        }
    }
}
