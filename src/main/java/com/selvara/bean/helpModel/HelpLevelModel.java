/*
 * Configures the level tip with maxCount 5, a sound limit of 3 and a warning limit of 2, along
 * with text and sound resources.
 */
package com.selvara.bean.helpModel;

public class HelpLevelModel extends HelpModel {
    public HelpLevelModel() {
        maxCount = 5;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_level_tip;
        helpSoundId = com.S2i.s2i.R.raw.s2i_leveltip;
        soundMaxCount = 3;
        warningMaxCount = 2;
    }
}
