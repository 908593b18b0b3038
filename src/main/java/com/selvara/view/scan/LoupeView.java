package com.selvara.view.scan;

import android.content.Context;

/**
 * Scan view of the loupe mode: the base controls (zoom bar, hints, debug texts).
 */
public class LoupeView extends BaseScanView {

    public LoupeView(Context context) {
        super(context, null, 0, 0);
    }
}
