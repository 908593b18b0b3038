package com.selvara.activity;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;

/**
 * Plays the configured help video page in the web view screen.
 */
public class S2iHelpVideoWebActivity extends S2iWebViewActivity {

    /**
     * Runs before the first load: the page is the help video URL from the config, whatever the
     * intent holds, and the video may start without a tap.
     */
    @Override
    protected void onSetup() {
        setCustomTitle(getString(R.string.s2i_help));
        webUrl = GlobInfo.getHelpVideoUrl(this);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
