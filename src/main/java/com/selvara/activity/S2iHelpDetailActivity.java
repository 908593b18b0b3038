/*
 * Shows one of two help slide shows chosen by the help extra. "1" makes the view with id
 * c_AngleView visible and "2" the view with id c_BaseView, while any other value, or none, leaves
 * both as the layout sets them. When the fromCamera extra equals "fromCamera", the navigation
 * title is hidden instead of being given a help title.
 */
package com.selvara.activity;

import android.os.Bundle;
import android.view.View;

import com.S2i.s2i.R;
import com.selvara.view.AngleHelpSlideShowView;
import com.selvara.view.BaseHelpSlideShowView;

public class S2iHelpDetailActivity extends AbsBaseActivity {

    private void init() {
        enableBackBtn();
        BaseHelpSlideShowView instructionsBase = findViewById(R.id.c_AngleView);
        AngleHelpSlideShowView instructionsAngle = findViewById(R.id.c_BaseView);
        String modeType = getIntent().getStringExtra("help");
        String fromType = getIntent().getStringExtra("fromCamera");//当前页面是否来源于相机界面
        // Note that the variable names are swapped relative to the ids: instructionsBase holds
        // c_AngleView and instructionsAngle holds c_BaseView.
        if (modeType == null || !modeType.equals("1")) {
            if (modeType != null && modeType.equals("2")) {
                if ("fromCamera".equals(fromType)) {
                    // INVISIBLE rather than GONE keeps the title's space in the layout.
                    findViewById(R.id.navigation_title_default).setVisibility(View.INVISIBLE);
                } else {
                    setCustomTitle(this.getString(R.string.s2i_help_lupe_info));
                }
                instructionsAngle.setVisibility(View.VISIBLE);
            }
        } else {
            if ("fromCamera".equals(fromType)) {
                findViewById(R.id.navigation_title_default).setVisibility(View.INVISIBLE);
            } else {
                setCustomTitle(this.getString(R.string.s2i_help_macro_info));
            }
            instructionsBase.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_s2i_help_detail);
        this.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
