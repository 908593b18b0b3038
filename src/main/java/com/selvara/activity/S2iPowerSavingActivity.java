package com.selvara.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.S2i.s2i.R;

/**
 * Shown over the scan screen after it has been idle: a dark, dimmed screen. A tap anywhere
 * closes it and scanning goes on underneath.
 */
public class S2iPowerSavingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_power_saving_activity);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 0.01F;
        getWindow().setAttributes(params);
        findViewById(R.id.s2i_power_saving_root).setOnClickListener(this::onScreenTapped);
    }

    private void onScreenTapped(View v) {
        finish();
        overridePendingTransition(0, 0);
    }
}
