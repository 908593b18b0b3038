/*
 * Builds the debug settings list at run time in one LinearLayout: a Switch for each stored boolean
 * flag, then text rows that open the other debug screens. KEYS, DEFAULTS and LABELS are parallel
 * arrays read by the same index. A new flag must be added to all three at the same position, or
 * the rows pair the wrong label or default with a key.
 */
package com.selvara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;

/**
 * Debug scan settings, reached through the debug key. Each switch shows and writes one stored
 * flag that the scan and result screens read, with the same default they read it with; the last
 * rows open the debug screens (server address, detection parameters).
 */
public class S2iScanSettingActivity extends AbsBaseActivity {
    /**
     * Seven keys; KEYS[i] goes with DEFAULTS[i] and LABELS[i].
     */
    private static final String[] KEYS = {GlobInfo.STR_REG_ISDEBUG, GlobInfo.STR_REG_ISHAND,
            GlobInfo.STR_REG_ISHELP, GlobInfo.STR_REG_FOCUSLENGTH, GlobInfo.STR_REG_ISNATIVESETTING,
            GlobInfo.STR_REG_UPDATEVERSION, GlobInfo.STR_REG_ISCAMERA1};
    private static final boolean[] DEFAULTS = {false, false, true, false, false, false, true};
    private static final int[] LABELS = {R.string.s2i_scan_setting_debug, R.string.s2i_scan_setting_hand,
            R.string.s2i_scan_setting_help, R.string.s2i_scan_setting_focus_length,
            R.string.s2i_scan_setting_native, R.string.s2i_scan_setting_update_version,
            R.string.s2i_scan_setting_camera1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_scan_setting_activity);
        setCustomTitle(getString(R.string.s2i_scan_setting_title));
        enableBackBtn();
        LinearLayout list = findViewById(R.id.ll_s2i_scan_setting_list);
        // 16 dp converted to pixels for this device's density, used as padding on all four sides
        // of every row.
        int padding = DisplayUtil.dpToPx(this, 16.0F);
        for (int i = 0; i < KEYS.length; i++) {
            // Copied into a local so that each listener lambda captures its own row's key.
            String key = KEYS[i];
            Switch row = new Switch(this);
            row.setText(LABELS[i]);
            row.setPadding(padding, padding, padding, padding);
            // The switch starts at the stored value, or at the default with the same index when
            // nothing is stored.
            row.setChecked(GlobInfo.getConfigValue(key, DEFAULTS[i]));
            // Each toggle is written at once; the screen has no save step.
            row.setOnCheckedChangeListener((button, checked) -> GlobInfo.setConfigValue(key, checked));
            list.addView(row);
        }
        // Labels and target screens are parallel arrays, and the loop runs over screens.length.
        String[] screenLabels = {getString(R.string.s2i_server_url), "查看参数"};
        Class<?>[] screens = {S2iSettingServerUrlActivity.class, S2iViewParamsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Class<?> screen = screens[i];
            TextView row = new TextView(this);
            row.setText(screenLabels[i]);
            row.setPadding(padding, padding, padding, padding);
            // Each tap starts a new instance of the target screen.
            row.setOnClickListener(v -> startActivity(new Intent(this, screen)));
            list.addView(row);
        }
    }
}
