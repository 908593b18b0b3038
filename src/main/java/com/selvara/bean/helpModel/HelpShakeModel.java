/*
 * Uses maxCount 300, a sound limit of 3 and a warning limit of 2, with a sound resource and
 * helpTextId set to 0.
 */
package com.selvara.bean.helpModel;

public class HelpShakeModel extends HelpModel {
    public HelpShakeModel() {
        maxCount = 300;
        helpTextId = 0;
        helpSoundId = com.S2i.s2i.R.raw.s2i_shake;
        soundMaxCount = 3;
        warningMaxCount = 2;
    }
}
