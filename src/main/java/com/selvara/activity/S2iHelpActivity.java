/*
 * Lists the help topics that apply to the configured shooting modes, plus a help video entry, and
 * opens the matching page when one is tapped. Each entry and its divider line stay as the layout
 * defines them unless their condition holds, and only the entries made visible get this activity
 * as their click listener. onClick passes "1" or "2" as the help extra to the detail screen, or
 * opens the video page instead.
 */
package com.selvara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.S2i.s2i.R;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

public class S2iHelpActivity extends AbsBaseActivity implements View.OnClickListener {
    private void init() {
        this.enableBackBtn();
        this.setCustomTitle(this.getString(R.string.s2i_help));
        // Topic 1 is shown for mode 1, or for mode 3 when mode 2 is absent. With modes 2 and 3
        // present and no mode 1, only topic 2 covers them.
        boolean showHelp1 = !Constants.hasShootingModeId2() && Constants.hasShootingModeId3();
        if (Constants.hasShootingModeId1() || showHelp1) {
            this.findViewById(R.id.c_Help1).setVisibility(View.VISIBLE);
            this.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            this.findViewById(R.id.c_Help1).setOnClickListener(this);
        }


        if (Constants.hasShootingModeId2()) {
            this.findViewById(R.id.c_Help2).setVisibility(View.VISIBLE);
            this.findViewById(R.id.line2).setVisibility(View.VISIBLE);
            this.findViewById(R.id.c_Help2).setOnClickListener(this);
        }


        // The video entry appears only when a help video URL is configured.
        if(!TextUtils.isEmpty(GlobInfo.getHelpVideoUrl(this))){
            this.findViewById(R.id.c_Help_video).setVisibility(View.VISIBLE);
            this.findViewById(R.id.line3).setVisibility(View.VISIBLE);
            this.findViewById(R.id.c_Help_video).setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View view) {
        Intent helpIntent = new Intent(this, S2iHelpDetailActivity.class);
        if (view.getId() == R.id.c_Help1) {
            helpIntent.putExtra("help", "1");
        } else if (view.getId() == R.id.c_Help2) {
            helpIntent.putExtra("help", "2");
        } else if(view.getId() == R.id.c_Help_video) {
            Intent intent = new Intent(this, S2iHelpVideoWebActivity.class);
            this.startActivity(intent);
            // Returning early keeps the detail intent from also being started for the video entry.
            return;
        }
        this.startActivity(helpIntent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_s2i_help_web_view);
        this.init();
    }

}
