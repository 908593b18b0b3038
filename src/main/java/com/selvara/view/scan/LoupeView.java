package com.selvara.view.scan;

import android.content.Context;

import com.S2i.s2i.R;

/**
 * Scan view of the loupe mode: the base controls with the loupe tip as the scan tip.
 */
public class LoupeView extends BaseScanView {

    public LoupeView(Context context) {
        super(context, null, 0, 0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        scanTipTextView.setText(R.string.s2i_loupe_tip_android);
        scanTipTextView.setVisibility(VISIBLE);
    }

    @Override
    public void refreshLanguage() {
        super.refreshLanguage();
        scanTipTextView.setText(R.string.s2i_loupe_tip_android);
    }
}
