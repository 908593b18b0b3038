/*
 * Pairs a text resource with an image and a sound, and uses the same limits as the large-size
 * model: maxCount 1, a sound limit of 5 and a warning limit of 7.
 */
package com.selvara.bean.helpModel;

public class HelpSmallSizeModel extends HelpModel {
    public HelpSmallSizeModel() {
        maxCount = 1;
        helpTextId = com.S2i.s2i.R.string.s2i_assis_info_close;
        helpImageId = com.S2i.s2i.R.drawable.s2i_img_tip_near;
        helpSoundId = com.S2i.s2i.R.raw.s2i_neartip;
        soundMaxCount = 5;
        warningMaxCount = 7;
    }
}
