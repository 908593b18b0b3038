/*
 * Sets text, image and sound resources together, with maxCount 2, a sound limit of 2, a warning
 * limit of 6 and a decode limit of 13.
 */
package com.selvara.bean.helpModel;

public class HelpReflectionModel extends HelpModel {
    public HelpReflectionModel() {
        maxCount = 2;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_reflection;
        helpImageId = com.S2i.s2i.R.drawable.s2i_img_tip_reflective;
        helpSoundId = com.S2i.s2i.R.raw.s2i_reflectiontip;
        soundMaxCount = 2;
        warningMaxCount = 6;
        decodeMaxCount = 13;
    }
}
