/*
 * Runs the client initialization screen. It checks that a web service token and URL are
 * configured, walks through the permission requests with InitPermissions, and then sends the
 * client-init request while an animated progress view fills. Progress is shared state: each
 * granted permission result adds 5 points, and a 10-second countdown raises the percentage while
 * the request runs. On success, a 2-second animation completes the fill, the camera is launched
 * and the screen closes. Timeout, no network or a request error shows the failure state, after
 * which a tap on the root layout restarts from the permission step.
 */
package com.selvara.activity;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;
import com.selvara.view.WaveLoadingView;

import java.util.Random;

/**
 * 初始化界面
 */
public class S2iInitializeActivity extends AbsBaseActivity implements HttpClientCallback {

    /**
     * Passed to S2iClientManager.startS2iCamera on launch. init replaces it with the stored S2iSDK
     * config value.
     */
    private boolean isSdkEnabled = true;
    /**
     * Percentage reached before the request, built up from permission grants. The countdown adds
     * to it, and the failure state resets it to 0.
     */
    private int progress = 0;
    private CountDownTimer timer;
    /**
     * Countdown time scaled by the share of progress still left after the permission grants.
     * completeInit uses it to choose between animating to 100% and jumping straight there.
     */
    private long elapsedMillis;
    /**
     * Set after a 467 response so that the next init request carries the conflict. It is cleared
     * as soon as that request has been sent.
     */
    private boolean uuidConflict = false;

    // 错误信息
    private String errorMessage;

    private ConstraintLayout rootLayout; // 根布局
    private WaveLoadingView progressView; // 进度条
    private TextView hintText; // 提示信息文本
    private ImageView failIcon; // 失败图标

    private void setProgressFull() {
        progressView.setProgressValue(110);
        progressView.setCenterTitle("100%");
    }

    private void completeInit() {
        // When the scaled elapsed time is 2000 ms or less, the 2-second fill animation plays.
        // Longer waits skip the animation and launch at once.
        if (elapsedMillis <= 2000) {
            startProgressAnimation();
        } else {
            cancelTimer();
            setProgressFull();
            launchCameraAndFinish();
        }
    }

    private void showInitFailure() {
        progress = 0;
        progressView.setVisibility(View.INVISIBLE);
        failIcon.setVisibility(View.VISIBLE);
        // An empty message means no specific text was set, so the generic failure text is shown
        // together with a network-error toast.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.s2i_initialize_fail);
            ToastUtil.showToast(R.string.s2i_net_connect_error);
        }
        hintText.setText(errorMessage);
        // Making the root clickable is what allows a tap on the failure screen to retry through
        // onInitClicked.
        rootLayout.setClickable(true);
    }

    private void startProgressAnimation() {
        // Only one CountDownTimer is live at a time, because each phase cancels the previous timer
        // before starting its own.
        cancelTimer();
        int duration = 2000;
        int interval = 100;
        timer = new CountDownTimer(duration, interval) {

            // Spreads the remaining percentage over the 20 intervals of the 2-second timer,
            // rounded down. For example, starting from 46 the step is floor(54 / 20) = 2, and
            // onFinish then sets the bar to full.
            float stepSize = (float) Math.floor((100 - progressView.getProgressValue()) * 1.0f / (duration / interval));
            float progressValue = progressView.getProgressValue();

            @Override
            public void onFinish() {
                setProgressFull();
                launchCameraAndFinish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                progressValue += stepSize;
                // The bar itself moves only when the value lands on a multiple of 40, while the
                // percentage title updates on every tick.
                if (progressValue % 40 == 0) {
                    progressView.setProgressValue(Math.round(progressValue));
                }
                progressView.setCenterTitle(Math.round(progressValue) + "%");
            }
        }.start();
    }

    private void launchCameraAndFinish() {
        // Marks initialization as done in config before the camera starts, then closes this
        // screen.
        GlobInfo.setConfigValue("isInit", true);
        S2iClientManager.startS2iCamera(isSdkEnabled);
        S2iInitializeActivity.this.finish();
    }

    private void showInitializing() {
        progressView.setProgressValue(progress);
        progressView.setCenterTitle(progress + "%");
        progressView.startAnimation();
        failIcon.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        hintText.setText(R.string.s2i_initializing);
    }

    private void startInitRequest() {
        if (NetUtil.checkNetworkState()) {
            // Taps are blocked while a request is in flight, so a second init cannot be started
            // from the screen.
            rootLayout.setClickable(false);
            startCountdown();
            doClientInitRequest();
        } else {
            showInitFailure();
        }
    }

    private void startCountdown() {
        cancelTimer();
        showInitializing();
        int duration = 10000;
        int interval = 100;
        timer = new CountDownTimer(duration, interval) {

            final Random random = new Random();

            @Override
            public void onFinish() {
                // Reaching the end of the 10 seconds is treated as a timeout: the elapsed time is
                // reset, the bar is filled and the failure state is shown.
                elapsedMillis = 0L;
                setProgressFull();
                showInitFailure();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Scales the elapsed time by the share not covered by permissions. For example,
                // with progress 10 and 3000 ms gone, elapsedMillis = 3000 * 90 / 100 = 2700, so
                // percent = 27 + 10 = 37.
                elapsedMillis = (duration - millisUntilFinished) * (100 - progress) / 100;
                // During the last 5 seconds, the hint switches to the slow-network text.
                if (millisUntilFinished < 5000) {
                    hintText.setText(R.string.s2i_low_speed);
                }
                int percent = (int) (elapsedMillis / interval) + progress;
                if (percent % 40 == 0) {
                    progressView.setProgressValue(percent);
                }
                // The title refreshes only when percent divides evenly by a random number from 1
                // to 10, so the shown value advances irregularly.
                if (percent % (random.nextInt(10) + 1) == 0) {
                    progressView.setCenterTitle(percent + "%");
                }
            }
        }.start();
    }

    private void init() {
        // The stored S2iSDK value takes precedence. S2iClientManager.SDK is written to the field
        // first and serves as the default when nothing is stored.
        this.isSdkEnabled = GlobInfo.getConfigValue("S2iSDK", isSdkEnabled = S2iClientManager.SDK);
        this.rootLayout = findViewById(R.id.cl_init_parent);
        this.progressView = findViewById(R.id.wlv_progress);
        this.hintText = findViewById(R.id.tv_init_hint);
        this.failIcon = findViewById(R.id.iv_init_fail);

        // Color.parseColor must accept the theme color string (for example "#RRGGBB"); otherwise
        // it throws IllegalArgumentException.
        this.rootLayout.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        this.progressView.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        this.progressView.setAnimDuration(600);
        // 初始进度
        progressView.setProgressValue(0);
        rootLayout.setOnClickListener(this::onInitClicked);
        // setOnClickListener switches clickability on, so it is switched off again here. Only
        // showInitFailure enables it again.
        rootLayout.setClickable(false);

    }

    /**
     * Cancelling and nulling the timer stops an old countdown from reaching onFinish after a new
     * phase has begun or the screen has closed.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void beginLocationSetup() {
        showInitializing();
        // The permission chain starts with the camera request. Its results come back through
        // onRequestPermissionsResult and are passed to InitPermissions.onPermissionResult.
        InitPermissions.requestCamera(this);
    }

    /**
     * Returns true and shows a blocking dialog when the token (checked first) or the URL is empty.
     * The dialog's OK button exits the module, so setup never starts.
     */
    private boolean isConfigInvalid() {
        String token = GlobInfo.getWebServiceToken(this);
        String url = GlobInfo.getWebServiceUrl(this);
        if (TextUtils.isEmpty(token)) {
            this.showConfigDialog(R.layout.s2i_dialog_json_invalidate,
                    getString(R.string.s2i_json_invalidate_title), getString(R.string.s2i_json_tip_token));
            return true;
        } else if (TextUtils.isEmpty(url)) {
            this.showConfigDialog(R.layout.s2i_dialog_json_invalidate,
                    getString(R.string.s2i_json_invalidate_title), getString(R.string.s2i_json_tip_url));
            return true;
        } else {
            return false;
        }
    }

    void onRetry() {
        startInitRequest();
    }

    void requestPermission() {
        InitPermissions.requestStorage(this);
    }

    void requestLocationAgain() {
        InitPermissions.requestFineLocation(this);
    }

    void retryInit() {
        startInitRequest();
    }

    /**
     * The first two SDK values listed start the request at once. The third asks for background
     * location first on API 29 and up, and starts at once below that. The fourth asks for
     * phone-state permission. Any other value, including none, starts nothing here.
     */
    void checkLocationSdk() {
        String sdk = GlobInfo.getLocationSDK(this);
        if (!TextUtils.equals(sdk, "google") && !TextUtils.equals(sdk, "baidu")) {
            if (TextUtils.equals(sdk, "huawei")) {
                if (Build.VERSION.SDK_INT >= 29) {
                    InitPermissions.requestBackgroundLocation(this);
                } else {
                    startInitRequest();
                }
            } else if (TextUtils.equals(sdk, "amap")) {
                InitPermissions.requestPhoneState(this);
            }
        } else {
            startInitRequest();
        }
    }

    void resumeInit() {
        startInitRequest();
    }

    void restartInit() {
        startInitRequest();
    }

    void retryLocationPermission() {
        requestPermission();
    }

    void requestLocationAccess() {
        requestPermission();
    }

    void openLocationSettings() {
        InitPermissions.requestFineLocation(this);
    }

    void openSettingsAgain() {
        InitPermissions.requestFineLocation(this);
    }

    void retryFromPrompt() {
        retryInit();
    }

    void retryAfterPrompt() {
        retryInit();
    }

    void recheckLocationSdk() {
        checkLocationSdk();
    }

    void checkLocationSdkAgain() {
        checkLocationSdk();
    }

    @Override
    protected void doClientInitRequest() {
        ClientInitNewRequest request = new ClientInitNewRequest(10000L);
        // Each init request is also added to S2iClientManager.runningRequestQueue, and its
        // constructor is given 10000L.
        S2iClientManager.runningRequestQueue.add(request);
        request.doClientInit(this, uuidConflict);
        // The conflict flag goes out with this request and is then cleared, so only requests sent
        // right after a 467 carry it.
        uuidConflict = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_s2i_initialize);
        S2iClientManager.addActivity(this);
        init();
        if (!isConfigInvalid()) {
            beginLocationSetup();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before teardown so its callbacks do not touch the views of a
        // destroyed screen.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onFailure(int errorCode, String trace) {
        super.onFailure(errorCode, trace);
        // Handling is posted to the UI thread because it changes views and timers.
        this.runOnUiThread(() -> handleInitError(errorCode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        InitPermissions.onPermissionResult(this, requestCode, grantResults);
        // Only the first result is checked. A grant raises the stored progress by 5 and shows the
        // new value once the views exist.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            progress += 5;
            if (progressView != null) {
                progressView.setProgressValue(progress);
                progressView.setCenterTitle(progress + "%");
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        super.onSuccess(result);
        this.runOnUiThread(() -> completeInit());
    }

    private void handleInitError(int errorCode) {
        // Code 467 is logged as a device uuid conflict and sent again with the conflict flag set,
        // while the countdown keeps running.
        if (errorCode == 467) {
            RLog.e("此设备uuid冲突");
            uuidConflict = true;
            doClientInitRequest();
        } else {
            cancelTimer();
            setProgressFull();
            showInitFailure();
        }
    }

    private void onInitClicked(View view) {
        // Clearing the message makes the next failure fall back to the generic text and toast.
        errorMessage = "";
        beginLocationSetup();
    }

    private void showConfigDialog(int layout, String title, String message) {
        View dialogView = LayoutInflater.from(this).inflate(layout, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled, so its OK button, which exits the module, is the only
        // way out.
        dialog.setCancelable(false);
        Button okButton = dialogView.findViewById(R.id.s2i_exit_tip_btn_ok);
        TextView dialogTitle = dialogView.findViewById(R.id.s2i_json_invalidate_title);
        TextView dialogMessage = dialogView.findViewById(R.id.s2i_json_invalidate_message);
        dialogTitle.setText(title);
        dialogMessage.setText(message);
        okButton.setOnClickListener(view -> onDialogOk(dialog, view));
    }

    private static void onDialogOk(AlertDialog dialog, View view) {
        dialog.dismiss();
        S2iClientManager.exitModule();
    }
}
