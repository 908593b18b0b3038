/*
 * Drives the settings screen: it shows or hides rows from stored configuration and build flags,
 * opens the matching screen for each row tapped, and handles logging out. onCreate registers the
 * two result launchers, and each onResume re-inflates the layout and re-runs init, so every view
 * field and listener is rebuilt from current configuration values. Logging out goes through a
 * confirmation dialog that clears the stored login values and calls doClientInitRequest; the
 * overridden onSuccess and onFailure callbacks then either finish the logout on the UI thread or
 * restore the auto-login flag.
 */
package com.selvara.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.core.update.CacheCleaner;

import com.S2i.s2i.R;
import com.selvara.fragment.S2iHistoryActivity;
import com.selvara.main.S2iClientManager;
import com.selvara.util.Constants;
import com.selvara.util.DebugKeyHelper;
import com.selvara.util.GlobInfo;
import com.selvara.util.LanguageUtil;
import com.selvara.util.RLog;
import com.selvara.util.StringUtils;
import com.selvara.util.ToastUtil;
import com.selvara.view.BadgeView;

/**
 * 设置
 */
public class S2iSettingActivity extends AbsBaseActivity implements View.OnClickListener {

    private static final String logTag = "S2iSettingActivity";
    private TextView clearButton;
    private TextView versionText;
    /**
     * Replaced with a new instance on every onResume; the clear row's click handler relies on it
     * being set there.
     */
    private CacheCleaner cacheCleaner = null;
    private TextView userNameView;
    private TextView userStateView;
    /**
     * Non-null only between showExitDialog building the dialog and one of the dismiss paths, which
     * all reset it to null so the next request builds a fresh dialog.
     */
    private AlertDialog exitDialog;
    /**
     * Both launchers are registered in onCreate, because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> loginLauncher;
    private ActivityResultLauncher<Intent> accountSafetyLauncher;
    private TextView accountSafetyView;

    private void showExitDialog() {
        // While a dialog is held, further calls do nothing, so repeated taps cannot stack dialogs.
        if (exitDialog == null) {
            RelativeLayout rl_exit = (RelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_s2i_exit_confirm, new LinearLayout(this), false).findViewById(R.id.rl_exit);
            exitDialog = new AlertDialog.Builder(this).create();
            // show() comes before setContentView so the custom layout replaces the AlertDialog's
            // default content instead of being replaced when the dialog creates its window.
            exitDialog.show();
            exitDialog.setContentView(rl_exit);
            exitDialog.setCanceledOnTouchOutside(false);
            Button btn_ok = (Button) rl_exit.findViewById(R.id.grain_tip_btn_ok);
            Button btn_cancel = (Button) rl_exit.findViewById(R.id.grain_tip_btn_cancel);
            btn_cancel.setOnClickListener((View v) -> {
                onExitDialogCancel(v);
            });
            btn_ok.setOnClickListener((View v) -> {
                onExitDialogConfirm(v);
            });
        }
    }

    /**
     * Time of the last accepted click, in epoch milliseconds. Starting at 0 means the first click
     * always passes.
     */
    private long lastClickTime = 0;

    // 两次点击间隔超过 1 秒才处理
    private boolean shouldHandleClick() {
        // Rejected clicks leave the timestamp unchanged. With lastClickTime at 5000, a click at
        // 5800 differs by 800 and is dropped, while a click at 6001 differs by 1001, passes and
        // moves the stamp to 6001.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    private void updateVersionText() {
        String visibleVersion = getResources().getText(R.string.s2i_version).toString() + " " + GlobInfo.getNativeVersionName(this);
        if (GlobInfo.isDebug()) {
            // Debug builds also append the native version code and a fixed SDK version string in
            // parentheses.
            visibleVersion += " (" + Integer.valueOf(GlobInfo.getNativeVersionCode(this)).toString() + " " + getResources().getString(R.string.s2i_debug_sdk_version_android) + " 4.14.0)";
        }
        versionText.setText(visibleVersion);
    }

    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // The null check matters because the launcher exists from onCreate, but this view is
            // only assigned when init runs in onResume.
            if (accountSafetyView != null) {
                accountSafetyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onAccountSafetyResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        // Only a successful result in force-login mode reopens the login screen and exits the
        // module; any other result leaves the settings screen as it is.
        if (resultCode == Activity.RESULT_OK && Constants.isForceLogin()) {
            Intent iLogin = new Intent(this, S2iLoginActivity.class);
            startActivity(iLogin);
            S2iClientManager.exitModule();
        }
    }

    private void onExitDialogConfirm(View v) {
        if (exitDialog != null) {
            // While the inherited isConnected flag is set, logout is refused and the dialog stays
            // open.
            if (isConnected) {
                ToastUtil.showToast(R.string.s2i_uvc_disconnect_tip_android);
                return;
            }
            exitDialog.dismiss();
            exitDialog = null;
        }
        userNameView.setText(null);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.s2i_right_arrow);
        if (drawable != null) {
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        userNameView.setCompoundDrawables(null, null, drawable, null);
        // Clears the stored login state: auto-login off, token and user id emptied, role reset to
        // 0. doClientInitRequest is then issued without a user.
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
        GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "");
        GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
        GlobInfo.setConfigValue("userId", "");
        doClientInitRequest();
        accountSafetyView.setVisibility(View.GONE);
    }


    private void init() {
        LinearLayout ll_recommended_modules = findViewById(R.id.ll_recommended_modules);
        View openLicenses = findViewById(R.id.openLicenses);
        openLicenses.setOnClickListener(this);
        setCustomTitle(getString(R.string.s2i_settings));
        enableBackBtn();
        // The title text colour from configuration is parsed with Color.parseColor, which throws
        // on a malformed value; onResume catches and prints any exception from init.
        setBackButtonColor(Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication)));

        // This variable holds the history row, not the help row; outside debug builds it is hidden
        // when the history status flag is set.
        TextView helpButton = findViewById(R.id.history);
        helpButton.setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
//      加载显示工业模块隐藏 使用帮助
        if (Constants.getOtgMode() == Constants.otgMode.ONLY_OTG_MODE) {
            findViewById(R.id.help).setVisibility(View.GONE);
        }
        RLog.i(logTag, "getShowAboutAndProtocol " + GlobInfo.getShowAboutAndProtocol(S2iClientManager.ThisApplication));
        findViewById(R.id.ContactUs).setOnClickListener(this);
        findViewById(R.id.c_MZSM).setOnClickListener(this);
        if (TextUtils.isEmpty(GlobInfo.getPrivacyUrl(this))) {
            findViewById(R.id.c_MZSM).setVisibility(View.GONE);
        }
        findViewById(R.id.user_agreement_in).setOnClickListener(this);
        if (TextUtils.isEmpty(GlobInfo.getUserAgreement(this))) {
            findViewById(R.id.user_agreement_in).setVisibility(View.GONE);
        }
        if (!GlobInfo.getShowAboutAndProtocol(S2iClientManager.ThisApplication)) {
            findViewById(R.id.ContactUs).setVisibility(View.GONE);
            findViewById(R.id.line6).setVisibility(View.GONE);
        }
        updateLanguageText();
        if (!GlobInfo.isDebug() && GlobInfo.getHistoryStatus(S2iClientManager.ThisApplication)) {
            helpButton.setVisibility(View.GONE);
        }
        clearButton = findViewById(R.id.clear);
        findViewById(R.id.language).setOnClickListener(this);
        versionText = findViewById(R.id.c_version);
        LinearLayout loginLayout = findViewById(R.id.ll_login);
        userNameView = findViewById(R.id.tv_user_name);
        userStateView = findViewById(R.id.tv_user_state);
        versionText.setOnClickListener(this);
        // Without login support, the login row and its divider are hidden. Otherwise a stored
        // auto-login shows the user name with no arrow and a log-out label.
        if (!Constants.isLogin()) {
            findViewById(R.id.line5).setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
        } else {
            if (GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false)) {
                userStateView.setText(R.string.s2i_log_out);
                userNameView.setText(GlobInfo.setLoginNameByLoginType(true));
                userNameView.setCompoundDrawables(null, null, null, null);
            }
            loginLayout.setOnClickListener((View v) -> {
                onUserInfoClick(v);
            });
        }

        updateVersionText();

        clearButton.setOnClickListener(this);
        String url = GlobInfo.getFeedbackUrl(this);
        LinearLayout ll_questionnaire = findViewById(R.id.ll_questionnaire);
        if (ll_questionnaire != null) {
            // The feedback row needs a non-empty URL that passes StringUtils.isValidUrl. When it
            // is hidden, line_margin_top is hidden as well, though the block below may show it
            // again.
            if (!TextUtils.isEmpty(url) && StringUtils.isValidUrl(url)) {
                ll_questionnaire.setVisibility(View.VISIBLE);
                ll_questionnaire.setOnClickListener(this);
                findViewById(R.id.line7).setVisibility(View.VISIBLE);

            } else {
                ll_questionnaire.setVisibility(View.GONE);
                findViewById(R.id.line7).setVisibility(View.GONE);
                findViewById(R.id.line_margin_top).setVisibility(View.GONE);
            }
        }
        if (ll_recommended_modules != null) {
            if (!TextUtils.isEmpty(Constants.getSupportUrl()) && StringUtils.isValidUrl(Constants.getSupportUrl())) {
                ll_recommended_modules.setVisibility(View.VISIBLE);
                // line_margin_top is shown only when the recommended row is the first visible
                // entry. If the questionnaire row is visible, its own divider already separates
                // them, so the margin is hidden.
                if (ll_questionnaire == null || ll_questionnaire.getVisibility() != View.VISIBLE) {
                    findViewById(R.id.line_margin_top).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.line_margin_top).setVisibility(View.GONE);
                }
                ll_recommended_modules.setOnClickListener(this);
            } else {
                ll_recommended_modules.setVisibility(View.GONE);
            }
        }
        accountSafetyView = findViewById(R.id.tv_account_and_safety);
        // Uses the same condition as the logged-in branch above, so account and safety is
        // reachable only while logged in.
        if (Constants.isLogin() && GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false)) {
            accountSafetyView.setVisibility(View.VISIBLE);
            accountSafetyView.setOnClickListener(this);
        } else {
            accountSafetyView.setVisibility(View.GONE);
        }
    }

    private void updateLanguageText() {
        // Hides the language row when multi-language is off. Otherwise it shows the current
        // language's label, and any language without its own case falls back to English.
        if (!Constants.isMultiLanguage()) {
            findViewById(R.id.language).setVisibility(View.GONE);

        } else {
            findViewById(R.id.language).setVisibility(View.VISIBLE);
            switch (LanguageUtil.getCurrentLanguage()) {
                case S2I_LANGUAGE_ZH:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_chinese));
                    break;
                case S2I_LANGUAGE_EN:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_english));
                    break;
                case S2I_LANGUAGE_FR:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_french));
                    break;
                case S2I_LANGUAGE_DE:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_german));
                    break;
                case S2I_LANGUAGE_JP:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_japanese));
                    break;
                default:
                    ((TextView) findViewById(R.id.language_view)).setText(getApplicationContext().getText(R.string.s2i_settings_language_english));
                    break;
            }

        }

    }


    private void onLogoutComplete() {
        userStateView.setText(R.string.s2i_settings_user_login);
        updateLanguageText();
        // In force-login mode a finished logout leaves settings: the module exits, the login
        // screen opens and this activity finishes.
        if (Constants.isForceLogin()) {
            S2iClientManager.exitModule();
            Intent i = new Intent();
            i.setClass(this, S2iLoginActivity.class);
            startActivity(i);
            this.finish();
        }
    }


    @Override
    public void onFailure(int errorCode, String errorMsg) {
        super.onFailure(errorCode, errorMsg);
        // Restores the auto-login flag that onExitDialogConfirm cleared, so a failed request
        // leaves the user marked as logged in.
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, true);
    }

    public void showClearBadge() {
        // Creates a new BadgeView on every call. onResume calls this each time the update check
        // passes, and each call targets the freshly inflated clear button.
        BadgeView badge = new BadgeView(this);
        badge.setTargetView(clearButton);
        badge.setText("");
        badge.setTextSize(10f);
//设置位置,可以设置上下左右方向以及中间。
        badge.setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBadgeMargin(0, 0, 20, 0);
        badge.setBackground(15, ContextCompat.getColor(this, R.color.red));
    }

    @Override
    public void onClick(View v) {
        // shouldHandleClick is evaluated first, so the version row still updates the throttle
        // timestamp but is never blocked. This lets the rapid taps counted by
        // DebugKeyHelper.tapDebugEntry all get through.
        if (!shouldHandleClick() && v.getId() != R.id.c_version) {
            return;
        }
        if (v.getId() == R.id.help) {
            Constants.startHelpActivity(this);
        } else if (v.getId() == R.id.clear) {
            cacheCleaner.clean();
        } else if (v.getId() == R.id.language) {
            Intent i = new Intent(S2iSettingActivity.this, S2iLanguageActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.c_MZSM) {
            Intent i = new Intent();
            i.setClass(this, S2iProtocolActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.user_agreement_in) {
            Intent mIntent = new Intent();
            // The title is passed as a string resource id (an int extra), and the URL as a string
            // extra.
            mIntent.putExtra("webSiteTitle", R.string.s2i_user_agreement);
            String home = GlobInfo.getUserAgreement(this);
            mIntent.putExtra("webSiteUrl", home);
            mIntent.setClass(this, S2iWebViewActivity.class);
            startActivity(mIntent);

        } else if (v.getId() == R.id.ContactUs) {
            Intent i = new Intent();
            i.setClass(this, S2iContactActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.history) {
            Intent i = new Intent();
            i.setClass(this, S2iHistoryActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.c_version) {
            DebugKeyHelper.tapDebugEntry(this);
        } else if (v.getId() == R.id.ll_questionnaire) {
            Intent mIntent = new Intent(this, S2iWebViewActivity.class);
            mIntent.putExtra("webSiteTitle", R.string.s2i_questionnaire);
            mIntent.putExtra("webSiteUrl", GlobInfo.getFeedbackUrl(this));
            startActivity(mIntent);

        } else if (v.getId() == R.id.openLicenses) {
            Intent i = new Intent();
            i.setClass(this, S2iOpenSourceLicensesActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.ll_recommended_modules) {
            Intent i = new Intent();
            i.setClass(this, S2iWebViewActivity.class);
            i.putExtra("webSiteTitle", R.string.s2i_recommended_modules);
            i.putExtra("webSiteUrl", Constants.getSupportUrl());
            startActivity(i);
        } else if (v == accountSafetyView) {
            accountSafetyLauncher.launch(new Intent(this, S2iAccountSafetyActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        S2iClientManager.addActivity(this);
        // Clears the inherited activityContext field before the launchers are registered.
        activityContext = null;
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onLoginResult(result);
        });
        accountSafetyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onAccountSafetyResult(result);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the version-tap counter so a partial tap sequence does not carry over to the next
        // visit. Dismissing the dialog here keeps its window from outliving the activity.
        DebugKeyHelper.resetTapCount();
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-inflating on every resume discards the previous views, so changes made on other
        // screens, such as the language, appear on return.
        setContentView(R.layout.fragment_s2i_about);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacheCleaner = new CacheCleaner(this);

        // The clear row and its two dividers are shown only when GlobInfo.checkVersion passes for
        // the service version code and update badges are enabled; otherwise only the clear row is
        // hidden.
        if (GlobInfo.checkVersion(this, GlobInfo.getServiceVersionCode())
                && Constants.isUpdateBadge()) {
            clearButton.setVisibility(View.VISIBLE);
            findViewById(R.id.line6).setVisibility(View.VISIBLE);
            findViewById(R.id.line5).setVisibility(View.VISIBLE);
            showClearBadge();
        } else {
            clearButton.setVisibility(View.GONE);
        }

        updateVersionText();
    }

    @Override
    public void onSuccess(Object obj) {
        super.onSuccess(obj);
        // Empties the stored password, then runs onLogoutComplete through runOnUiThread so its
        // view updates happen on the main thread, whichever thread delivers this callback.
        GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_PWD, "");
        runOnUiThread(this::onLogoutComplete);
    }

    private void onUserInfoClick(View v) {
        boolean isUserLogin = GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
        if (isUserLogin) {
            // A logged-in user is refused logout while connected. A logged-out user gets the login
            // screen with fromSetting set, and a successful result reveals account and safety
            // through onLoginResult.
            if (isConnected) {
                ToastUtil.showToast(R.string.s2i_uvc_disconnect_tip_android);
                return;
            }
            showExitDialog();
        } else {
            Intent toLogin = new Intent();
            toLogin.putExtra("fromSetting", true);
            toLogin.setClass(S2iSettingActivity.this, S2iLoginActivity.class);
            loginLauncher.launch(toLogin);
        }
    }

    private void onExitDialogCancel(View v) {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }
}
