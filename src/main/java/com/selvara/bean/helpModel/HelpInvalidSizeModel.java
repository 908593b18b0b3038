/*
 * Sets maxCount 3, a warning limit of 3, a decode limit of 7 and a text resource; no sound is
 * assigned.
 */
package com.selvara.bean.helpModel;

public class HelpInvalidSizeModel extends HelpModel {
    public HelpInvalidSizeModel() {
        maxCount = 3;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_ratio_tip;
        warningMaxCount = 3;
        decodeMaxCount = 7;
    }
}
