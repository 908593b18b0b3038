/*
 * Sets helpTextId explicitly to 0 and supplies an image and a sound instead, with maxCount 1, a
 * sound limit of 5 and a warning limit of 7.
 */
package com.selvara.bean.helpModel;

public class HelpLargeSizeModel extends HelpModel {
    public HelpLargeSizeModel() {
        maxCount = 1;
        helpTextId = 0;
        helpImageId = com.S2i.s2i.R.drawable.s2i_img_tip_far;
        helpSoundId = com.S2i.s2i.R.raw.s2i_fartip;
        soundMaxCount = 5;
        warningMaxCount = 7;
    }
}
