/*
 * Sets maxCount 3, a sound limit of 4 and a warning limit of 2, along with text and sound
 * resources.
 */
package com.selvara.bean.helpModel;

public class HelpSharpModel extends HelpModel {
    public HelpSharpModel() {
        maxCount = 3;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_sharp_tip;
        helpSoundId = com.S2i.s2i.R.raw.s2i_scan_code_tip;
        soundMaxCount = 4;
        warningMaxCount = 2;
    }
}
