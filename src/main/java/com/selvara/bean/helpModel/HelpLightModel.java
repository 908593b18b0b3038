/*
 * Configures the light tip with maxCount 10 and sound and warning limits of 2 each, along with
 * text and sound resources.
 */
package com.selvara.bean.helpModel;

public class HelpLightModel extends HelpModel {
    public HelpLightModel() {
        maxCount = 10;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_light_tip;
        helpSoundId = com.S2i.s2i.R.raw.s2i_brighttip;
        soundMaxCount = 2;
        warningMaxCount = 2;
    }
}
