/*
 * Sets maxCount 2, a warning limit of 5, a decode limit of 11 and a text resource; the sound
 * fields keep the base value 0.
 */
package com.selvara.bean.helpModel;

public class S2iHelpImageRotateModel extends HelpModel{
    public S2iHelpImageRotateModel(){
        maxCount = 2;
        helpTextId = com.S2i.s2i.R.string.s2i_msg_help_image_rotate_tip;
        warningMaxCount = 5;
        decodeMaxCount = 11;
    }
}
