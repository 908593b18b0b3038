/*
 * Lets the user type a four-digit SMS code for the current phone number and logs in with it.
 * onCreate sets up the views, then startCountdown shows the number, starts a 60-second resend
 * timer and attaches text, key and focus listeners to the four fields. The parent's
 * updateButtonState hook runs submitIfComplete, which focuses the first empty field or, once all
 * four hold a digit, sends a type-1 login. Delete presses and focus gains clear the last filled
 * digit, and the resend button asks the parent to send a new code.
 */
package com.selvara.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.okhttp.nanogrid.model.Login;
import com.selvara.util.MainHandler;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;

/**
 * 输入验证码页面
 */

public class S2iLoginValidateActivity extends S2iLoginActivity implements View.OnClickListener {


    private static final String TAG4 = S2iLoginValidateActivity.class.getSimpleName();

    private TextView phoneText;
    private TextView getCodeButton;

    private EditText digitOne;
    private EditText digitTwo;
    private EditText digitThree;
    private EditText digitFour;
    /**
     * The same four fields in on-screen order; the clearing and submit loops rely on this
     * left-to-right order.
     */
    private EditText[] digitInputs;

    /**
     * Wall-clock time of the most recent clear by clearLastDigit, used to keep clears at least 100
     * ms apart.
     */
    private long lastClearTime;
    /**
     * Kept so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Both listeners are built once and shared by all four fields; the handlers act on the whole
     * row of fields, not on the view passed in.
     */
    private final View.OnKeyListener keyListener =
            (view, keyCode, event) -> S2iLoginValidateActivity.this.onDigitKey(view, keyCode, event);
    private final View.OnFocusChangeListener focusListener =
            (view, hasFocus) -> S2iLoginValidateActivity.this.onEditFocusChanged(view, hasFocus);

    private void initViews() {
        enableBackBtn();

        ((ImageButton) findViewById(R.id.navigation_btn_back)).setOnClickListener(this);
        setBackButtonColor(Color.BLACK);

        phoneText = findViewById(R.id.show_phone_num);
        getCodeButton = findViewById(R.id.get_validate_code);

        digitOne = findViewById(R.id.validate_num_one);
        digitTwo = findViewById(R.id.validate_num_two);
        digitThree = findViewById(R.id.validate_num_three);
        digitFour = findViewById(R.id.validate_num_four);

        digitInputs = new EditText[]{digitOne, digitTwo, digitThree, digitFour};
    }

    /**
     * Walks back from the fourth field and empties only the last one that holds text, then gives
     * it cursor and focus. Example: with 7, 3, empty, empty it clears the 3 and focuses the second
     * field. The 100 ms gap keeps calls that arrive close together, such as a key's down and up
     * events, which are not told apart here, from emptying two fields. When no field holds text,
     * nothing changes.
     */
    private void clearLastDigit() {
        long now = System.currentTimeMillis();
        for (int i = digitInputs.length - 1; i >= 0; i--) {
            EditText current = digitInputs[i];
            if (current.getText().length() >= 1 && now - lastClearTime > 100) {
                current.setText("");
                current.setCursorVisible(true);
                current.requestFocus();
                lastClearTime = now;
                break;
            }
        }
    }

    /**
     * Checks the fields left to right. The first empty one gets the cursor and focus, and the
     * method stops there; filled ones lose their cursor. With all four filled, e.g. 1, 2, 3, 4,
     * the trimmed digits join into "1234", which goes out through the parent's requestLogin as the
     * password of a type-1 login for phoneNumber.
     */
    private void submitIfComplete() {
        for (EditText digit : digitInputs) {
            if (digit.getText().length() < 1) {
                digit.setCursorVisible(true);
                digit.requestFocus();
                return;
            }
            digit.setCursorVisible(false);
        }

        if (digitFour.getText().length() > 0) {
            String pwd = digitOne.getText().toString().trim()
                    + digitTwo.getText().toString().trim()
                    + digitThree.getText().toString().trim()
                    + digitFour.getText().toString().trim();
            Login param = new Login();
            param.setUsername(phoneNumber);
            param.setPassword(pwd);
            param.setType(1);
            requestLogin(param, 1);
        }
    }

    /**
     * Asks the parent's requestPhoneLogin to send a new code to the same number.
     */
    private void requestCode() {
        Login info = new Login();
        info.setMobileNumber(phoneNumber);
        requestPhoneLogin(info);
    }

    /**
     * On this screen the parent's next-screen step only confirms that the SMS went out (and closes
     * the resend's loading dialog); it does not leave the page.
     */
    @Override
    protected void startNextActivity(Class nextActivityClass, String phoneNumber) {
        // Dismissal goes through runOnUiThread, so it runs on the UI thread whichever thread
        // reaches this override.
        runOnUiThread(this::dismissLoadingDialog);
        ToastUtil.showToast(getString(R.string.s2i_sms_send_android));
    }

    /**
     * phoneNumber must have at least 11 characters: it is shown as characters 0-2, 3-6 and 7-10
     * with spaces between, and a shorter value makes substring throw.
     */
    private void startCountdown() {
        String title = String.format("%s %s %s %s", getString(R.string.s2i_code_send)
                , phoneNumber.substring(0, 3), phoneNumber.substring(3, 7),
                phoneNumber.substring(7, 11));
        phoneText.setText(title);

        // Counts down 60 s in 1 s ticks; each tick shows the whole seconds left on the resend
        // button, e.g. 59000 ms remaining reads as 59.
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onFinish() {
                getCodeButton.setText(getString(R.string.s2i_re_get));
                // This code attaches the resend click handler only here, after the full 60 seconds
                // have run.
                getCodeButton.setOnClickListener(S2iLoginValidateActivity.this);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                RLog.i(TAG4, "time ： " + (millisUntilFinished / 1000));
                getCodeButton.setText(String.format(getString(R.string.s2i_re_get_code_android),
                        String.valueOf(millisUntilFinished / 1000)));
            }
        }.start();

        // textWatcher comes from the parent; the key and focus listeners route to onDigitKey and
        // onEditFocusChanged.
        digitOne.addTextChangedListener(textWatcher);
        digitOne.setOnKeyListener(keyListener);
        digitOne.setOnFocusChangeListener(focusListener);

        digitTwo.addTextChangedListener(textWatcher);
        digitTwo.setOnKeyListener(keyListener);
        digitTwo.setOnFocusChangeListener(focusListener);

        digitThree.addTextChangedListener(textWatcher);
        digitThree.setOnKeyListener(keyListener);
        digitThree.setOnFocusChangeListener(focusListener);

        digitFour.addTextChangedListener(textWatcher);
        digitFour.setOnKeyListener(keyListener);
        digitFour.setOnFocusChangeListener(focusListener);

        // The service lookup can return null, so the keyboard is requested for the first field
        // only when the service exists.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.showSoftInput(digitOne, 0);
    }

    /**
     * Empties all four fields and closes the loading dialog.
     */
    private void clearInputs() {
        for (EditText digit : digitInputs)
            digit.setText("");
        dismissLoadingDialog();
    }

    /**
     * Returns false for every key, so the field still handles the key itself after a delete has
     * cleared the last filled digit.
     */
    private boolean onDigitKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            clearLastDigit();
        }
        return false;
    }

    @Override
    protected void resetPasswordOnUiThread() {
        // Posted through MainHandler's handler instead of being run directly, so the clearing runs
        // from that handler's queue rather than on the caller's thread.
        MainHandler.getHandler().post(this::clearInputs);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.navigation_btn_back) {
            // back goes through the parent's navigation, not the toast override above
            super.startNextActivity(S2iLoginActivity.class, phoneNumber);
        } else if (id == R.id.get_validate_code) {
            // A dialog is created and shown only when none is held yet; an existing one is left as
            // it is.
            if (loadingDialog == null) {
                loadingDialog = dialogHelper.createLoadingDialog(getString(R.string.s2i_login_in_android));
                loadingDialog.show();
            }
            requestCode();
            // After the fields are emptied, submitIfComplete finds the first one empty and only
            // moves the cursor and focus there; no login is sent.
            for (EditText digit : digitInputs)
                digit.setText("");
            submitIfComplete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag already reads false while the parent's setup
        // runs.
        backEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_login_validate);
        readIntentExtras();
        // initViews must come before startCountdown, which uses the views it finds.
        initViews();
        startCountdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key replays the on-screen back button, so both take the parent's
            // navigation back to S2iLoginActivity. Every key returns false, and super is not
            // called.
            findViewById(R.id.navigation_btn_back).callOnClick();
        }
        return false;
    }

    /**
     * Empty, so no inherited window-focus handling runs on this screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    protected void onDestroy() {
        // Cancelled so its tick and finish callbacks no longer write to the button after
        // destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void updateButtonState(Editable s) {
        // Each call re-runs submitIfComplete, whatever the Editable holds.
        submitIfComplete();
    }

    /**
     * Acts only when a field gains focus and its view is not marked dirty; it then clears the last
     * filled digit, as a delete press would.
     */
    private void onEditFocusChanged(View view, boolean b) {
        if (!b || view.isDirty())
            return;

        clearLastDigit();
    }
}
