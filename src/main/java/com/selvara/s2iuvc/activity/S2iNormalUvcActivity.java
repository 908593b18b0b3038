/*
 * Runs a USB (UVC) camera screen that feeds every preview frame to a detection SDK and shows its
 * results, along with prompts for missing permissions and for GPS being off. Frames arrive in
 * onFrame and are copied into one reused buffer. If detection is not paused and no permission is
 * missing, the buffer goes to uvcSdk.doDetect. The SDK is given mHandler in onCreate, and each
 * message's what code picks a UI step such as the countdown, a preview, a score or a restart. Two
 * flags, isShouldPaused and permissionsMissing, gate detection. The USB monitor and preview start
 * in onResume or checkUsbPermission and stop in onPause, while onStart and onStop pair the GPS
 * settings observer.
 */
package com.selvara.s2iuvc.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.selvara.s2iuvc.R;
import com.selvara.s2iuvc.main.S2iUVCModule;
import com.selvara.s2iuvc.main.USBMonitorManager;
import com.selvara.s2iuvc.model.S2iUvcModel;
import com.selvara.s2iuvc.uvccallback.UvcSDKInterface;
import com.selvara.s2iuvc.widget.ReboundScrollView;
import com.selvara.s2iuvc.widget.SimpleUVCCameraTextureView;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.IFrameCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * PermissionsDispatcher generates S2iNormalUvcActivityPermissionsDispatcher from the annotations
 * below; the WithPermissionCheck calls go through it, and it invokes the annotated methods once
 * the user answers.
 */
@RuntimePermissions
public class S2iNormalUvcActivity extends BaseActivity implements IFrameCallback {
    private static final String TAG = S2iNormalUvcActivity.class.getSimpleName();
    /**
     * Stays true until a resume with all permissions starts the login flow. Any later resume while
     * isToLogin still holds finishes the activity.
     */
    private boolean mFirstLunch = true;

    private S2iUvcModel model;

    private CountDownTask cdt;
    /**
     * Written only by updateLocationState. When it is true, onFrame skips detection and onResume
     * neither starts the preview nor the USB monitor.
     */
    public boolean permissionsMissing = false;
    /**
     * Read on every frame by onFrame; true means frames are still copied but not detected. It is
     * set through setDetectPaused and cleared by restartCamera.
     */
    private boolean isShouldPaused=false;


    /**
     * A ContentObserver built with a null handler gets onChange on a binder thread rather than the
     * UI thread, so the GPS check is moved onto the UI thread before any view is touched.
     */
    private final ContentObserver gpsObserver = new ContentObserver(null) {
        private void checkGpsState() {
            final boolean isGpsStateOn = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            updateGpsTip(isGpsStateOn);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            runOnUiThread(this::checkGpsState);

        }
    };

    /**
     * 连续解码失败次数
     */
    protected int decodeErrorCount = 0;

    /**
     * Obtained from the S2iUVCModule singleton in onCreate. The methods below call it for
     * detection, login, navigation and toasts.
     */
    private UvcSDKInterface uvcSdk;



    /**
     * Usb设备监视器管理器
     */
    private USBMonitorManager usbMonitor;


    // for usb camera view
    protected SimpleUVCCameraTextureView cameraView;
    // for GPS 提示框
    protected LocationManager locationManager;
    protected LinearLayout permissionDialogLayout;
    protected ImageView gpsStateImage;
    protected Button gpsSettingButton;
    protected TextView locationTipMsg;
    protected TextView locationTipTitle;
    protected Button locationTipOkButton;
    protected LinearLayout gpsLayout;
    // for preview image
    protected ImageView previewImage;
    protected ImageView frameImage;
    protected SimpleDraweeView decodeImageBg;
    protected Button continueButton;
    protected LinearLayout systemLayout;
    protected ReboundScrollView decodeResultView;
    protected RelativeLayout decodeButtonLayout;
    protected Button resultDetailButton;


    protected TextView countDownTextView;

    // for decode result score
    protected TextView scoreTextView;
    // for usb device attach
    protected ImageView tipImage;
    // for tips
    protected TextView tipTextView;

    // for debug text
    protected TextView debugTextView;

    // title bar buttons
    protected ImageView settingButton;
    protected ImageView backButton;


    // latest frame copied from the camera
    private final byte[] frameBuffer = new byte[640 * 480 * 4];


    /**
     * Routes SDK messages by what code: 9 is a decode result (arg1 is the result, obj the debug
     * text), 1 and 8 reopen the camera, 0 starts the countdown, 2 is a preview bitmap, 3 is a
     * drawable plus a resource id in arg1, 4 binds the result buttons, 5 is a score, 6 is a GPS
     * icon code and 7 is a decode failure. Returning true tells Handler the message was handled.
     */
    private final android.os.Handler.Callback mCallback = message -> {
        switch (message.what) {
            case 9:
                postDebugResult(message.arg1, (Spanned) message.obj);
                break;
            case 1:
                usbMonitor.initCamera();
                break;
            case 8:
                restartCamera();
                break;
            case 0:
                cdt = new CountDownTask();
                cdt.execute();
                break;
            case 2:
                showPreview((Bitmap) message.obj);
                break;
            case 3:
                showDecodeImage((Drawable) message.obj, message.arg1);
                break;
            case 4:
                bindResultButtons();
                break;
            case 5:
                showResultScore((String) message.obj);
                break;
            case 6:
                updateGpsIcon(message.arg1);
                break;
            case 7:
                return handleDecodeFailure();
            default:
                break;
        }
        return false;
    };
    /**
     * Field initialisers run while the activity is constructed on the main thread, so myLooper is
     * the main looper and every case above runs on the UI thread.
     */
    private final android.os.Handler mHandler = new android.os.Handler(Looper.myLooper(), mCallback);


    /**
     * Waits out the model's interval, showing 3, 2, 1 during the last three seconds, and then
     * reopens the camera and resumes detection. cancel(true) interrupts the sleep, and AsyncTask
     * then skips onPostExecute, so a cancelled countdown never restarts the camera.
     */
    protected class CountDownTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                int seconds = model.getIntervalTime();
                int countForLowNum = 0;//倒计时从3开始
                // Example with interval 5: the sleeps after i = 0, 1 and 2 set the count to 5, 4
                // and 3, then i = 3 breaks, so 3 silent seconds pass before the 3 visible ones. An
                // interval of 3 or less (including 0) goes straight to the visible countdown. A
                // negative interval never enters the loop and shows nothing.
                for (int i = 0; i <= seconds; i++) {
                    if (seconds <= 3) {  //s不大于3 直接倒计时
                        countForLowNum = 3;
                        break;
                    }
                    if (countForLowNum == 3) {  // 能执行到这 直接跳出循环 执行倒计时动画
                        break;
                    }
                    Thread.sleep(1000);
                    countForLowNum = seconds - i;
                }
                if (3 == countForLowNum) {  //倒计时动画
                    for (countForLowNum = 3; countForLowNum > 0; countForLowNum--) {
                        int showNum = countForLowNum;
                        runOnUiThread(() -> showCountdown(showNum));
                        Thread.sleep(1000);
                    }
                }
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Hides the preview image so the number is visible. Locale.CHINA only fixes the digit
         * formatting.
         */
        private void showCountdown(int seconds) {
            if (previewImage.getVisibility() == View.VISIBLE) {
                previewImage.setVisibility(View.GONE);
            }
            countDownTextView.setText(String.format(Locale.CHINA, "%d", seconds));
            countDownTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Order matters: the camera is reopened and the pause cleared before the old result
            // panel is hidden.
            usbMonitor.initCamera();
            tipImage.setVisibility(View.VISIBLE);
            tipTextView.setVisibility(View.VISIBLE);
            countDownTextView.setVisibility(View.GONE);
            setDetectPaused(false);
            hideResultViews();
        }
    }



    /**
     * Acts only when the result view is on screen, and then hides the buttons and preview image
     * along with it. isShown also needs every ancestor to be visible.
     */
    private void hideResultViews() {
        // 隐藏结果视图
        if (decodeResultView != null && decodeResultView.isShown()) {
            decodeResultView.setVisibility(View.GONE);
            decodeButtonLayout.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the location tip dialog's title and message views for the phone prompt. Called from
     * checkPermissionsReady.
     */
    private void showPhonePermissionDenied() {
        locationTipTitle.setText("没有权限使用电话");
        locationTipMsg.setText("请在系统设置 -> 应用管理 -> 本应用中允许使用电话");
        permissionDialogLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes permissionsMissing from the current grants and GPS state, then applies it as the
     * pause flag. A call with nothing missing therefore also clears a pause set elsewhere, for
     * example after a successful decode.
     */
    private void updateLocationState() {
        final boolean isGpsStateOn = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        permissionsMissing = updatePermissionTips(permissionDialogLayout, gpsLayout,
                locationTipTitle, locationTipMsg, isGpsStateOn,model.isOpenGpsSetting());

        setDetectPaused(permissionsMissing);
    }

    private void showConnectedTip() {
        // With a multiply colour of 0, LightingColorFilter replaces every pixel's RGB with the
        // theme colour and keeps its alpha, so the icon becomes a solid theme-coloured shape.
        ColorFilter cf = new LightingColorFilter(0x00000000, model.getThemeColor());
        Drawable cameraConnectedDrawable = ContextCompat.getDrawable(this, R.drawable.otg_connected);
        if (cameraConnectedDrawable != null) {
            cameraConnectedDrawable.setColorFilter(cf);
        }
        tipImage.setImageDrawable(cameraConnectedDrawable);
        tipImage.setVisibility(View.VISIBLE);
        tipTextView.setText("视频设备已成功接入，请尝试扫描防伪码");
        tipTextView.setVisibility(View.VISIBLE);

        showCameraView();
    }

    /**
     * Triggered by message 4, so the buttons only respond once the SDK has produced a result.
     */
    private void bindResultButtons() {
        // 绑定按钮跳转
        resultDetailButton.setOnClickListener(this::onDetailClicked);
        continueButton.setOnClickListener(this::onContinueClicked);
    }


    /**
     * Runs once both location and phone permission are held. It is requested from
     * onRequestPermissionsResult after the startup request, and only when the GPS setting is on.
     */
    @NeedsPermission({ACCESS_FINE_LOCATION, READ_PHONE_STATE})
    public void askPermissions() {
        restoreLocationState();
    }

    /**
     * Runs from onCreate before the views exist, so it only asks; onResume shows what is missing.
     */
    @NeedsPermission({READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    void requestStartupPermissions() {
    }

    /**
     * Returns null once onDestroy has cleared cameraView.
     */
    public SurfaceTexture getPreviewSurfaceTexture() {
        if (cameraView != null) {
            return cameraView.getSurfaceTexture();
        }
        return null;
    }

    /**
     * Reached by message 8 and by handleDecodeFailure. Clearing the flag lets onFrame resume
     * detection on the next frame.
     */
    public void restartCamera() {
        usbMonitor.initCamera();
        isShouldPaused = false;
    }

    /**
     * On denial, the refresh shows the missing-permission dialog with its button leading to app
     * settings.
     */
    @OnPermissionDenied({ACCESS_FINE_LOCATION, READ_PHONE_STATE})
    void refreshLocation() {
        postLocationUpdate();
    }

    /**
     * Posts to the UI thread so callers on other threads can change the views.
     */
    public void showConnectedState() {
        this.runOnUiThread(this::showConnectedTip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The USB monitor and SDK wiring come first because model is read right after and the SDK
        // needs the handler before any frame is detected.
        super.onCreate(savedInstanceState);
        usbMonitor = new USBMonitorManager(this);
        uvcSdk = S2iUVCModule.getInstance().getUvcRequestCallback();
        uvcSdk.setActivityContext(this);
        uvcSdk.setDecodeHandler(mHandler);
        model = uvcSdk.getUvcModel();
        int color = model.getThemeColor();
        S2iNormalUvcActivityPermissionsDispatcher.requestStartupPermissionsWithPermissionCheck(this);

        // for Fresco
        if (!Fresco.hasBeenInitialized()) {
            // Fresco must be initialised before setContentView inflates the layout, which contains
            // a SimpleDraweeView.
            Fresco.initialize(this);
        }

        setContentView(R.layout.activity_s2i_normal_uvc);

        decodeResultView = findViewById(R.id.s2i_uvc_decode_result_view);
        decodeResultView.setVisibility(View.GONE);
        decodeImageBg = findViewById(R.id.new_dec_img_bg);

        decodeButtonLayout = findViewById(R.id.decode_button);
        continueButton = findViewById(R.id.dec_continue);
        // The cast needs the button background to be a GradientDrawable (a shape drawable); any
        // other background throws ClassCastException.
        GradientDrawable continueButtonDrawable = (GradientDrawable) continueButton.getBackground();
        continueButtonDrawable.setColor(color);

        resultDetailButton = findViewById(R.id.dec_result_detail);
        GradientDrawable resultDetailButtonDrawable = (GradientDrawable) resultDetailButton.getBackground();
        resultDetailButtonDrawable.setColor(color);


        TextView tv_sys_info = findViewById(R.id.tv_sys_info);
        systemLayout = findViewById(R.id.ll_system);
        systemLayout.setVisibility(View.GONE);

        scoreTextView = findViewById(R.id.new_dec_tv_score);
        settingButton = findViewById(R.id.settingButton);
        backButton = findViewById(R.id.backButton);
        tipTextView = findViewById(R.id.tipTextView);
        tipImage = findViewById(R.id.tipImage);
        gpsStateImage = findViewById(R.id.iv_locate_state_otg);

        // for title et left back or right settings
        // 着色
        // 左边
        Drawable m = ContextCompat.getDrawable(this, R.drawable.back);
        if (m != null) {
            // wrap plus mutate gives this view its own drawable state, so the tint does not spread
            // to other users of the same resource.
            m = DrawableCompat.wrap(m).mutate();
            DrawableCompat.setTint(m, getResources().getColor(R.color.uvc_title_cover));
            backButton.setImageDrawable(m);
        }
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClicked);

        // The settings icon is shown and wired only when the model asks for it; otherwise it keeps
        // its layout visibility.
        if (model.isShowSettings()) {
            // 右边
            Drawable d = ContextCompat.getDrawable(this, R.drawable.home_settings);
            if (d != null) {
                d = DrawableCompat.wrap(d).mutate();
                DrawableCompat.setTint(d, getResources().getColor(R.color.uvc_title_cover));
                settingButton.setImageDrawable(d);
            }
            settingButton.setVisibility(View.VISIBLE);
            settingButton.setOnClickListener(this::onSettingClicked);
        }

        // 显示debug信息
        debugTextView = findViewById(R.id.debugTextView);
        cameraView = findViewById(R.id.camera_view);
        // 4:3 matches the fixed 640 by 480 frame size passed to doDetect.
        cameraView.setAspectRatio(4.0f / 3);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        ColorFilter cf = new LightingColorFilter(0x00000000, getResources().getColor(R.color.gray_word));
        Drawable cameraDisconnectDrawable = ContextCompat.getDrawable(this, R.drawable.otg_disconnect);
        if (cameraDisconnectDrawable != null) {
            cameraDisconnectDrawable.setColorFilter(cf);
        }

        tipImage.setImageDrawable(cameraDisconnectDrawable);

        previewImage = findViewById(R.id.previewImageView);

        frameImage = findViewById(R.id.frameImageView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameImage.getLayoutParams();
        // These are layout parameter values, not measured sizes, because nothing is measured yet
        // in onCreate. With a fixed 400 by 300 px camera view, the frame overlay becomes 440 by
        // 255.
        lp.width = (int) (cameraView.getLayoutParams().width * 1.1);
        lp.height = (int) (cameraView.getLayoutParams().height * 0.85);
        frameImage.setLayoutParams(lp);

        permissionDialogLayout = findViewById(R.id.permission_dialog);
        locationTipTitle = findViewById(R.id.location_tip_tv_title);
        locationTipMsg = findViewById(R.id.location_tip_tv_msg);
        locationTipOkButton = findViewById(R.id.location_tip_btn_ok);
        gpsLayout = findViewById(R.id.ll_gps);
        gpsLayout.setVisibility(View.GONE);
        gpsSettingButton = findViewById(R.id.btn_settinggps);
        gpsSettingButton.setOnClickListener(this::onGpsSettingClicked);
        // Tints the GPS settings button background with the theme colour using the same
        // replace-RGB filter.
        gpsSettingButton.getBackground().setColorFilter(new LightingColorFilter(0x00000000, color));

        cf = new LightingColorFilter(0x00000000, getResources().getColor(R.color.default_gray));
        Drawable frame = ContextCompat.getDrawable(this, R.drawable.focus_frame);
        if (frame != null) {
            frame.setColorFilter(cf);
        }

        countDownTextView = findViewById(R.id.countDownTextView);

        // Starts out showing the whole interval; CountDownTask later overwrites it with 3, 2 and
        // 1.
        countDownTextView.setText(String.valueOf(model.getIntervalTime()));
        countDownTextView.setTextColor(color);

        uvcSdk.addActivityToSDKManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and monitor before cameraView is cleared; getPreviewSurfaceTexture
        // returns null afterwards.
        usbMonitor.removeUvcCameraAndMonitor();
        uvcSdk.cancelAllRequest();
        cameraView = null;
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        Log.i(TAG,"onFrame");

        // 每拿到一帧，都存到固定的byte[]中
        frame.get(frameBuffer, 0, frame.limit());
        ((Buffer) frame).clear();
        
        if(isShouldPaused){
            return;
        }

        // 权限不足时，不进行扫描
        if (permissionsMissing) {
            return;
        }

        // Passes the fixed frame size along with the on-screen view size, so results can be mapped
        // onto the view.
        uvcSdk.doDetect(this, frameBuffer, 640, 480, cameraView.getWidth(), cameraView.getHeight());

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first press of a held back key. While a device is connected, it only
        // shows a toast and does not finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (usbMonitor.isConnect()) {
                uvcSdk.setToastUtilString("请先断开设备连接");
            } else {
                finish();
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume or checkUsbPermission.
        usbMonitor.stopUvcCameraAndUnregister();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first entry is READ_EXTERNAL_STORAGE only for the answer to the startup request,
        // whose array lists storage first. That answer chains the location and phone request when
        // the GPS setting is on. The result is then forwarded so the annotated callbacks run.
        if(permissions.length>0&&permissions[0].equals(READ_EXTERNAL_STORAGE)&& model.isOpenGpsSetting()){
            S2iNormalUvcActivityPermissionsDispatcher.askPermissionsWithPermissionCheck(S2iNormalUvcActivity.this);
        }
        S2iNormalUvcActivityPermissionsDispatcher.onRequestPermissionsResult(S2iNormalUvcActivity.this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is the value left by the previous updateLocationState, because the refresh happens
        // further down. On the first resume it is still false, so the preview starts.
        if (permissionsMissing) {
            setDetectPaused(true);
        }else{
            setDetectPaused(false);
            this.showConnectedState();
            usbMonitor.init(this);
            usbMonitor.registerAndStartUvcPreview();
        }

        //如果需要登录
        if (model.isCheckNeedLogin()) {
            // When login is required, a non-cancelable dialog closes the screen on confirm and
            // none of the setup below runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_uvc);
            builder.setCancelable(false);
            Spanned msg = Html.fromHtml("<font color='#000000'>请登录后使用此模式</font>");
            builder.setMessage(msg)
                    .setPositiveButton("确定", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }).show();
        } else {
            // Failures are counted per resume, so handleDecodeFailure's limit starts afresh.
            decodeErrorCount = 0;
            if (model.isDebug()) {
                debugTextView.setVisibility(View.VISIBLE);
                scoreTextView.setVisibility(View.VISIBLE);
            } else {
                debugTextView.setVisibility(View.INVISIBLE);
                scoreTextView.setVisibility(View.INVISIBLE);
            }

            // Cancelling here stops an old countdown from reopening the camera through
            // onPostExecute after the resume.
            if (cdt != null) {
                cdt.cancel(true);
                countDownTextView.setVisibility(View.GONE);
            }

            // onResume runs on the UI thread, where runOnUiThread executes at once, so
            // permissionsMissing and the pause flag are updated before the login check below.
            postLocationUpdate();

            // If permissions are missing on the first resume, mFirstLunch stays true and login is
            // tried on a later resume. Once login has been started, any further resume with
            // isToLogin set finishes the activity.
            if (!permissionsMissing && mFirstLunch && model.isToLogin()) {
                mFirstLunch = false;
                uvcSdk.toLogin(S2iNormalUvcActivity.this);
            } else if (!mFirstLunch && model.isToLogin()) {
                finish();
            }

            if (model.isShowSettings()) {
                Drawable m = ContextCompat.getDrawable(this, R.drawable.back);
                if (m != null) {
                    m = DrawableCompat.wrap(m).mutate();
                    DrawableCompat.setTint(m, getResources().getColor(R.color.uvc_title_cover));
                    backButton.setImageDrawable(m);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered only when the GPS setting is on, so updateGpsTip does not
        // recheck that setting.
        if (model.isOpenGpsSetting()) {
            getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE),
                    false, gpsObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters unconditionally, matching the conditional registration in onStart.
        getContentResolver().unregisterContentObserver(gpsObserver);
    }

    public void showCameraView() {
        cameraView.setVisibility(View.VISIBLE);
    }

    public void restoreLocationState() {
        postLocationUpdate();
    }

    @OnNeverAskAgain({ACCESS_FINE_LOCATION, READ_PHONE_STATE})
    void resetLocationState() {
        postLocationUpdate();
    }

    private void updateGpsTip(boolean isGpsStateOn) {
        // Shows the GPS prompt while the GPS provider is off.
        if (isGpsStateOn) {
            gpsLayout.setVisibility(View.GONE);
        } else {
            gpsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void openAppSettings(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name opens its own details page in system settings.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Runs once the camera permission is held: asks the USB permission of each supported camera
     * plugged in.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void checkUsbPermission() {
        // Same start sequence as the non-missing branch of onResume.
        usbMonitor.init(this);
        usbMonitor.registerAndStartUvcPreview();
    }

    public void requestClient() {
        uvcSdk.doClientRequest(this);
    }

    private void postLocationUpdate() {
        // Lets permission callbacks and other callers run updateLocationState on the UI thread;
        // from the UI thread it runs at once.
        this.runOnUiThread(this::updateLocationState);
    }

    private void onContinueClicked(View v) {
        // Reopens the camera and resumes detection right away. Cancelling cdt keeps its
        // onPostExecute from opening the camera a second time.
        usbMonitor.initCamera();
        setDetectPaused(false);
        tipTextView.setVisibility(View.VISIBLE);
        countDownTextView.setVisibility(View.GONE);
        tipImage.setVisibility(View.VISIBLE);
        if (cdt != null) {
            cdt.cancel(true);
        }
        hideResultViews();
    }

    private void onDetailClicked(View v) {
        hideResultViews();
        countDownTextView.setVisibility(View.GONE);
        // Detection stays paused while the detail screen is open, until a resume with all
        // permissions clears it.
        setDetectPaused(true);
        if (cdt != null) {
            cdt.cancel(true);
        }
        uvcSdk.gotoDecodeDetail();
    }

    private void onSettingClicked(View v) {
        uvcSdk.gotoSetting();
        setDetectPaused(true);
    }

    private void onGpsSettingClicked(View v) {
        // Request code 0; the GPS prompt itself is refreshed by gpsObserver when the location mode
        // changes.
        this.startActivityForResult(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    private void setDetectPaused(boolean needPause) {
        isShouldPaused = needPause;
    }
    /**
     * Paints the focus frame green at full opacity to mark a recognised code.
     */
    private void showFrameImage(Drawable d) {

        ColorFilter cf = new LightingColorFilter(0x00000000, getResources().getColor(R.color.s2igreen));
        if (d != null) {
            d.setColorFilter(cf);
            d.setAlpha(255);
        }
        frameImage.setImageDrawable(d);
    }


    /**
     * Example with a maximum of 3: failures 1 to 3 each restart the camera and return false, and
     * the 4th and later return true without restarting. The count resets only in onResume.
     */
    public boolean handleDecodeFailure() {
        decodeErrorCount++;
        if (decodeErrorCount > model.getMaxDecodeErrorNum()) {
            return true;
        } else {
            restartCamera();
            return false;
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 权限说明回调，直接继续请求.
     */
    @OnShowRationale({READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    void proceedPermissionRequest(PermissionRequest request) {
        request.proceed();
    }

    /**
     * 返回true, 说明缺少所需权限.
     */
    public boolean updatePermissionTips(LinearLayout permissionDialog, LinearLayout gpsTip, TextView tipTv, TextView msgTv, boolean isGpsStateOn,boolean isOpenGpsSetting) {
        // Checks are ordered storage, then location, then phone, and the dialog text names only
        // the first one missing. Location and phone count only when isOpenGpsSetting is true.
        boolean ready = true;
        if (!hasPermission(READ_EXTERNAL_STORAGE)) {
            tipTv.setText("没有权限使用存储");
            msgTv.setText("请在系统设置 -> 应用管理 -> 本应用中允许使用存储");
            ready = false;
        } else if (!hasPermission(ACCESS_FINE_LOCATION)&&isOpenGpsSetting) {
            tipTv.setText("没有权限使用定位");
            msgTv.setText("请在系统设置 -> 应用管理 -> 本应用中允许使用位置");
            ready = false;
        } else if (!hasPermission(READ_PHONE_STATE)&&isOpenGpsSetting) {
            tipTv.setText("没有权限使用电话");
            msgTv.setText("请在系统设置 -> 应用管理 -> 本应用中允许使用电话");
            ready = false;
        }

        if (ready) {
            permissionDialog.setVisibility(View.GONE);
            // This branch reads the model's GPS setting directly, while the checks above use the
            // parameter; the only caller passes the same model value.
            if(model.isOpenGpsSetting()){
                if (isGpsStateOn) {
                    gpsTip.setVisibility(View.GONE);
                } else {
                    gpsTip.setVisibility(View.VISIBLE);
                }
            }else{
                gpsTip.setVisibility(View.GONE);
            }


        } else {
            // The text above is refreshed on every call, but the button is rebound and the dialog
            // brought to the front only when it is not already showing.
            if (!permissionDialog.isShown()) {
                permissionDialog.setVisibility(View.VISIBLE);
                permissionDialog.bringToFront();
                locationTipOkButton.setOnClickListener(this::openAppSettings);
            }

            // Hides the GPS prompt while the permission dialog is up, so the two are not stacked.
            if (gpsTip != null && model.isOpenGpsSetting() && !isGpsStateOn) {
                gpsTip.setVisibility(View.GONE);
            }
        }

        // Recomputes the answer from the grants. Example: with the GPS setting off and storage
        // granted, a denied location permission still returns false (nothing missing). Camera
        // permission is not part of this check.
        return !(hasPermission(READ_EXTERNAL_STORAGE) && (!isOpenGpsSetting || (hasPermission(ACCESS_FINE_LOCATION) && hasPermission(READ_PHONE_STATE))));
    }


    private void showResultScore(String score) {
        // A null or empty score leaves the previous text in place.
        if (TextUtils.isEmpty(score)) {
            return;
        }
        scoreTextView.setText(score);
    }

    private void onBackClicked(View v) {
        // Same connected-device rule as the back key in onKeyDown.
        if (usbMonitor.isConnect()) {
            uvcSdk.setToastUtilString("请先断开设备连接");
        } else {
            finish();
        }
    }

    public void onDeviceStateChanged(boolean isConnect) {
        // Only a disconnect cancels the countdown and shows the toast. Both true and false then
        // reset the screen to the not-connected look.
        if (!isConnect) {
            if (cdt != null) {
                countDownTextView.setVisibility(View.GONE);
                cdt.cancel(true);
            }
            uvcSdk.setToastUtilString("未检测到设备，请连接设备");
        }

        ColorFilter cf = new LightingColorFilter(0x00000000, getResources().getColor(R.color.gray_word));
        Drawable cameraDisconnectDrawable = ContextCompat.getDrawable(this, R.drawable.otg_disconnect);
        if (cameraDisconnectDrawable != null) {
            cameraDisconnectDrawable.setColorFilter(cf);
        }
        tipImage.setImageDrawable(cameraDisconnectDrawable);
        tipImage.setVisibility(View.VISIBLE);
        tipTextView.setText("请先接入视频设备，再尝试扫描防伪码");
        previewImage.setVisibility(View.GONE);
        cameraView.setVisibility(View.GONE);

        Drawable frame = ContextCompat.getDrawable(this, R.drawable.focus_frame);
        if (frame != null) {
            frame.setColorFilter(cf);
        }
        frameImage.setImageDrawable(frame);
        decodeResultView.setVisibility(View.GONE);
        decodeButtonLayout.setVisibility(View.GONE);
        tipTextView.setVisibility(View.VISIBLE);
    }

    private boolean checkPermissionsReady() {
        boolean ready = true;
        // uuid 未设置且已授予相机、存储、定位权限时，提示电话权限并返回false
        if (model.getUuid() == null) {
            if (hasPermission(Manifest.permission.CAMERA) && hasPermission(READ_EXTERNAL_STORAGE) && hasPermission(ACCESS_FINE_LOCATION)) {
                ready = false;
                this.runOnUiThread(this::showPhonePermissionDenied);
            }
        }
        return ready;
    }

    protected void showErrorFrame(Drawable d) {
        // Paints the focus frame red at alpha 127 of 255 (about half opacity) and hides any
        // preview to mark a failed decode.
        ColorFilter cf = new LightingColorFilter(0x00000000, Color.parseColor("#ff0101"));
        if (d != null) {
            d.setColorFilter(cf);
            d.setAlpha(127);
        }
        frameImage.setImageDrawable(d);
        previewImage.setVisibility(View.GONE);
    }

    protected void showDebugText(Spanned sd) {
        // A null debug text leaves the previous text on screen.
        if (sd != null) {
            debugTextView.setTextColor(Color.BLACK);
            debugTextView.setText(sd);
        }
    }

    private void showPreview(Bitmap image) {
        // Shows the result panel even for a null bitmap, in which case the previous image stays.
        tipImage.setVisibility(View.GONE);
        if (image != null) {

            previewImage.setImageBitmap(image);
        }
        previewImage.setVisibility(View.VISIBLE);

        tipTextView.setVisibility(View.GONE);
        decodeResultView.setVisibility(View.VISIBLE);
        decodeButtonLayout.setVisibility(View.VISIBLE);
    }

    private void showDecodeImage(Drawable d, int resid) {
        if (d != null) {
            // The drawable gives only the aspect ratio, for example 300 by 200 px gives 1.5; the
            // image shown comes from resid. The white background is set either way.
            float aspectRatio = d.getIntrinsicWidth() * 1.0F / d.getIntrinsicHeight();
            decodeImageBg.setAspectRatio(aspectRatio);
            decodeImageBg.setImageResource(resid);
        }
        decodeImageBg.setBackgroundColor(getResources().getColor(R.color.WHITE));
    }

    /**
     * 在UI线程处理解码结果
     *
     * @param ss   调试信息，可能为null
     * @param rst  解码结果，1 表示识别成功
     */
    private void postDebugResult(int rst, Spanned ss) {
        // Message 9 already runs on the main looper, so runOnUiThread runs the handler
        // immediately.
        this.runOnUiThread(() -> this.handleDecodeResult(ss, rst));
    }

    /**
     * 处理解码结果，显示调试信息和对焦框
     * <p>
     * 识别成功时暂停检测并继续后续处理，否则显示错误框
     *
     * @param ss  调试信息
     * @param rst 解码结果，1 表示识别成功
     */
    private void handleDecodeResult(Spanned ss, int rst) {
        // Debug text is shown for both outcomes before the frame colour is picked.
        showDebugText(ss);

        Drawable frame = ContextCompat.getDrawable(this, R.drawable.focus_frame);
        if (rst == 1) { // 已识别
            showFrameImage(frame);
            // When the check passes, detection pauses and the SDK's callPdt runs; otherwise only
            // the green frame and possibly the phone prompt appear.
            if (checkPermissionsReady()) {
                setDetectPaused(true);
                uvcSdk.callPdt();
            }
        } else { // 未识别
            showErrorFrame(frame);
        }
    }

    private void updateGpsIcon(int resId) {
        // Code 1 means closed, 2 means locating, and 0 means open unless a permission is missing;
        // any other code leaves the icon unchanged.
        switch (resId) {
            case 1:
                gpsStateImage.setImageResource(R.drawable.gps_close_otg);
                break;
            case 2:
                gpsStateImage.setImageResource(R.drawable.gps_locating_otg);
                break;
            case 0:
                if (permissionsMissing) {
                    gpsStateImage.setImageResource(R.drawable.gps_close_otg);
                } else {
                    gpsStateImage.setImageResource(R.drawable.gps_open_otg);
                }
                break;
        }
    }
}
