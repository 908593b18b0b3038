/*
 * Forwards a dialog button click to BaseScanMode.saveThresholds, together with the five input
 * fields and the context captured at construction.
 */
package com.selvara.activity.ScanMode;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Every field is public and final, set once by the constructor.
 */
public final class SaveThresholdsListener implements DialogInterface.OnClickListener {
    public final  BaseScanMode mode;
    public final EditText editText1;
    public final EditText editText2;
    public final EditText editText3;
    public final EditText editText4;
    public final EditText editText5;
    public final Context context;

    public SaveThresholdsListener(BaseScanMode mode, EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5, Context context) {
        this.mode = mode;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the clicked button index are passed on unchanged, and this listener
        // checks nothing itself, so any button it is attached to triggers the call.
        mode.saveThresholds(editText1, editText2, editText3, editText4, editText5, context, dialog, which);
    }
}
