package com.selvara.view.scan;

import android.content.Context;

/**
 * Scan view of the seal-code mode, which has a fixed DPI: no DPI switch and no light toggle.
 */
public class S2iSealScanModeView extends ScanningView {

    public S2iSealScanModeView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        s2iDpiSwitchView.setVisibility(GONE);
        lightCheckBox.setVisibility(GONE);
    }

    @Override
    public void setSwitchDpiVisibility(int visibility) {
    }
}
