/*
 * Configures the blur tip with maxCount 1, a sound limit of 4 and a warning limit of 6, along with
 * text and sound resources.
 */
package com.selvara.bean.helpModel;

public class HelpBlurModel extends HelpModel {
    public HelpBlurModel() {
        maxCount = 1;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_blur_tip;
        helpSoundId = com.S2i.s2i.R.raw.s2i_blur_tip;
        soundMaxCount = 4;
        warningMaxCount = 6;
    }
}
