/*
 * Runs a login screen with three routes: account and password, phone number (which asks the server
 * to send a code and hands off to S2iLoginValidateActivity), and WeChat, whose result comes back
 * through a LoginUtil callback. A shared TextWatcher enables the login button only when the inputs
 * meet length rules, and in phone mode it groups the digits 3-4-4 with spaces. attemptLogin guards
 * against repeat taps and checks the network. doLogin then saves the entered values to GlobInfo
 * and builds a Login that requestLogin or requestPhoneLogin sends. A successful account login
 * stores token, role and userId and calls doClientInitRequest; the onSuccess(Object) and onFailure
 * overrides then either finish the screen or clear the stored session.
 */
package com.selvara.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.S2i.s2i.R;
import com.selvara.bean.login.UserBean;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.net.UserLoginRequest;
import com.selvara.net.UserReRegisterRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.Login;
import com.selvara.okhttp.nanogrid.model.User;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.LoginUtil;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;

import base.ui.helper.CameraStateHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 登录的页面
 */
public class S2iLoginActivity extends AbsBaseActivity implements View.OnClickListener {

    private static final String TAG = "S2iLoginActivity";

    /**
     * Built in the constructor with this activity as context; doLogin uses it to create the
     * loading dialog for password logins.
     */
    protected CameraStateHelper dialogHelper;
    /**
     * Non-null only while a password login is pending; dismissLoadingDialog and finishLogin null
     * it so the next doLogin builds a fresh dialog.
     */
    protected Dialog loadingDialog = null;
    private EditText accountInput;
    private EditText passwordInput;
    private RelativeLayout passwordLayout;
    private ImageView pwdToggleImage;
    private ImageView clearPwdImage;
    private ImageView clearAccountImage;
    private Button loginButton;
    private TextView loginModeText;
    private ScrollView scrollView;
    private ImageButton wechatLoginButton;
    /**
     * Trimmed account text captured by doLogin and read by loginWithPassword; in phone mode it
     * still holds the grouping spaces.
     */
    private String accountName;
    /**
     * Starts as the "phoneNumber" intent extra and is overwritten by loginWithPhone with the
     * space-free digits. setLoginMode slices it at 3, 7 and 11, so a non-null value must be at
     * least 11 characters.
     */
    protected String phoneNumber;
    private String password;
    /**
     * Nearest visible sibling above the WeChat tip text, found in onWindowFocusChanged and
     * measured in adjustTipMargin.
     */
    private View childView;

    /**
     * Re-entry guard for attemptLogin; dismissLoadingDialog, finishLogin and a failed phone check
     * set it back to false.
     */
    private boolean loginInProgress = false;
    /**
     * Read from the "S2iSDK" config in readIntentExtras; chooses the back-key branch and is passed
     * to SelvaRaModule.startS2iCamera.
     */
    private boolean sdkMode = true;
    /**
     * Set from the "fromSetting" extra; when true, proceedAfterLogin only returns RESULT_OK
     * instead of starting the camera.
     */
    private boolean fromSettings;
    /**
     * True for account and password, false for phone code; stored as "login_type" 0 or 1 when the
     * user switches.
     */
    private boolean passwordLoginMode = true;
    /**
     * True for 2000 ms after the first back press in handleBackPress; a second press inside that
     * window exits.
     */
    private boolean exitPending = false;
    private boolean passwordVisible = false;
    /**
     * When false, initViews returns at once, so none of the view fields are bound.
     */
    protected boolean backEnabled = true;
    protected boolean firstLogin = false;
    protected boolean fromServerUrl = false;

    public S2iLoginActivity() {
        this.fromSettings = false;
        this.dialogHelper=  new CameraStateHelper(this);
    }

    /**
     * Treats the keyboard as shown when the root view is more than 150dp taller than the visible
     * frame's bottom. It then scrolls to that bottom so the inputs stay in view. Example: root
     * height 2000px and visible bottom 1200px give 800px, above 450px at density 3, so it scrolls
     * to y=1200.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Rect visibleBounds = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);
            final int screenHeightDiff = getWindow().getDecorView().getRootView().getHeight() - visibleBounds.bottom;
            boolean isKeyboardVisible = screenHeightDiff > DisplayUtil.dpToPx(S2iLoginActivity.this, 150.0F);
            if (isKeyboardVisible && scrollView != null) {
                scrollView.scrollTo(0, visibleBounds.bottom);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must run before initViews, because initViews ends in setLoginMode,
        // which reads phoneNumber and passwordLoginMode.
        super.onCreate(savedInstanceState);

        // 监听登录结果回调，共用同一个Activity
        LoginUtil.getInstance().setCallback(new LoginUtil.LoginCallback() {
            @Override
            public void onSuccess(UserBean response) {
                // The WeChat nickname is saved as the login user name before a type-2 Login is
                // built and sent.
                GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_NAME, response.getNickname());
                loginWithWechat(response);
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtil.showToast(msg);
            }
        });

        setContentView(R.layout.activity_s2i_login_s2i);
        readIntentExtras();
        initViews();

        // Tapping the background hides the keyboard. Returning false lets the touch still reach
        // the normal handling.
        findViewById(R.id.login_linear_layout).setOnTouchListener((view, motionEvent) -> {
            RLog.w(TAG, "onTouch");

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();
            if (currentFocus == null) {
                currentFocus = new View(this);
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            return false;
        });

        // When GlobInfo.isPro() is true, the demo credentials are filled in and the login button
        // is clicked right away.
        if (GlobInfo.isPro()) {
            fillDemoAccount();
        }
        // Registered here and removed in onDestroy, so the listener never outlives the activity.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loginInProgress = false;
    }

    @Override
    public void onFailure(int statusCode, String errorMsg) {
        // Clears auto-login, token, role and userId so no partial session is kept after a failed
        // step. resetPasswordOnUiThread then clears the password and, through
        // dismissLoadingDialog, sets loginInProgress back to false on the UI thread.
        super.onFailure(statusCode, errorMsg);
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
        GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, null);
        GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
        GlobInfo.setConfigValue("userId", null);

        loginInProgress = true;
        resetPasswordOnUiThread();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Three cases. If login is optional and this is neither a first login nor a server-URL
        // login, the screen just closes. Otherwise, in SDK mode, the module exits. Otherwise the
        // double-press exit rule applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!Constants.isForceLogin() && !firstLogin && !fromServerUrl) {
                finish();
                return true;
            } else if (sdkMode) {
                S2iClientManager.exitModule();
                finish();
            } else {
                handleBackPress();
            }
        }
        return false;
    }

    @Override
    public void onSuccess(Object result) {
        // proceedAfterLogin runs first so its result or camera start happens before finishLogin
        // dismisses the dialog and closes the screen.
        RLog.i(TAG, "Login clientInit成功");

        super.onSuccess(result);
        proceedAfterLogin();
        finishLogin();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Does something only when a WeChat union id is configured. setLoginMode also calls it
        // directly, because hiding or showing the password row changes which sibling sits above
        // the tip.
        super.onWindowFocusChanged(hasFocus);
        if (!Constants.hasWechatUnionId()) {
            return;
        }

        wechatLoginButton.setVisibility(View.VISIBLE);

        TextView loginTipText = findViewById(R.id.tv_login_type);
        loginTipText.setVisibility(View.VISIBLE);
        LinearLayout linearLayout = (LinearLayout) loginTipText.getParent();
        int index = linearLayout.indexOfChild(loginTipText);
        int offset = 1;
        // Walks backwards from the tip through its LinearLayout siblings until it reaches one that
        // is visible; that view becomes the anchor for the margin calculation.
        while (true) {
            childView = linearLayout.getChildAt(index - offset);
            if (childView.getVisibility() == View.VISIBLE) {
                break;
            }
            offset++;
        }

        // Posted so the margin is computed after layout, when getHeight returns measured sizes
        // rather than 0.
        wechatLoginButton.post(() -> adjustTipMargin(loginTipText));
    }

    /**
     *  按 3-4-4 的格式在电话号码中插入空格
     * @param editable
     */
    private void formatPhoneInput(Editable editable) {
        // Calling setFormattedText triggers the TextWatcher again, which calls this method on the
        // new text. Since index 3 (and 8) is now a space, nothing is inserted and the cycle ends.
        // Example: typing "1381" gives length 4 with char[3]='1', so it becomes "138 1"; "138
        // 12345" has char[8]='5' and becomes "138 1234 5".
        StringBuffer stringBuffer = new StringBuffer(editable);
        if (editable.length() >= 4 && editable.toString().toCharArray()[3] != ' ') {
            stringBuffer.insert(3, ' ');
            setFormattedText(stringBuffer);
        }
        if (editable.length() >= 9 && editable.toString().toCharArray()[8] != ' ') {
            stringBuffer.insert(8, ' ');
            setFormattedText(stringBuffer);
        }
    }

    private boolean handleDeleteKey(View view, int keyCode, KeyEvent keyEvent) {
        // Applies only to DEL in phone mode when the text is 4 or 9 characters long, which is the
        // length right after a group space.
        if (keyCode == KeyEvent.KEYCODE_DEL && !passwordLoginMode && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && accountInput.getSelectionStart() > 0
                && (accountInput.getText().length() == 4 || accountInput.getText().length() == 9)) {
            // Example: with "138 " and the cursor at 4, it removes index 3, leaving "138" with the
            // cursor at 3. Returning false still passes the key on to the default handler.
            int selectionStart = accountInput.getSelectionStart();
            Editable text = accountInput.getText();
            text.delete(selectionStart - 1, selectionStart);
            accountInput.setText(text);
            accountInput.setSelection(selectionStart - 1);
        }
        return false;
    }

    private void adjustTipMargin(TextView loginTipText) {
        LinearLayout.LayoutParams weixinSharedLayout = (LinearLayout.LayoutParams) wechatLoginButton.getLayoutParams();
        int topMargin = weixinSharedLayout.topMargin;
        int buttonHeight = wechatLoginButton.getHeight();
        // y is the space the WeChat button and tip need: button height + its top margin + tip
        // height + 50dp.
        int y = buttonHeight + topMargin + loginTipText.getHeight() + DisplayUtil.dpToPx(this, 50.0F);
        ViewGroup viewGroup = getWindow().findViewById(android.R.id.content);
        int contentHeight = viewGroup.getHeight();
        int[] loc = {0, 0};
        childView.getLocationInWindow(loc);
        // The tip's top margin is whatever remains below the anchor sibling. Example: content
        // 1800, anchor top 900, button 120, margin 20, tip 40, 50dp = 150 give y = 330 and a
        // margin of 570.
        int offset = contentHeight - loc[1] - y;
        ViewGroup.LayoutParams layoutParams = loginTipText.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).topMargin = offset;
        loginTipText.setLayoutParams(layoutParams);
    }

    /**
     *  判断电话号符号的有效性
     * @param phoneNumber
     * @return
     */
    public static boolean isValidPhone(String phoneNumber) {
        // Null or empty input is rejected before the regex runs.
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // String.matches needs the whole string to match: a listed three-digit prefix followed by
        // exactly 8 digits, so 11 digits with no spaces. Example: "13812345678" passes;
        // "12812345678" fails because 12 starts no listed prefix.
        String regex = "(13[0-9]|14[05-679]|15[0-35-9]|16[25-7]|17[0-35-8]|18[0-9]|19[135-9])\\d{8}";
        return phoneNumber.matches(regex);
    }

    /**
     * Shared by the account and password fields; only afterTextChanged does anything.
     */
    protected TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateButtonState(editable);
        }
    };

    /**
     * In phone mode it formats the text and enables the button only at 11 digits once spaces are
     * removed, then returns before the password rules. In password mode the account must be 4 to
     * 16 characters and the password 8 to 16. An empty account in phone mode falls through to
     * those rules and fails the 4-character minimum, so the button stays disabled.
     */
    protected void updateButtonState(Editable editable) {
        if (accountInput.getText().toString().length() > 0) {
            clearAccountImage.setVisibility(View.VISIBLE);

            if (!passwordLoginMode) {
                formatPhoneInput(editable);

                // 手机号满 11 位时登录按钮才可点击
                if (accountInput.getText().toString().trim().replace(" ", "").length() == 11) {
                    loginButton.setClickable(true);
                    loginButton.setAlpha(1f);
                } else {
                    loginButton.setClickable(false);
                    loginButton.setAlpha(0.5f);
                }

                return;
            }
        } else {
            clearAccountImage.setVisibility(View.GONE);
        }
        if (!"".equals(passwordInput.getText().toString())) {
            clearPwdImage.setVisibility(View.VISIBLE);
        } else {
            clearPwdImage.setVisibility(View.GONE);
        }
        if (accountInput.getText().toString().length() >= 4 && accountInput.getText().toString().length() <= 16
                && passwordInput.getText().toString().length() > 7 && passwordInput.getText().toString().length() <= 16) {
            loginButton.setClickable(true);
            loginButton.setAlpha(1f);
        } else {
            loginButton.setClickable(false);
            loginButton.setAlpha(0.5f);
        }
    }

    /**
     * The phone field has a 13-character LengthFilter. If setText is cut short,
     * setSelection(stringBuffer.length()) would point past the end and throw, and that exception
     * is printed and ignored here.
     */
    private void setFormattedText(StringBuffer stringBuffer) {
        try {
            accountInput.setText(stringBuffer.toString());
            accountInput.setSelection(stringBuffer.length());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected void readIntentExtras() {

        // Extras are optional; without them the flags keep their defaults and phoneNumber stays
        // null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            this.fromSettings = bundle.getBoolean("fromSetting");
            this.phoneNumber = bundle.getString("phoneNumber");
            this.firstLogin = bundle.getBoolean("firstLogin", false);
            this.fromServerUrl = bundle.getBoolean("fromServerUrl", false);
        }
        this.sdkMode = GlobInfo.getConfigValue("S2iSDK", S2iClientManager.SDK);
        // Only a stored "login_type" of 1 selects phone mode. A value of 2, written after a WeChat
        // login, opens in password mode.
        passwordLoginMode = GlobInfo.getConfigValue("login_type", 0) != 1;
    }

    private void initViews() {
        if (!this.backEnabled) {
            return;
        }

        this.enableBackBtn();
        ImageButton backButton = (ImageButton) this.findViewById(R.id.navigation_btn_back);
        backButton.setOnClickListener(this);

        // 设置返回键的颜色
        setBackButtonColor(Color.BLACK);

        if (Constants.isForceLogin()) {
            backButton.setVisibility(View.GONE);
        }

        TextView titleText = (TextView) this.findViewById(R.id.page_title);
        titleText.setText(String.format("%s%s", getString(R.string.s2i_welcome_login), getString(R.string.app_name)));

        this.accountInput = (EditText) this.findViewById(R.id.slide_login_et_name);
        this.passwordInput = (EditText) this.findViewById(R.id.slide_login_et_pwd);

        this.passwordLayout = (RelativeLayout) this.findViewById(R.id.password_input_layout);
        this.pwdToggleImage = (ImageView) this.findViewById(R.id.slide_login_img_pwd);
        this.clearPwdImage = (ImageView) this.findViewById(R.id.pwd_delete);
        this.clearAccountImage = (ImageView) this.findViewById(R.id.slide_login_img_username);
        this.loginButton = (Button) this.findViewById(R.id.slide_login_btn_login);
        this.loginModeText = (TextView) this.findViewById(R.id.change_login_mode);
        this.scrollView = findViewById(R.id.scroll);

        if (Constants.hasWechatUnionId()) {
            wechatLoginButton = findViewById(R.id.ib_login_wechat);
        }

        int themeColor = Color.parseColor(GlobInfo.getThemeColor(S2iClientManager.ThisApplication));
        // The button starts disabled and semi-transparent until the TextWatcher sees input that
        // passes the rules.
        loginButton.setAlpha(0.5f);
        loginButton.setClickable(false);
        loginButton.setOnClickListener(this);

        // The cast assumes the button background is a GradientDrawable, so the theme color can be
        // set on it directly.
        GradientDrawable background = (GradientDrawable) loginButton.getBackground();
        background.setColor(themeColor);

        GradientDrawable cursorDrawable = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.s2i_cursor_color);
        if (cursorDrawable != null) {
            cursorDrawable.setColor(themeColor);
        }

        this.accountInput.addTextChangedListener(textWatcher);
        this.accountInput.setOnKeyListener((view, keyCode, keyEvent) -> handleDeleteKey(view, keyCode, keyEvent));

        this.passwordInput.addTextChangedListener(textWatcher);
        this.clearPwdImage.setOnClickListener(this);
        this.clearAccountImage.setOnClickListener(this);
        this.pwdToggleImage.setOnClickListener(this);

        if (Constants.hasWechatUnionId()) {
            wechatLoginButton.setOnClickListener(this);
        }

        this.clearAccountImage.setVisibility(View.GONE);
        this.clearPwdImage.setVisibility(View.GONE);

        // Without phone login enabled, the mode switch is hidden and password mode is forced, even
        // if "login_type" was stored as 1.
        if (Constants.isMobilePhoneLogin()) {
            loginModeText.setVisibility(View.VISIBLE);

        } else {
            loginModeText.setVisibility(View.GONE);
            passwordLoginMode = true;
        }

        this.loginModeText.setOnClickListener(this);
        // true makes setLoginMode clear the stored login name of the mode that is not active.
        setLoginMode(true);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.slide_login_btn_login) {
            // The keyboard is hidden before the login attempt so the dialog and any prompts are
            // not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
            }
            attemptLogin();
        } else if (viewId == R.id.navigation_btn_back) {
            finish();
        } else if (viewId == R.id.slide_login_img_username) {
            this.accountInput.setText("");
            if (passwordLoginMode) {
                this.accountInput.setHint(R.string.s2i_enter_name);
            } else {
                this.accountInput.setHint(R.string.s2i_input_phone);
            }

        } else if (viewId == R.id.slide_login_img_pwd) {
            passwordVisible = !passwordVisible;
            togglePasswordVisibility();
        } else {
            if (viewId == R.id.change_login_mode) {
                // Saving "login_type" makes the next launch open in this mode. false keeps both
                // stored login names.
                passwordLoginMode = !passwordLoginMode;
                passwordVisible = false;

                GlobInfo.setConfigValue("login_type", passwordLoginMode ? 0 : 1);
                setLoginMode(false);
            } else if (viewId == R.id.pwd_delete) {
                this.passwordInput.setText("");
                this.passwordInput.setHint(getString(R.string.s2i_enter_pwd));

                passwordVisible = false;
                pwdToggleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s2i_icon_hide));
            } else if (viewId == R.id.ib_login_wechat) {
                // The outcome arrives through the LoginUtil callback registered in onCreate, which
                // calls loginWithWechat.
                LoginUtil.getInstance().login(this, 0);
            }
        }
    }

    private void togglePasswordVisibility() {
        if (this.passwordVisible) {
            this.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.pwdToggleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s2i_icon_display));
        } else {
            this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.pwdToggleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s2i_icon_hide));
        }
        // Keeps the cursor at the end of the password after the transformation changes.
        this.passwordInput.setSelection(this.passwordInput.getText().length());
    }

    private void setLoginMode(boolean cleanLoginName) {
        // The account field is prefilled with the value that
        // GlobInfo.setLoginNameByLoginType(false) returns. Each setText here also runs the
        // TextWatcher, so the button state is refreshed.
        this.accountInput.setText(GlobInfo.setLoginNameByLoginType(false).trim());
        if (cleanLoginName) {
            if (passwordLoginMode) {
                GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_PHONE, "");
            } else {
                GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_NAME, "");
            }
        }
        this.passwordInput.setText("");
        if (passwordLoginMode) {
            accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});//限制长度
            passwordLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(accountInput.getText().toString())) {
                accountInput.setHint(getString(R.string.s2i_enter_name));
            }
            loginButton.setText(getString(R.string.s2i_login));
            loginModeText.setText(getString(R.string.s2i_login_phone));
            accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
            togglePasswordVisibility();
        } else {
            // 13 = 11 digits plus the two group spaces.
            accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            if (phoneNumber != null) {
                // Example: "13812345678" is shown as "138 1234 5678".
                accountInput.setText(String.format("%s %s %s",
                        phoneNumber.substring(0, 3),
                        phoneNumber.substring(3, 7),
                        phoneNumber.substring(7, 11)));
            } else {
                accountInput.setHint(getString(R.string.s2i_input_phone));
            }
            passwordLayout.setVisibility(View.GONE);
            loginButton.setText(getString(R.string.s2i_get_validate_code));
            loginModeText.setText(getString(R.string.s2i_password_code));
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);

        }
        accountInput.setSelection(accountInput.getText().length());

        if (Constants.hasWechatUnionId()) {
            // The password row's visibility just changed, so the WeChat tip anchor and margin are
            // recomputed.
            onWindowFocusChanged(true);
        }
    }

    /***
     *  Demo中测试用的账号密码
     */
    private void fillDemoAccount() {
        // Both values meet the password-mode length rules (9 and 13 characters), so the
        // TextWatcher enables the button before the click.
        this.accountInput.setText("demo_user");
        this.passwordInput.setText("DEMO_PASSWORD");
        this.loginButton.performClick();
    }

    /***
     *  登录完成后关闭界面
     */
    protected void finishLogin() {
        // Clears the guard and drops the dialog reference before setting RESULT_OK and closing the
        // screen.
        this.loginInProgress = false;
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }

        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     *  尝试登录
     */
    private void attemptLogin() {
        // A tap while a request is pending is ignored. The guard is set only after the network
        // check passes, so an offline tap can be retried.
        if (loginInProgress) {
            return;
        }
        if (!NetUtil.checkNetworkState()) {
            ToastUtil.showToast(getString(R.string.s2i_login_net_disconnect));
            loginInProgress = false;
            return;
        }
        loginInProgress = true;
        doLogin();
    }

    /**
     * 清空密码输入框并关闭加载框
     */
    private void resetPasswordField() {
        this.passwordInput.setText("");
        this.passwordInput.setHint(this.getString(R.string.s2i_enter_pwd));
        this.dismissLoadingDialog();
    }

    /**
     * 在 UI 线程中重置密码输入框
     */
    protected void resetPasswordOnUiThread() {
        // Network callbacks may run off the main thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(() -> this.resetPasswordField());
    }

    /**
     *  根据登录方式发起登录
     */
    private void doLogin() {
        accountName = accountInput.getText().toString().trim();

        // Only password mode shows a loading dialog, and only if none is already open. The
        // credentials are saved to GlobInfo before the request is sent.
        if (passwordLoginMode) {
            if (this.loadingDialog == null) {
                this.loadingDialog = dialogHelper.createLoadingDialog(this.getString(R.string.s2i_login_in_android));
                loadingDialog.show();
            }
            password = passwordInput.getText().toString().trim();

            GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_NAME, accountName);
            GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_PWD, password);

            loginWithPassword();
        } else {
            // The phone number is saved as typed, still containing its group spaces.
            GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_PHONE, accountName);

            loginWithPhone();
        }


    }

    /**
     * 校验输入的手机号后请求发送验证码
     */
    private void loginWithPhone() {
        Login login = new Login();
        // Spaces are stripped so isValidPhone sees 11 bare digits. An invalid number releases the
        // guard so the user can correct it and retry.
        phoneNumber = accountInput.getText().toString().trim().replace(" ", "");
        if (!isValidPhone(phoneNumber)) {
            ToastUtil.showToast(getString(R.string.s2i_validate_phone));
            loginInProgress = false;
            return;
        }
        login.setMobileNumber(phoneNumber);
        requestPhoneLogin(login);
    }

    /**
     * 根据用户昵称, 密码利用了password模式进行登录, 获取Login实例
     */
    private void loginWithPassword() {

        Login login = new Login();
        login.setUsername(accountName);
        login.setPassword(password);
        // Type 0 is account and password; requestLogin stores it as "login_type" on success.
        login.setType(0);
        requestLogin(login, 0);
    }

    /**
     * 微信登录方式
     * @param response
     */
    private void loginWithWechat(UserBean response) {

        Login login = new Login();
        // Type 2 marks a WeChat login; a 422 failure uses the openid set below to offer
        // reactivation.
        login.setType(2);
        login.setCity(response.getCity());
        login.setCountry(response.getCountry());
        login.setNickname(response.getNickname());
        login.setProvince(response.getProvince());
        // A UserBean sex of 0 is sent as 2; any other value is sent as 1.
        login.setSex(response.getSex() == 0 ? 2 : 1);
        login.setWechatOpenid(response.getId());

        requestLogin(login, 2);
    }


    protected void proceedAfterLogin() {
        // Opened from settings or a server URL, it just returns RESULT_OK. Otherwise the camera
        // starts only under force-login, a first login, or the only-OTG mode.
        if (this.fromSettings || fromServerUrl) {
            this.setResult(RESULT_OK);
            this.finish();
        } else {
            if (Constants.isForceLogin() || firstLogin || Constants.getOtgMode() == Constants.otgMode.ONLY_OTG_MODE) {
                SelvaRaModule.startS2iCamera(sdkMode);
            }
        }
    }

    protected void handleBackPress() {
        // The first press shows a hint and starts a 2000 ms Timer that clears exitPending on the
        // timer's thread; a press inside that window exits the whole process.
        if (!exitPending) {
            exitPending = true;
            ToastUtil.showToast(getString(R.string.s2i_msg_exit));
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                    timer.cancel();
                }
            }, 2000);
        } else {
            S2iClientManager.exit();
            System.exit(0);
            finish();
        }
    }

    // 通用登录请求方法
    protected void requestLogin(Login login, int loginType) {
        // The request is added to the shared S2iClientManager.runningRequestQueue before it is
        // sent.
        UserLoginRequest userLoginRequest = new UserLoginRequest(login);
        S2iClientManager.runningRequestQueue.add(userLoginRequest);
        userLoginRequest.login(new HttpClientCallback<Login>() {
            @Override
            public void onSuccess(Login login) {
                GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, true);
                GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, login.getToken());
                if (login.getUser() != null && login.getUser().getRole() != null) {
                    // The role is stored only when both the user and its role are present, as the
                    // role id cast to int.
                    GlobInfo.setConfigValue(GlobInfo.USER_ROLE, (int) login.getUser().getRole().getId());
                }

                // 当前登录方式
                GlobInfo.setConfigValue("login_type", loginType);

                if (login.getUser() != null) {
                    GlobInfo.setConfigValue("userId", String.valueOf(login.getUser().getId()));
                }

                loginInProgress = true;
                ToastUtil.showToast(getString(R.string.s2i_login_success));
                // loginInProgress stays true while doClientInitRequest runs, so repeat taps are
                // still blocked.
                doClientInitRequest();
            }

            @Override
            public void onFailure(int code, String s) {
                // 重置登录类型信息
                GlobInfo.setConfigValue("login_type", 0);
                GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
                GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "");
                GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
                GlobInfo.setConfigValue("userId", "");

                runOnUiThread(() -> {
                    // login here is the Login that was sent, so its openid is what gets
                    // reactivated.
                    if (loginType == 2 && code == 422) {
                        // 询问用户是否重新激活账号
                        showActivateDialog(loginType, login.getWechatOpenid());
                    } else {
                        GlobInfo.createLoupeTipDialog(S2iLoginActivity.this,
                                getString(R.string.s2i_detect_permission_title),
                                NetUtil.getHttpStatusCodePromptInfo(code));
                    }
                });

                resetPasswordOnUiThread();
            }
        });
    }

    /**
     * 根据电话号码进行登录, 获取Login实例
     */
    protected void requestPhoneLogin(Login login) {

        UserLoginRequest userLoginRequest = new UserLoginRequest(login);
        S2iClientManager.runningRequestQueue.add(userLoginRequest);
        userLoginRequest.login(new HttpClientCallback<Login>() {
            @Override
            public void onSuccess(Login login) {
                // The digits are passed without spaces to the validation screen, which receives
                // them as its "phoneNumber" extra.
                String accountPhone = accountInput != null ? accountInput.getText().toString().trim().replace(" ", "") : "";

                startNextActivity(S2iLoginValidateActivity.class, accountPhone);
            }

            @Override
            public void onFailure(int code, String s) {
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    if (code == 422) {
                        // Type 1 makes activateAccount send the number as a mobile phone.
                        showActivateDialog(1, phoneNumber);
                    } else {
                        GlobInfo.createLoupeTipDialog(S2iLoginActivity.this,
                                getString(R.string.s2i_detect_permission_title),
                                NetUtil.getHttpStatusCodePromptInfo(code));
                    }
                });
            }
        });
    }

    /*
     * 跳到下一个Activity
     * @param tempClass
     * @param testMessage
     */
    protected void startNextActivity(Class tempClass, String testMessage) {
        // The same flags are forwarded so the next screen can pick the same route after login.
        // This screen finishes, so back will not return to it.
        Intent intent = new Intent();
        intent.setClass(this, tempClass);
        intent.putExtra("fromSetting", this.fromSettings);
        intent.putExtra("phoneNumber", testMessage);
        intent.putExtra("firstLogin", firstLogin);
        intent.putExtra("fromServerUrl", fromServerUrl);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * 提示用户激活账号
     */
    private void showActivateDialog(int loginType, String account) {
        // Cancel only closes the dialog; confirm sends the reactivation request.
        new AlertDialog.Builder(this, R.style.dialog_uvc)
                .setMessage(R.string.s2i_account_activate_again)
                .setPositiveButton(R.string.s2i_btn_confirm, (dialog, which) -> activateAccount(loginType, account, dialog, which))
                .setNegativeButton(R.string.s2i_btn_cancel, null)
                .show();
    }

    /**
     * 根据登录账号激活账号
     */
    private void activateAccount(int loginType, String account, DialogInterface dialog, int which) {
        User user = new User();
        // Type 1 sends the account as a phone number; any other type sends it as a WeChat openid.
        // The result is shown only as a toast, and the login is not retried.
        if (loginType == 1) {
            user.setMobilephone(account);
        } else {
            user.setWechatOpenid(account);
        }
        UserReRegisterRequest reRegisterRequest = new UserReRegisterRequest(user);
        reRegisterRequest.requestReRegister(new HttpClientCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ToastUtil.showToast(R.string.s2i_account_activate_succeeded);
            }

            @Override
            public void onFailure(int code, String s) {
                if (code == 422) {
                    ToastUtil.showToast(R.string.s2i_activation_failed_422);
                } else {
                    ToastUtil.showToast(R.string.s2i_account_activate_failed);
                }
            }
        });
    }
}
