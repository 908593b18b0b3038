/*
 * Sets maxCount 2, a warning limit of 5 and a text resource; helpSoundId and soundMaxCount keep
 * the base value 0.
 */
package com.selvara.bean.helpModel;

public class HelpInvalidCodeModel extends HelpModel {
    public HelpInvalidCodeModel() {
        maxCount = 2;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_invalid_code_tip;
        warningMaxCount = 5;
    }
}
