/*
 * Counts taps on a hidden entry point and, on the tenth consecutive tap, turns on the persistent
 * debug flag and opens the scan settings screen; when debug mode is already on, a single tap opens
 * that screen directly. A logged-in user with auto-login enabled gets debug mode without a key, a
 * logged-in user without it gets only a toast, and a user who is not logged in must type a key
 * into a dialog that checkDebugKey compares. The tap counter is static, so every caller and screen
 * shares it until it is reset.
 */
package com.selvara.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.S2i.s2i.R;
import com.selvara.activity.S2iScanSettingActivity;

/**
 * Debug秘钥管理
 */

public class DebugKeyHelper {
    /**
     * Taps since the last reset, shared by all contexts; set back to 0 on reaching ten, on a
     * direct debug entry, or by resetTapCount.
     */
    private static int tapCount = 0;

    /**
     * Builds a single-line key input capped at 10 characters and shows it in a dialog whose
     * confirm button validates the key without closing on a wrong entry.
     */
    private static void showDebugKeyDialog(final Context context) {
        final EditText editText = new EditText(context);
        // 设置字符限制
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // 设置hint
        editText.setHint(R.string.s2i_debug_key_input);
        editText.setHintTextColor(context.getResources().getColor(R.color.gray_word));
        editText.setTextColor(context.getResources().getColor(R.color.word_black));

        // The positive button gets a null listener here and a real one after show, so the default
        // dismiss-on-click is replaced and a wrong key leaves the dialog open for another try.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog_uvc)
                .setPositiveButton(R.string.s2i_btn_confirm, null)
                .setNegativeButton(R.string.s2i_btn_cancel, null)
                .setTitle(R.string.s2i_debug_key_input)
                .setView(editText);

        final AlertDialog alertDialog = builder.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // listener is attached after builder.show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> checkDebugKey(editText, context, alertDialog, DialogInterface.BUTTON_POSITIVE));
        editText.requestFocus();

        try {
            // The cast throws if the dialog's container gives the view another LayoutParams type;
            // the catch logs it and the input keeps its default margins instead of 20 dp on each
            // side.
            FrameLayout.LayoutParams observableParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
            if (observableParams == null)
                observableParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            observableParams.leftMargin = DisplayUtil.dpToPx(context, 20);
            observableParams.rightMargin = DisplayUtil.dpToPx(context, 20);
            editText.setLayoutParams(observableParams);
        } catch (Exception e) {
            RLog.e(e.getMessage());
        }
    }


    public static void tapDebugEntry(Context context) {
        // Debug mode already on: the counter is cleared so earlier taps do not carry over, and the
        // settings screen opens at once.
        if (GlobInfo.isDebug()) {
            resetTapCount();
            context.startActivity(new Intent(context, S2iScanSettingActivity.class));
            return;
        }
        // 连续点击10次后进入debug模式
        if (++tapCount == 10) {
            resetTapCount();
            if (Constants.isLogin()) {
                // The auto-login setting defaults to false when it has never been stored.
                if (GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false)) {
                    GlobInfo.setConfigValue(GlobInfo.STR_REG_ISDEBUG, true);
                    context.startActivity(new Intent(context, S2iScanSettingActivity.class));
                } else {
                    ToastUtil.showToast(R.string.s2i_debug_key_login);
                }
            } else {
                showDebugKeyDialog(context);
            }
        }
    }

    /**
     * On an exact text match, sets the stored debug flag, opens the settings screen and closes the
     * dialog; otherwise shows an error toast and clears the field so the user can retry.
     */
    private static void checkDebugKey(EditText editText, Context context, DialogInterface dialog, int which) {
        if (TextUtils.equals(editText.getText(), "DEBUG_KEY")) {
            GlobInfo.setConfigValue(GlobInfo.STR_REG_ISDEBUG, true);
            context.startActivity(new Intent(context, S2iScanSettingActivity.class));
            dialog.dismiss();
        } else {
            ToastUtil.showToast(R.string.s2i_debug_key_error);
            editText.setText(null);
        }
    }

    public static void resetTapCount() {
        tapCount = 0;
    }
}
