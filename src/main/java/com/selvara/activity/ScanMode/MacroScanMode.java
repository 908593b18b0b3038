/*
 * Camera scan mode for close-range code scanning: it sets zoom from a stored DPI value, builds the
 * navigation bar, and draws a tilt indicator inside the focus box from accelerometer readings. The
 * host feeds each preview frame to startDetect, and detection results come back through
 * onDetectDone, onDetectNoResult, shouldSkipResult and checkUpload, which pick help prompts, count
 * repeated states and gate uploads. Two java.util.Timer threads do periodic work: one pushes the
 * latest sensor Y value to the focus view every 100 ms, and one drives the once-a-second
 * level-help check. Each timer is cancelled and set to null when its work stops, and is created
 * again on the next start. In inspection mode, every Nth frame is JPEG-encoded off the UI thread
 * and sent with a network request. An optimize mode lets the user pick a custom zoom ratio;
 * detection is paused until the user confirms or cancels.
 */
package com.selvara.activity.ScanMode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.S2i.s2i.R;
import com.selvara.activity.BaseS2iCameraActivity;
import com.selvara.activity.S2iCameraActivity;
import com.selvara.activity.S2iHelpDetailActivity;
import com.selvara.activity.S2iHelpVideoWebActivity;
import com.selvara.activity.S2iWebViewActivity;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpLevelModel;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.FocusView;
import com.selvara.camera.ScanCodeView;
import com.selvara.camera2.S2iCamera2Activity;
import com.selvara.net.UniqueDeviceInspectionRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.BinarySearchUtil;
import com.selvara.util.Constants;
import com.selvara.util.DateUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.MainHandler;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.NavigationSettingView;
import com.selvara.view.scan.S2iDpiSwitchView;
import com.selvara.view.scan.ScanningView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseScanMode for the macro state and listens to accelerometer events itself, so the same
 * instance must be unregistered from the SensorManager when its views are removed.
 */
public class MacroScanMode extends BaseScanMode implements SensorEventListener {
    private static final String TAG5 = MacroScanMode.class.getSimpleName();
    /**
     * Background job that encodes one preview frame to Base64 and hands the string to
     * owner.onResultText, which starts the upload. It holds a reference to the frame array it is
     * given and never changes it.
     */
    protected static class InspectionTask extends AsyncTask<Void, Void, Boolean> {

        private final byte[] imageData;
        private final int width;
        private final int height;
        private final int stride;
        private final int format;

        /**
         * Receives the encoded result; its onResultText is called from the background thread, not
         * the UI thread.
         */
        private final MacroScanMode owner;

        InspectionTask(MacroScanMode owner, byte[] imageData, int width, int height, int stride, int format) {
            this.imageData = imageData;
            this.width = width;
            this.height = height;
            this.stride = stride;
            this.owner = owner;
            this.format= format;
        }

        /**
         * Builds the shared OpenCVUtils on first use, encodes the frame, and returns false in
         * every case, so the result passed to onPostExecute carries no information.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (openCVUtils == null) {
                openCVUtils = new OpenCVUtils();
            }
            // When format equals 8, the width value stands in as the row count for conversion; for
            // any other format, height is used.
            int realHeight = format == 8 ? width : height;
            // The JPEG quality is half the device setting, using integer division, so a device
            // value of 90 gives 45 and 75 gives 37.
            String base64 = openCVUtils.convertImageToBase64(imageData, realHeight, stride, format, 0, 0, height, stride, Constants.getDeviceJpegCompress() / 2);

            owner.onResultText(base64);
            return false;
        }
    }
    /**
     * Latest Y-axis acceleration, written by onSensorChanged on the sensor callback and read by
     * the 100 ms timer task on the UI thread through refreshSensorY.
     */
    float sensorY;
    private SensorManager sensorManager = null;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so stopSensorListening sets this to null
     * and startSensorListening creates a fresh one when it finds null.
     */
    private Timer sensorTimer = new Timer();
    /**
     * Counts qualifying results in shouldSkipResult; the fifth one opens the DPI-change prompt,
     * and onChangeDpiConfirmed sets it back to zero.
     */
    private int tapCount=0;
    /**
     * True while optimize mode is on; isDetectPaused returns it, so detection stops until the user
     * confirms or cancels the optimization.
     */
    private boolean optimizing = false;

    /**
     * Counter shared between the level-help handler ticks and checkHelpModel; the handler sets
     * count back to zero when it reaches maxCount or when the focus is ready.
     */
    private final HelpLevelModel helpLevel=new HelpLevelModel();
    private Handler helpLevelHandler;
    private Timer helpLevelTimer;
    private boolean focusPending = false;
    /**
     * Number of successful detections counted since the last upload; checkUpload compares it with
     * the keep-stable-image threshold.
     */
    private int kisCount;
    /**
     * Time of the fifth repeated tap; for one second after it, shouldSkipResult drops results that
     * do not meet its distance conditions.
     */
    private long lastChangeTime;
    /**
     * The views are built in initNavigation before the help timer can tick, because the handler's
     * isFocusReady reads focusView. The level-help timer starts only for non-pro builds that have
     * the level bar enabled.
     */
    public MacroScanMode(ScanHost host, boolean z, ViewCallback viewCallback) {
        super(host, z, viewCallback);
        // onDetectStateChanged does nothing when callback is null, so this call only shows the
        // ripple if the base constructor already set a callback.
        onDetectStateChanged(true);
        initNavigation();
        if (!GlobInfo.isPro() && Constants.isLevelBar()) {
            startHelpLevelTimer();
        }
        updateChangeDetectButton();
    }

    /**
     * Reports ready when the level bar is off or there is no focus view, so help only runs when
     * the ScanCodeView says its indicator has not yet risen above the bottom.
     */
    private boolean isFocusReady() {
        if (!Constants.isLevelBar()) return true;
        if (focusView == null) return true;
        ScanCodeView focusView = (ScanCodeView) this.focusView;
        if (focusView.isIndicatorAboveBottom()) {
            return true;
        }
        return false;
    }

    /**
     * Undoes startSensorListening: it unregisters this listener and kills the timer thread.
     * Clearing the field lets a later start build a new Timer.
     */
    private void stopSensorListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (sensorTimer != null) {
            sensorTimer.cancel();
            sensorTimer = null;
        }
    }

    /**
     * Always returns true, so every qualifying result counted here is also skipped. Only the count
     * reaching exactly 5 opens the prompt; later counts do nothing until onChangeDpiConfirmed sets
     * the count back to zero.
     */
    private boolean handleRepeatedTap() {
        tapCount++;
        if (tapCount == 5) {
            GlobInfo.IS_CHANGE_DPI = true;
            // Re-applies zoom and rebuilds the seek bar after GlobInfo.IS_CHANGE_DPI has been set.
            // The prompt's confirm handler reverses both steps.
            onCameraClosed();
            ((ScanningView) this.scanView).showChangeDpiTextVisibility(View.VISIBLE);
            ((ScanningView) this.scanView).setRecurCommonModeListener(this::onChangeDpiConfirmed);
            // Starts the one-second window in which shouldSkipResult keeps dropping results.
            lastChangeTime = System.currentTimeMillis();
        }
        return true;
    }

    private int getDefaultZoom() {
        return Constants.getDeviceDefaultZoom();
    }

    /**
     * The timer thread only posts a message; all reads of view and config state happen in the
     * main-looper handler.
     */
    private void startHelpLevelTimer() {
        RLog.i(TAG5, "helpLevelHandler");
        helpLevelHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Ticks are ignored unless the zoom-mode value stored in config matches this
                // mode's enum name, so the timer can stay alive while another mode is active.
                if (!TextUtils.equals(GlobInfo.getConfigValue(Constants.ZOOM_MODE_KEY, ""), getScanModel().toString())) {
                    return;
                }
                // Help counting only moves forward while the indicator is below its target and the
                // host allows detection; otherwise the count goes back to zero, so short gaps
                // start a new count.
                if (isFocusReady() || !host.isDetectionAllowed()) {
                    helpLevel.count = 0;
                } else {
                    RLog.i(TAG5, "addHelpModelCount");
                    checkHelpModel(helpLevel);
                    // Once checkHelpModel brings the count up to maxCount, it is set back to zero
                    // so the next cycle starts over.
                    if (helpLevel.count == helpLevel.maxCount) {
                        helpLevel.count = 0;
                    }
                }

            }
        };
        // First tick runs at once and then once a second. cancelHelpTimer stops it, and calling
        // this method again creates a new Timer.
        helpLevelTimer = new Timer();
        TimerTask helpLevelTimerTask = new TimerTask() {
            @Override
            public void run() {
                helpLevelHandler.sendEmptyMessage(10);

            }
        };
        if (helpLevelTimer != null) {
            helpLevelTimer.schedule(helpLevelTimerTask, 0, 1000);
        }
    }

    /**
     * Called from initLayout each time the views are attached. It registers for accelerometer
     * events and starts a timer that copies sensorY to the focus view.
     */
    private void startSensorListening() {
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

        // Use the accelerometer as the default sensor
        if (sensorManager != null) {
            Sensor DefaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Register this class as a listener for the accelerometer
            sensorManager.registerListener(this,
                    DefaultSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // 初始化一个TimerTask
        TimerTask setFocusViewSensorYTimerTask = new TimerTask() {
            @Override
            public void run() {
                // 在 UI 线程中运行
                ((BaseS2iCameraActivity) context).runOnUiThread(() ->
                    refreshSensorY()
                );
            }
        };

        // 如果定时器未被初始化，则重新初始化
        if (sensorTimer == null) {
            // A new Timer is needed after stopSensorListening, because the cancelled one would
            // reject schedule with an IllegalStateException.
            sensorTimer = new Timer();
        }

        // 安排定时任务，延迟 1 毫秒后执行，每 100 毫秒重复执行一次
        sensorTimer.schedule(setFocusViewSensorYTimerTask, 1, 100);
    }


    /**
     * Runs when the forced-tip dialog from onHelpShown closes. It turns detection back on and
     * clears the hint, the GIF and every help counter, so counting starts from zero.
     */
    private void onWarningDialogClosed() {
        RLog.i(TAG5, "WarningDialog closed");
        setSkipDetectEnabled(false);
        showHint(null, false);
        stopGifAnimation();
        resetHelpCounts();
    }

    /**
     * Sets each help model's threshold to the current frame rate, so a threshold covers about one
     * second of frames. For example, lastFrameTime 40 gives 25. A value above 1000 gives 0, and
     * the old thresholds are kept.
     */
    private void updateHelpModelMaxCount() {
        if (lastFrameTime > 0) {
            // 取每秒帧数
            int fps = (int) (1000 / lastFrameTime);
            if (fps > 0) {
                for (HelpModel help : helpModels) {
                    if (help != null) {
                        help.maxCount = fps;
                    }
                }
            }
        }
    }

    /**
     * Click handler for the optimize button. It enters optimize mode without the confirm/cancel
     * flag, so leaving later can show the first-optimize prompt again.
     */
    private void startOptimize(View view) {
        setOptimizeMode((ScanningView) this.scanView, true, false);
    }


    /**
     * Fixes the zoom range at 1 to 100. The start value is the computed ratio in auto-zoom, or
     * else the raw device default, without the DPI scaling used in prepareNavigation.
     */
    @Override
    public void setupZoomSeekBar() {
        this.zoomMax = 100;
        this.zoomMin = 1;
        if(Constants.isAutoZoom()) {
            int zoom = getZoomFor(callback);
            this.zoomCurrent = zoom;
        }else{
            int zoom = getDefaultZoom();
            this.zoomCurrent = zoom;
        }
        super.setupZoomSeekBar();
    }

    /**
     * Sets zoom and flash before navigation is shown. In non-auto mode, the default zoom is
     * clamped to zoomMax and scaled by zoomForDpi; a default below 1 falls back to 1.
     */
    @Override
    public boolean[] prepareNavigation() {
        super.prepareNavigation();
        showHint(null, true);
        int i = 1;
        int zoom;
        if(Constants.isAutoZoom()) {
            zoom = getZoomFor(callback);
        }else{
            int zoom1 = getDefaultZoom();

            RLog.i(TAG5, "if1 "+zoom1);
            // 不小于最小值时，限制在最大值以内
            if (zoom1 >= 1) {
                // Example: a default of 150 with zoomMax 100 gives 100, and at a stored DPI of
                // 1200, zoomForDpi then gives 60.
                i = zoom1 <= this.zoomMax ? zoom1 : this.zoomMax;
            }
            zoom = zoomForDpi(i);
        }



        RLog.i(TAG5, "setUpZoom~~~~~~~" + "zoom=" + zoom);
        this.callback.setZoom(zoom);
        // The flash is turned on every time navigation is prepared for this mode.
        this.callback.openFlash();
        updateDebugView();
        return new boolean[]{true, false};
    }

    /**
     * The zoom seek bar is never really hidden in debug builds; this mode keeps it visible for
     * tuning.
     */
    @Override
    public void hideZoomSeekBar() {
        this.scanView.setZoomSeekBarVisible(GlobInfo.isDebug() ? View.VISIBLE : View.GONE);
    }

    /**
     * With no help video URL configured, it opens the text help page with extra "help" = "1";
     * otherwise it opens the video web page.
     */
    @Override
    public void showHelp() {
        if (TextUtils.isEmpty(GlobInfo.getHelpVideoUrl(context))) {
            Intent intent = new Intent(context, S2iHelpDetailActivity.class);
            intent.putExtra("help", "1");
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(context, S2iHelpVideoWebActivity.class));
        }
    }

    /**
     * Places buttons in slots that depend on showBackButton and the scan-settings flag. SETTING
     * takes RIGHT1 in the settings layout, which moves every other button one slot right. The DPI
     * slot number is kept even when DPI is absent, so a gap is left.
     */
    @Override
    protected void setupNavigationButtons() {
        super.setupNavigationButtons();
        if (this.navigationView != null) {
            this.navigationView.reset();
            if (showBackButton) {
                if (Constants.isScanSettings()) {
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT2);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT3);
                    if (Constants.isPro()) {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT4);
                    }
                    if (GlobInfo.isPro()) {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT5);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT6);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.CAMERA, NavigationSettingView.ButtonLocation.RIGHT7);
                        // When the stored cameraVersion flag is true, only RESOLUTION is added;
                        // otherwise the FOCUS_MODE, TAKE_PIC and RESOLUTION buttons are added.
                        if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT8);
                        } else {
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.FOCUS_MODE, NavigationSettingView.ButtonLocation.RIGHT8);
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.TAKE_PIC, NavigationSettingView.ButtonLocation.RIGHT9);
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION,NavigationSettingView.ButtonLocation.RIGHT10);
                        }
                    } else {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT5);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT6);
                    }
                } else {
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT1);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT2);
                    if (Constants.isPro()) {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT3);
                    }
                    if (GlobInfo.isPro()) {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT4);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT5);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.CAMERA, NavigationSettingView.ButtonLocation.RIGHT6);
                        if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT7);
                        } else {
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.FOCUS_MODE, NavigationSettingView.ButtonLocation.RIGHT7);
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.TAKE_PIC, NavigationSettingView.ButtonLocation.RIGHT8);
                            this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT9);
                        }
                    } else {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT4);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT5);
                    }
                    // This hides FLASH only for now; the flash block near the end of the method
                    // runs after it and sets the final visibility.
                    this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.INVISIBLE);
                }
                this.navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);
                this.navigationView.setButtonImage(NavigationSettingView.ButtonType.SETTING, R.drawable.s2i_home_settings);
                this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
                this.navigationView.setButtonImage(NavigationSettingView.ButtonType.BACK, R.drawable.s2i_back);
                this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, isTopLevelActivity() ? View.GONE : View.VISIBLE);
            } else {
                // Without a back button, SETTING moves to the left slot and the other buttons
                // begin at RIGHT1.
                this.navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
                this.navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT1);
                this.navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT2);
                if (Constants.isPro()) {
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT3);
                }
                if (GlobInfo.isPro()) {
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT4);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT5);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.CAMERA, NavigationSettingView.ButtonLocation.RIGHT6);
                    if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT7);
                    } else {
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.FOCUS_MODE, NavigationSettingView.ButtonLocation.RIGHT7);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.TAKE_PIC, NavigationSettingView.ButtonLocation.RIGHT8);
                        this.navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT9);

                    }
                } else {
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT4);
                    this.navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT5);
                }
            }
            // With the cameraVersion flag set, no TAKE_PIC button was added, so the stored takePic
            // option is forced off to match.
            if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
                GlobInfo.setConfigValue("takePic",false);
            }
            this.navigationView.setButtonImage(NavigationSettingView.ButtonType.REFRESH, R.drawable.s2i_ic_refresh);
            // REFRESH is always given a listener but is visible only in debug builds.
            this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.REFRESH, GlobInfo.isDebug() ? View.VISIBLE : View.GONE);
            this.navigationView.setButtonListener(NavigationSettingView.ButtonType.REFRESH, this.refreshClickListener);
            setupHelpButton();
            if(Constants.isPro()) {
                // Integer.parseInt throws NumberFormatException if the stored DPI entry is not
                // numeric. The default is the nanogrid DPI value from Constants.
                int value = Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue())));
                setDpi2(value);
            }
            // Pro builds always show RESOLUTION and wire it to resolutionClickListener, whichever
            // slot it was placed in above.
            if (GlobInfo.isPro()) {
                updateCameraButtons();
                this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.RESOLUTION, View.VISIBLE);

                this.navigationView.setButtonImage(NavigationSettingView.ButtonType.RESOLUTION, R.drawable.s2i_icon_resolution);
                this.navigationView.setButtonListener(NavigationSettingView.ButtonType.RESOLUTION, this.resolutionClickListener);
            }
            this.navigationView.hideUseLessButton();
            this.navigationView.setButtonListener(NavigationSettingView.ButtonType.DPI, dpiClickListener);

            // The final flash state is set here: when Constants.isFlashEnabled() is false the
            // button is shown and wired; when it is true the button is shown only in debug builds
            // and is otherwise invisible.
            if (!Constants.isFlashEnabled()) {
                this.navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
                this.navigationView.setButtonListener(NavigationSettingView.ButtonType.FLASH, this.flashClickListener);
                this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.VISIBLE);
            }else{
                if (GlobInfo.isDebug()) {
                    this.navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
                    this.navigationView.setButtonListener(NavigationSettingView.ButtonType.FLASH, this.flashClickListener);
                    this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.VISIBLE);
                } else {
                    this.navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.INVISIBLE);
                }
            }



            // Runs last so button colors apply to the final set of visible buttons.
            updateButtonColors();
        }
    }

    /**
     * Advances the frame counter that startDetect compares with the inspection skip count.
     */
    protected void increaseFrameCount() {
        frameCounter++;
    }

    void clearFocusPending() {
        focusPending = false;
    }


    /**
     * Attaches the focus-width seek bar. Only changes made by the user resize the box, so setting
     * the progress from code does not call back into onFocusWidthChanged. Both touch start and
     * touch end restart the preview callback.
     */
    protected void bindFocusWidthListener() {
        ((ScanningView) this.scanView).setOnFocusWidthChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    onFocusWidthChanged(i);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                MacroScanMode.this.callback.startPreviewCallback();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                MacroScanMode.this.callback.startPreviewCallback();
            }
        });
    }

    /**
     * Called on the UI thread every 100 ms by the sensor timer; it copies the latest sensorY into
     * the ScanCodeView and redraws it.
     */
    protected void refreshSensorY() {
        if (focusView != null) {
            ((ScanCodeView) focusView).setSensorY(sensorY);
            focusView.invalidate();
        }
    }

    /**
     * After the base handling, it turns the flash on and sets zoom. In non-auto mode the default
     * zoom is scaled by DPI without the clamping to zoomMax used in prepareNavigation and
     * onCameraClosed. It returns false in every case.
     */
    @Override
    public boolean onCameraEvent(int state) {
        super.onCameraEvent(state);
        RLog.i(TAG5, "initZoomAndFlash:ENUM_SCAN_STATE_MACRO=");
        this.callback.openFlash();
        if(Constants.isAutoZoom()){
            int zoom = getZoomFor(callback);
            callback.setZoom(zoom);
        }else{
            int zoom = getDefaultZoom();
            callback.setZoom(zoomForDpi(zoom));
        }
        return false;
    }

    @Override
    protected void setFocusVisible(int visible) {
        super.setFocusVisible(visible);
    }

    @Override
    public FocusView getFocusView() {
        return this.focusView;
    }

    /**
     * The level selects how optimization and custom zoom are reset; values outside 0 to 3 change
     * nothing here. onDpiSwitched passes Constants.getDeviceState(), so both switches then key on
     * the same value.
     */
    @Override
    public void onDpiLevelChanged(int level) {
        if (scanView instanceof ScanningView) {
            switch (level) {
                case 0:
                    // Level 0 applies focus mode 0 and, when Constants.getDeviceConfigOrNull()
                    // returns a config whose id is 1, fixes the focus box at a third of the screen
                    // width (1080 gives 360) and marks that width as local.
                    this.host.applyFocusMode(0);
                    DeviceConfig config=  Constants.getDeviceConfigOrNull();
                    if (config != null && config.getId() == 1L) {
                        GlobInfo.setConfigValue("useLocalFocusBoxWidth", true);
                        GlobInfo.FOCUS_BOX_WIDTH = GlobInfo.M_NSCREENWIDTH/3;
                    }
                    ((ScanningView) this.scanView).setOptimizeListener(this::startOptimize);
                    ((ScanningView) this.scanView).setFirstOptimize(!GlobInfo.getConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED, false), true, false);
                    break;
                // Level 1 clears the custom zoom ratio and the optimize-done flag, so the
                // optimization can be run again.
                case 1:

                    GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO,0);
                    GlobInfo.setConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED,false);
                    break;
                // Level 2 also clears both values and hides the first-optimize prompt.
                case 2:
                    GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO,0);
                    ((ScanningView) this.scanView).setFirstOptimize(false, false, false);
                    GlobInfo.setConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED,false);
                    break;
                // Level 3 clears both values and shows the optimize controls only when the stored
                // DPI is below 2000, for example 1200.
                case 3:
                    GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO,0);
                    int value = Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue())));
                    if (value >= 2000) {
                        ((ScanningView) this.scanView).setFirstOptimize(false, false, false);
                    } else {
                        ((ScanningView) this.scanView).setFirstOptimize(false, true, true);
                    }
                    GlobInfo.setConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED,false);
                    break;

                default:
                    break;
            }
            // In pro builds the device state decides whether the DPI switch is shown; in non-pro
            // builds it is always hidden.
            if (Constants.isPro()) {
                switch (Constants.getDeviceState()) {
                    case 0:
                        ((ScanningView) this.scanView).setSwitchDpiVisibility(View.GONE);
                        break;
                    case 1:
                        //支持切换频点，且显示
                        ((ScanningView) this.scanView).setSwitchDpiVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // 支持切换频点，但隐藏
                        ((ScanningView) this.scanView).setSwitchDpiVisibility(View.GONE);
                        break;
                    case 3:
                        // In this branch a missing DPI entry reads as "2000", which hides the
                        // switch; any stored value below 2000 shows it.
                        int value = Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, "2000"));
                        if (value >= 2000) {
                            ((ScanningView) this.scanView).setSwitchDpiVisibility(View.GONE);

                        } else {
                            ((ScanningView) this.scanView).setSwitchDpiVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                ((ScanningView) this.scanView).setSwitchDpiVisibility(View.GONE);
            }
            // The recommended-modules link is wired only when a support URL is configured.
            if (!TextUtils.isEmpty(Constants.getSupportUrl())) {
                ((ScanningView) this.scanView).setPhonesListListener(this::openRecommendedModules);
            }
        }
    }

    @Override
    public void onZoomDisplay(int zoom) {

        this.scanView.setZoomRightText(String.valueOf(zoom));

    }

    /**
     * Returns the device default zoom without DPI scaling or clamping.
     */
    @Override
    public int getScanState() {
        return getDefaultZoom();
    }

    @Override
    public String getScanTitle() {
        super.getScanTitle();
        return context.getString(R.string.s2i_scan_mode_code_scanning);
    }

    @Override
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_MACRO;
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    /**
     * For TYPE_ACCELEROMETER, values[1] is the acceleration along the device Y axis in m/s²; only
     * that axis is kept.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorY = event.values[1];
    }

    /**
     * Adds the focus-width listener on top of the base zoom listener, because both seek bars live
     * in ScanningView.
     */
    @Override
    public void setupZoomListener() {
        super.setupZoomListener();
        bindFocusWidthListener();
    }

    /**
     * super.initNavigation runs first, and setupNavigationButtons runs last, once the ScanningView
     * and ScanCodeView exist for the button and listener setup to use.
     */
    protected void initNavigation() {
        RLog.i(TAG5, "initWithSuperView");
        super.initNavigation();
        this.scanView = new ScanningView(this.context);
        this.focusView = new ScanCodeView(this.context);
        this.focusView.setButtonName(context.getString(R.string.s2i_scan_mode_code_scanning));
        // The focus view shares the base detectParam object, so its detect_block setting is the
        // one onDetectBlockValues checks.
        this.focusView.setDetectParam(detectParam);
        ((ScanCodeView) this.focusView).setFocusBoxScale(BigDecimal.valueOf(GlobInfo.getScanBoxScale(context)).floatValue());
        // The config shows either the static tip banner or the animated tip; only one of the two
        // is enabled.
        if (GlobInfo.isShowScanBoxBanner(context)) {
            this.scanView.setScanTipViewVisible();
        } else {
            this.scanView.setScanTipAnimVisible();
        }
        ((ScanningView)this.scanView).setLightChangeListener(this::onLightChanged);
        ((ScanningView) this.scanView).setOnSwitchDpiListener(this::onDpiSwitched);
        ((ScanningView)this.scanView).setRowAndCol(Constants.buildOpenCvDetectParam() == null ? 1 : Constants.buildOpenCvDetectParam().partition_width_num,
                Constants.buildOpenCvDetectParam() == null ? 1 : Constants.buildOpenCvDetectParam().partition_height_num);

        // Runs after the views are built, because setupNavigationButtons may reach into scanView
        // through updateCameraButtons and setDpi2.
        setupNavigationButtons();
    }

    /**
     * True only between setOptimizeMode(true) and the confirm or cancel handler, so frames are not
     * analysed while the user adjusts the zoom.
     */
    @Override
    public boolean isDetectPaused() {
        return optimizing;
    }

    /**
     * Stops the base help timer and also the level-help timer. The field is set to null because a
     * cancelled Timer cannot be rescheduled; startHelpLevelTimer makes a new one.
     */
    @Override
    public void cancelHelpTimer() {
        super.cancelHelpTimer();
        if (helpLevelTimer != null) {
            helpLevelTimer.cancel();
            helpLevelTimer = null;
        }
    }

    /**
     * Each preview start begins the keep-stable-image count from zero, so successes from an
     * earlier session do not count toward the next upload.
     */
    @Override
    public void onPreviewStart() {
        kisCount = 0;
    }

    /**
     * Re-applies zoom the same way as prepareNavigation and then rebuilds the zoom seek bar.
     * handleRepeatedTap and onChangeDpiConfirmed also call it after changing
     * GlobInfo.IS_CHANGE_DPI.
     */
    @Override
    public void onCameraClosed() {
        if(Constants.isAutoZoom()) {
            int zoom = getZoomFor(callback);

            RLog.i(TAG5, "setUpZoom~~~~~~~" + "zoom="+zoom);
            callback.setZoom(zoom);
        }else{
            int zoom = getDefaultZoom();
            int i = 1;
            RLog.i(TAG5, "if1 "+zoom);
            // 不小于最小值时，限制在最大值以内
            if (zoom >= 1) {
                // Example: a default of 0 keeps i at 1, and a default of 40 with zoomMax 100 stays
                // 40 before DPI scaling.
                i = zoom <= this.zoomMax ? zoom : this.zoomMax;
            }
            zoom = zoomForDpi(i);
            RLog.i(TAG5, "setUpZoom~~~~~~~" + "zoom="+zoom);
            callback.setZoom(zoom);

        }
        setupZoomSeekBar();

    }

    /**
     * Only debug builds change anything here: the focus box width comes from the configured value,
     * 10 is used when that is not positive, and the value is capped at the screen width.
     */
    @Override
    public void onCameraOpened() {
        if (scanView == null) {
            return;
        }
        if (GlobInfo.isDebug()) {
            int expectFw = Constants.getFocusBoxWidth();
            if (expectFw <= 0) {
                expectFw = 10;
            }
            if (GlobInfo.M_NSCREENWIDTH < expectFw) {
                expectFw = GlobInfo.M_NSCREENWIDTH;
            }
            try {
                ((ScanningView)this.scanView).setFocusProgress(expectFw / 10);
                GlobInfo.FOCUS_BOX_WIDTH = expectFw;
                ((ScanningView)this.scanView).setFocusRightText(String.valueOf(expectFw));
            } catch (Exception e) {
                RLog.e(TAG5, "setDebugFocusBoxSeekBar: boxseekbar is zero" );
            }
        }
    }


    /**
     * The MINI size maps to DPI 2000 and every other size maps to 1200. The visibility rules are
     * then run again for the new value.
     */
    private void onDpiSwitched(S2iDpiSwitchView.S2iSize size) {
        int newDpi;
        boolean small = size == S2iDpiSwitchView.S2iSize.MINI;
        if (small) {
            newDpi = 2000;
        } else {
            newDpi = 1200;
        }
        setDpi2(newDpi);
        onDpiLevelChanged(Constants.getDeviceState());
    }


    /**
     * Unchecking the light switch hides it. Either way the host flash is toggled, so the switch
     * and the flash state can drift apart if the toggle fails.
     */
    private void onLightChanged(CompoundButton view, boolean isChecked) {
        if (!isChecked) {
            ((ScanningView)this.scanView).setLightVisibility(View.GONE);
        }
        this.host.toggleFlash();
    }




    /**
     * Opens the support URL in the in-app web view. The title is passed as a string resource id
     * (an int extra), not as text.
     */
    private void openRecommendedModules(View v) {
        Intent intent = new Intent();
        intent.setClass(context, S2iWebViewActivity.class);
        intent.putExtra("webSiteTitle", R.string.s2i_recommended_modules);
        intent.putExtra("webSiteUrl", Constants.getSupportUrl());
        context.startActivity(intent);
    }

    /**
     * Only when force upload is on, each help display counts toward decodeMaxCount. With a maximum
     * of 3, the third display sets the counter back to zero and raises captureRequested. A maximum
     * of 0 turns this off.
     */
    @Override
    protected void beforeHelpShow(HelpModel help) {
        if (Constants.isForceUpload()) {
            if (help.getDecodeMaxCount() == 0) return;
            help.setDecodeCount(help.getDecodeCount() + 1);
            if (help.getDecodeCount() >= help.getDecodeMaxCount()) {
                help.setDecodeCount(0);
                captureRequested = true;
            }
        }
    }

    /**
     * Shows or hides the ripple around the scan area. Without a callback this does nothing.
     */
    @Override
    public void onDetectStateChanged(boolean state) {
        if (this.callback != null) {
            this.callback.setRippleVisible(state);
        }
    }


    /**
     * Scales a zoom value by the stored DPI divided by 2000, dropping the fraction. DPI 1200 and
     * zoom 80 give 0.6 × 80 = 48; DPI 2000 or a missing entry leaves the zoom unchanged.
     */
    public int zoomForDpi(int zoom) {
        int i = Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(2000)));
        float zoom2 = i / 2000f;
        return (int) (zoom2 * zoom);
    }

    /**
     * Turns seek bar progress into a focus box width in pixels and marks it as user-set. It then
     * calls onCameraOpened, clears the hint, hides the detection overlay and asks scanView to
     * redraw the box.
     */
    void onFocusWidthChanged(int progress) {

        // Example: progress 36 gives a width of 360 pixels.
        int width = progress * 10;//区间是十
        GlobInfo.FOCUS_BOX_WIDTH = width;
        GlobInfo.setConfigValue("useLocalFocusBoxWidth", true);
        onCameraOpened();
        showHint(null,false);
        focusView.setShowDetect(false);
        scanView.updateFocusBox();
    }

    /**
     * Places focusView at child index 2 and scanView at index 3, so scanView draws on top. addView
     * throws if the index is greater than the current child count, so the layout must already hold
     * at least two children.
     */
    @Override
    public void initLayout(RelativeLayout fl) {
        if (this.focusView != null) {
            // Adding a view that already has a parent throws IllegalStateException, so a view
            // still attached to this same layout is first removed.
            if (this.focusView.getParent() == fl) {
                fl.removeView(this.focusView);
            }
            this.focusView.setVisibility(View.VISIBLE);
            fl.addView(this.focusView, 2);
            if (focusPending) {
                focusPending = false;
            }
        }
        if (this.scanView != null) {
            if (this.scanView.getParent() == fl) {
                fl.removeView(this.scanView);
                RLog.i("允许MacroSan:removeView-focusView");
            }
            this.scanView.setVisibility(View.VISIBLE);
            // 只需要保证scanView在focusView上面就ok了
            fl.addView(this.scanView, 3);
            hideGifView();
            // The accelerometer and tilt timer start only when scanView is present, and
            // removeScanViews stops them.
            startSensorListening();
        }
        onDetectStateChanged(true);
    }

    @Override
    public void removeScanViews(RelativeLayout rl) {
        // Sensor updates stop before the base class removes the views, so the timer does not keep
        // pushing values into views that have been detached.
        stopSensorListening();
        super.removeScanViews(rl);
    }

    /**
     * Only when force tip is on, each help display counts toward warningMaxCount; a maximum of 0
     * turns this off. When the maximum is reached, detection is paused. The dialog is shown only
     * if no capture is pending, and closing it calls onWarningDialogClosed.
     */
    @Override
    protected void onHelpShown(HelpModel help) {
        if (Constants.isForceTip()) {
            help.setWarningCount(help.getWarningCount() + 1);
            if (help.getWarningCount() >= help.getWarningMaxCount() && help.getWarningMaxCount() != 0) {
                help.setWarningCount(0);
                setSkipDetectEnabled(true);
                if (!captureRequested) {
                    GlobInfo.createLoupeTipDialog2(context, context.getString(R.string.s2i_dialog_error_title), context.getString(help.getHelpTextId()), () -> {
                      onWarningDialogClosed();
                    });
                }
            }
        }
    }

    /**
     * Handler for the prompt opened by the fifth repeated tap. It hides the prompt, clears the
     * global flag, re-applies zoom and sets the tap count back to zero, so five more qualifying
     * results are needed to prompt again.
     */
    private void onChangeDpiConfirmed(View v) {
        ((ScanningView) this.scanView).showChangeDpiTextVisibility(View.GONE);
        GlobInfo.IS_CHANGE_DPI = false;
        onCameraClosed();
        tapCount = 0;
    }


    /**
     * Passes each successful detection result to the focus view, which draws it.
     */
    @Override
    public void onDetectDone(SlaviDetectResult r) {
        focusView.onDetectResult(r);

    }

    /**
     * Appends the current zoom ratio and the focus length. The focus length takes the sign of the
     * ratio, so a negative ratio is shown next to a negative focus length.
     */
    @Override
    protected void appendExtraInfo(SpannableStringBuilder sb) {
        sb.append(" ");
        sb.append("fL: ");
        float fL = Constants.getFocusLengthCm();
        if (host.getZoomRatio() < 0) fL = -fL;
        sb.append(BinarySearchUtil.formatDecimal(host.getZoomRatio(), 2)).append(" < ").append(BinarySearchUtil.formatDecimal(fL, 2));
    }

    /**
     * Only ACTION_DOWN and ACTION_UP change the focus view's pressed look; moves and other actions
     * keep whatever state the last down or up set.
     */
    @Override
    public void onScanTouch(MotionEvent e, RelativeLayout scanFrame, int withEvent) {
        super.onScanTouch(e, scanFrame, withEvent);
        if (e.getAction() == MotionEvent.ACTION_UP) {
            focusView.setTouchDown(false);
            focusView.invalidate();
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            focusView.setTouchDown(true);
            focusView.invalidate();
        }

    }

    /**
     * Leaves optimize mode without saving. The custom zoom goes back to 0 and the seek bar is
     * rebuilt. In non-auto mode the raw default zoom is passed, not the DPI-scaled one.
     */
    private void onCancelOptimize(ScanningView scanView, View v) {
        optimizing = false;
        GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
        setupZoomSeekBar();
        int zoom;
        if(Constants.isAutoZoom()){
             zoom = getZoomFor(callback);
        }else{
             zoom = getDefaultZoom();
        }

        onZoomChanged(scanView.getZoomSeekBarMax(),
                zoom,
                (int) GlobInfo.getLGMaxZoom(), (int) GlobInfo.getLGMinZoom());
        // The false flag lets setOptimizeMode show the first-optimize prompt again if optimization
        // was never confirmed.
        setOptimizeMode(scanView, false, false);
        scanView.setFirstOptimizeViewsVisibility(true);
    }

    @Override
    public synchronized void showHelpGif(Context context, int code) {
        super.showHelpGif(context, code);
    }

    @Override
    public boolean showHint(Integer code, boolean reset) {
        return super.showHint(code, reset);
    }

    /**
     * Frame-rate thresholds are refreshed first, so the help model chosen next counts against the
     * current rate. Each listed detect state is matched to its own help model; every other state
     * goes to the base handler.
     */
    @Override
    public void onDetectNoResult(SlaviDetectResult r) {
        updateHelpModelMaxCount();
        HelpModel help;
        switch (r.detectState) {
            case 6:
                help = invalidCodeHelp;
                break;
            case 3:
                help = invalidSizeHelp;
                break;
            case 5:
                help = smallSizeHelp;
                break;
            case 4:
                help = largeSizeHelp;
                break;
            case 7:
                help = blurHelp;
                break;
            case 8:
                help = reflectionHelp;
                break;
            case 11:
                help = darkHelp;
                break;
            case 12:
                help = lightHelp;
                break;
            case 13:
                help = sharpHelp;
                break;
            case 21:
                help = shakeHelp;
                break;
            case 14:
                help = rotateHelp;
                break;
            default:
                super.onDetectNoResult(r);
                return;
        }
        checkHelpModel(help);
    }

    /**
     * Only when the animated scan box is enabled: true starts the alpha animation on the focus
     * view and false clears it. Mode switching calls it with false to stop the animation.
     */
    @Override
    public void onDebugToggled(boolean debug) {
        if (GlobInfo.isAnimationScanBox(context)) {
            if (this.focusView != null) {
                if (debug) {
                    this.focusView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.s2i_alpha));
                } else {
                    this.focusView.clearAnimation();
                }
            }
        }
    }

    /**
     * Progress 0 shows no score text in white, and progress 4 always uses the theme color. Any
     * other progress uses the theme color only when zoom is 60 or more, so progress 2 with zoom 75
     * shows "75%" in the theme color.
     */
    @Override
    public void onZoomProgress(int progress, int zoom) {
        super.onZoomProgress(progress, zoom);
        int color;
        switch (progress) {
            case 0:
                color = Color.WHITE;
                break;
            case 4:
                // Color.parseColor throws IllegalArgumentException if the stored theme color
                // string is not a valid color.
                color = Color.parseColor(GlobInfo.getThemeColor(context));
                break;
            default:
                color = zoom >= 60 ? Color.parseColor(GlobInfo.getThemeColor(context)) : Color.WHITE;
                break;
        }
        String percent = progress == 0 ? null : zoom + "%";
        ((ScanningView) this.scanView).setScore(percent, color);
    }

    /**
     * Uses the detection parameters from Constants for this rectangle and then sets the
     * histogram-improvement flag to 1 or 0.
     */
    @Override
    public SlaviDetectParam createSlaviParam(Rect s2iRect) {
        final SlaviDetectParam param = Constants.buildSlaviDetectParam(s2iRect);
        param.improve_histogram = Constants.isImproveHistogram() ? 1 : 0;
        return param;
    }

    /**
     * With a threshold of 3, three successful results return false and raise the count to 3; the
     * next call returns true, whatever its state, and the count goes back to zero. Failed results
     * return false without counting. A threshold of 0 or less allows every upload.
     */
    @Override
    protected boolean checkUpload(int detectState) {
        if (Constants.getKeepStableImageValue() > 0 && kisCount < Constants.getKeepStableImageValue()) {
            if (detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) {
                kisCount++;
            }
            return false;
        }
        kisCount = 0;
        return true;
    }

    /**
     * Any positive entry in area shows the block overlay and hides the scan box. An all-zero or
     * empty array, like null, keeps the scan box and hides the overlay.
     */
    private void updateBlockArea(int[] area) {
        boolean hasBlock = false;
        if (area != null) {
            for (int i : area) {
                if (i > 0) {
                    ((ScanningView)this.scanView).setS2iBlockAreaViewInfo(area);
                    hasBlock = true;
                    break;
                }
            }
            ((ScanCodeView) focusView).setDrawScanBox(!hasBlock);
            ((ScanningView) scanView).setVisible(hasBlock);
        } else {
            ((ScanCodeView) focusView).setDrawScanBox(true);
            ((ScanningView) scanView).setVisible(false);
        }
    }
    /**
     * Finds this mode in the list and steps to the next one for action 0 or the previous one for
     * action 1, clamped to the list ends. Any other action, or a list that does not contain this
     * mode, selects index 0.
     */
    @Override
    public BaseScanMode getScanModeByIndex(int action, ArrayList<BaseScanMode> modes) {
        super.getScanModeByIndex(action, modes);
        BaseScanMode scnMode;
        int nNextModelIndex=0;

        if (modes.size() > 0) {
            for(int i=0;i < modes.size();i++){
                if (modes.get(i).getScanModel() == getScanModel()) {
                    if (this.focusView != null) {
                        this.onDetectStateChanged(false);
                        focusPending = false;
                        this.onDebugToggled(false);
                    }
                    // 0：切换到下一个，1：切换到上一个
                    if (action == 0) {
                        // Example: with three modes and this one at index 2, action 0 gives 3,
                        // which is clamped back to 2, so the current mode is returned.
                        nNextModelIndex = i + 1;

                    } else if (action == 1) {
                        nNextModelIndex = i - 1;
                    }
                    if (nNextModelIndex >= modes.size()) {
                        nNextModelIndex = modes.size() - 1;
                    } else if (nNextModelIndex < 0) {
                        nNextModelIndex = 0;
                    }
                    break;
                }
            }
            scnMode = modes.get(nNextModelIndex);
        }else {
            RLog.i(TAG5,"nNextModelIndex="+nNextModelIndex);
            // An empty list falls back to findScanMode, and the result there is up to the base
            // class.
            scnMode = findScanMode(getScanModel(), modes);
        }
        return scnMode;
    }

    /**
     * Only taps to the right of the centered label are handled: with a screen width of 1080 and a
     * label width of 200, x must be over 640. The first matching range picks the step. The first
     * range maps to 0, which means no switch, and the method then returns null.
     */
    @Override
    public BaseScanMode switchScanMode(float xRaw, int childTextViewWidth,
                                       CustomViewL horizontalScrollView, ArrayList<BaseScanMode> scanModeList,
                                       float leftStartPos,
                                       float leftEndPos, float leftSubStartPos_1, float leftSubEndPos_1,
                                       float leftSubStartPos_2, float leftSubEndPos_2, float leftSubStartPos_3,
                                       float leftSubEndPos_3, float leftSubStartPos_4,
                                       float leftSubEndPos_4, float leftSubStartPos_5, float leftSubEndPos_5,
                                       float rightStartPos, float rightEndPos) {
        super.switchScanMode(xRaw, childTextViewWidth, horizontalScrollView,
                scanModeList,
                leftStartPos, leftEndPos, leftSubStartPos_1, leftSubEndPos_1, leftSubStartPos_2,
                leftSubEndPos_2, leftSubStartPos_3, leftSubEndPos_3, leftSubStartPos_4,
                leftSubEndPos_4, leftSubStartPos_5, leftSubEndPos_5, rightStartPos, rightEndPos);

        if (xRaw > GlobInfo.M_NSCREENWIDTH / 2.0f + childTextViewWidth / 2.0f) {
            // The ripple and animation are turned off for any tap right of center, even when no
            // range matches and the mode stays the same.
            if (focusView != null) {
                this.onDetectStateChanged(false);
                focusPending = false;
                this.onDebugToggled(false);
            }
            // 按点击位置确定要切换的偏移，0 表示不切换
            int action = 0;
            // The ranges are tested in order, so where ranges overlap the earlier one wins. The
            // first two sub-ranges include their end point and the last three exclude it.
            if (xRaw >= leftStartPos && xRaw <= leftEndPos) {
                action = 0;
            } else if (xRaw >= leftSubStartPos_1 && xRaw <= leftSubEndPos_1) {
                action = 1;
            } else if (xRaw >= leftSubStartPos_2 && xRaw <= leftSubEndPos_2) {
                action = 2;
            } else if (xRaw >= leftSubStartPos_3 && xRaw < leftSubEndPos_3) {
                action = 3;
            } else if (xRaw >= leftSubStartPos_4 && xRaw < leftSubEndPos_4) {
                action = 4;
            } else if (xRaw >= leftSubStartPos_5 && xRaw < leftSubEndPos_5) {
                action = 5;
            }

            // A non-zero step picks the mode at that offset, scrolls the mode strip by the same
            // amount and returns the new mode.
            if (action != 0) {
                BaseScanMode scnMode = this.findScanMode(getScanModeAt(scanModeList, action), scanModeList);
                horizontalScrollView.scrollLeft(action);
                return scnMode;
            }
        }
        return null;
    }

    /**
     * In inspection mode, the frame counter rises by one per frame until it equals the skip count.
     * The next frame resets it and may start an upload, so a count of 20 gives at most one upload
     * every 21 frames. Every frame then goes on to normal detection.
     */
    @Override
    public void startDetect(final byte[] data, final long frameTime, final int width, final int height, final int dataLen,
                                         final boolean inverse, final List<Float> retList, final float zoomRatio) {
        RLog.i(TAG5,"handlePreviewImageData");
        if (Constants.isInspectionMode()) {
            int frequency = Constants.getInspectionSkipCount(20);
            if (frameCounter == frequency) {
                frameCounter = 0;
                // A new task starts only when none exists or the last one has finished; otherwise
                // this frame is skipped and the counter still goes back to zero.
                if (inspectionTask == null || inspectionTask.getStatus() == AsyncTask.Status.FINISHED) {
                    RLog.i("InspectionRequest", "join");
                    // The ints are passed in this order: frameTime (cast to int), width, height,
                    // dataLen, which fills the constructor's width, height, stride and format
                    // parameters.
                    inspectionTask = new InspectionTask(this, data, (int) frameTime, width, height, dataLen);
                    // execute runs AsyncTask work on its default serial background executor, so
                    // encoding does not block the preview thread.
                    inspectionTask.execute();
                }
            } else {
                increaseFrameCount();
            }
        }
        super.startDetect(data, frameTime, width, height, dataLen, inverse, retList, zoomRatio);
    }

    /**
     * The most recent inspection upload task; startDetect checks its status so that no two encodes
     * run at once.
     */
    private InspectionTask inspectionTask;

    private int frameCounter;

    /**
     * In debug builds the chosen mode is stored under "set_zoom"; in other builds it is ignored.
     */
    @Override
    public void onModeSwitched(int mode) {
        if (GlobInfo.isDebug()) {
            GlobInfo.setConfigValue("set_zoom", mode);
        }
    }
    @Override
    protected void onDetectBlockValues(int[] area) {
        // Block results are used only when detection was set up with detect_block equal to 1.
        if (detectParam.detect_block != 1) return;
        // The view update is posted to the main handler, so the view changes run on that handler's
        // thread rather than the caller's.
        MainHandler.getHandler().post(() -> updateBlockArea(area));
    }

    /**
     * Sends the Base64 frame through a request. Success and failure are both only logged, and
     * nothing is retried.
     */
    @Override
    public void onResultText(String result) {
        new UniqueDeviceInspectionRequest(result).requestUniqueDeviceInspection(new HttpClientCallback() {
            @Override
            public void onFailure(int state, String reason) {
                RLog.i("InspectionRequest", "fail");
            }

            @Override
            public void onSuccess(Object result) {
                RLog.i("InspectionRequest", "success");
            }
        });
    }

    /**
     * Click handler that lists preview sizes, saves the one picked and restarts the camera
     * activity so the new size takes effect.
     */
    private final View.OnClickListener resolutionClickListener = new View.OnClickListener() {
        // Kept across clicks. It starts at -1 and is changed only by tapping a row or pressing
        // Cancel, so pressing Confirm before tapping a row shows the selection toast even though
        // row 0 looks checked.
        private int index = -1;
        @Override
        public void onClick(View view) {
            if (GlobInfo.previewSizes != null) {
                boolean isCam2 = GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled());
                ArrayList<Size> sizes = new ArrayList<>();
                for (Size size : GlobInfo.previewSizes) {
                    // Only sizes with at least one side of 1000 pixels or more are offered.
                    if (size.getWidth() >= 1000 || size.getHeight() >= 1000) {
                        if (isCam2) {
                            // With the cameraVersion flag set, only exact 4:3 sizes are kept:
                            // 1440×1080 gives 0.75 and is listed, while 1920×1080 gives 0.5625 and
                            // is not.
                            float ratio = (float) size.getHeight() / size.getWidth();
                            if (ratio == 0.75f) {
                                sizes.add(size);
                            }
                        } else {
                            sizes.add(size);
                        }
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                ArrayAdapter<Size> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, sizes);
                builder.setSingleChoiceItems(adapter, 0, (dialog, which) -> {
                    index = which;
                    if (index <= 0) {
                        index = 0;
                    }
                }).setPositiveButton(R.string.s2i_btn_confirm, (dialogInterface, i) -> {
                    if (index < 0) {
                        ToastUtil.showToast("请选择分辨率");
                    } else if (index >= sizes.size()) {
                        ToastUtil.showToast("数组越界，请重选分辨率");
                    } else {
                        Size size = adapter.getItem(index);
                        if (size != null) {
                            // Clears the custom zoom and stores the size as "WxH". It then
                            // finishes the current activity and starts the camera activity picked
                            // by the flag, so the new size is used when the camera opens again.
                            GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO,0);
                            GlobInfo.setConfigValue("currentPreviewSize", size.getWidth() + "x" + size.getHeight());
                            ((BaseS2iCameraActivity) context).finish();

                            context.startActivity(new Intent(context, isCam2 ? S2iCamera2Activity.class : S2iCameraActivity.class));
                            dialogInterface.dismiss();
                        }
                    }
                }).setNegativeButton(R.string.s2i_btn_cancel, (dialogInterface, i) -> {
                    // Cancel sets the choice back to -1, so the next dialog again needs a tap
                    // before Confirm works.
                    index = -1;
                }).setTitle("当前尺寸：" + GlobInfo.getConfigValue("currentPreviewSize", "unknown"));
                builder.show();
            }
        }


    };


    /**
     * Returns true to drop a result. The tap counting runs only when all of these hold: the
     * cameraVersion flag is set, focus-distance checking is on, the zoom ratio is above the focus
     * length, and the stored DPI is exactly 2000.
     */
    @Override
    public boolean shouldSkipResult(SlaviDetectResult r, float zoomRatio) {
        float fL = Constants.getFocusLengthCm();

        if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled()) &&
                Constants.isCheckFocusDistance() && zoomRatio > fL
                && Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue()))) == 2000) {
            int resultState = r.detectState;
            double rescale_factor_first = r.rescale_factor_first;

            // Resize-needed and size-too-big or too-small states always count as a repeated tap. A
            // plain success counts only when its first rescale factor lies strictly between the
            // configured minimum and maximum.
            if (resultState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS_TO_RESIZE.ordinal()
                    || resultState == SlaviDetectState.DetectState.ENUM_DETECT_SIZE_TOO_BIG.ordinal()
                    || resultState == SlaviDetectState.DetectState.ENUM_DETECT_SIZE_TOO_SMALL.ordinal()
            ) {
                return handleRepeatedTap();
            } else if (resultState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()
                    && rescale_factor_first > Constants.getMinRescaleFactor()
                    && rescale_factor_first < Constants.getMaxRescaleFactor()) {
                return handleRepeatedTap();

            }
        } else if (DateUtil.elapsedMillis(lastChangeTime) < 1000) {
            // When the distance conditions do not all hold, results are still dropped for 1000 ms
            // after the fifth tap. When they do hold but the state does not match, the result is
            // kept.
            return true;
        }
        return false;
    }

    /**
     * Turning the mode on pauses detection, shows the optimize controls with confirm and cancel
     * wired to this view, and hides the mode indicator. Turning it off shows the indicator again.
     * The first-optimize prompt is shown only when not leaving through confirm and optimization
     * was never confirmed.
     */
    private void setOptimizeMode(ScanningView scanningView, boolean isOptimize, boolean hasConfirmAndCancel) {
        if (isOptimize) {
            optimizing = true;
            scanningView.setFirstOptimize(true, true, true);
            scanningView.setConfirmButtonListener(v -> onConfirmOptimize(scanningView, v));
            scanningView.setCancelButtonListener(v -> onCancelOptimize(scanningView, v));
            if (host != null) host.setModeIndicatorVisible(false);
        } else {
            scanningView.setFirstOptimize(!hasConfirmAndCancel && !GlobInfo.getConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED, false), true, false);
            if (host != null) host.setModeIndicatorVisible(true);
        }
    }

    /**
     * Saves the seek bar progress as the custom zoom ratio and marks optimization as done.
     */
    private void onConfirmOptimize(ScanningView scanningView, View v) {
        optimizing = false;
        GlobInfo.setConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED, true);
        GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, scanningView.getZoomSeekBarProgress());
        // A progress of 0 is stored as 1, because 0 is the value that the cancel and reset paths
        // write to mean no custom zoom.
        if (GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0) == 0) {
            GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 1);
        }

        // The stored ratio is read back from config, so the zoom that is applied is the same value
        // that was saved.
        onZoomChanged(scanningView.getZoomSeekBarMax(), GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0), (int) GlobInfo.getLGMaxZoom(), (int) GlobInfo.getLGMinZoom());
        setOptimizeMode(scanningView, false, true);
        scanningView.setBottomTextVisibility(View.GONE);
        scanningView.setFirstOptimizeViewsVisibility(true);
    }



    /**
     * Passes the detection state, speed and engine flag to the focus view, which uses them to
     * color the box rectangle.
     */
    @Override
    public void onStateChanged(int state, float speed, boolean engine) {
        if (this.focusView != null) {
            this.focusView.setRectColor(state, speed, engine);
        }
    }

    /**
     * Auto-zoom value, computed by Constants from the view callback; the seek bar, camera events
     * and optimize cancel all use it.
     */
    int getZoomFor(ViewCallback viewCallback) {
        return Constants.computeZoomRatio(viewCallback);
    }
    /**
     * Shows the keep-stable-image progress as current count over threshold.
     */
    @Override
    protected void appendDebugInfo(SpannableStringBuilder sb) {
        sb.append(String.format(Locale.getDefault(), "KIS：%1d / %2d", kisCount, Constants.getKeepStableImageValue()));
    }
    /**
     * This mode reports camera state 1 in every case.
     */
    @Override
    public int getCameraState() {
        return 1;
    }
}
