/*
 * Runs the scanning screen's per-frame detection and the feedback around it. startDetect hands
 * each camera frame to a DetectTask. Its background step crops the frame, runs the OpenCV/slavi
 * detection, and encodes the upload image. Its UI-thread step updates the scan box, hints and
 * debug overlay. It then restarts the preview callback, asks for a still picture, or uploads
 * through the host. Subclasses fill scanView, focusView and navigationView and override the empty
 * hooks. Both tasks and modes share the static debugImage, resizeCount and openCVUtils.
 * navigationView is still null during the constructor, so buttons only appear after
 * setNavigationView followed by prepareNavigation or initLayout.
 */
package com.selvara.activity.ScanMode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.scan.ui.ThrottledClickListener;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpBlurModel;
import com.selvara.bean.helpModel.HelpDarkModel;
import com.selvara.bean.helpModel.HelpInvalidCodeModel;
import com.selvara.bean.helpModel.HelpInvalidSizeModel;
import com.selvara.bean.helpModel.HelpLargeSizeModel;
import com.selvara.bean.helpModel.HelpLightModel;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.bean.helpModel.HelpReflectionModel;
import com.selvara.bean.helpModel.HelpShakeModel;
import com.selvara.bean.helpModel.HelpSharpModel;
import com.selvara.bean.helpModel.HelpSmallSizeModel;
import com.selvara.bean.helpModel.S2iHelpImageRotateModel;
import com.selvara.camera.FocusView;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.LoadingHelper;
import com.selvara.util.MainHandler;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;
import com.selvara.view.BadgeView;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.BaseScanView;
import com.selvara.view.scan.NavigationSettingView;
import com.selvara.view.scan.ScanningView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * Subclasses provide the concrete views and override the hook methods. Fields with no access
 * modifier are package-private, so sibling classes in this package read and write them directly.
 */
public abstract class BaseScanMode implements ScanModeSwitchListener {
    protected static final String TAG = "BaseScanMode";

    /**
     * Static, so it is shared by every mode and task. DetectTask writes it on the background
     * thread only in debug mode, and onPostExecute shows it. It can therefore still hold a bitmap
     * from an earlier frame.
     */
    protected static Bitmap debugImage = null;
    /**
     * Counts frames reported as SUCCESS_TO_RESIZE. Auto-zoom fires only when the count equals
     * exactly 3. The count is reset only in the constructor, so it fires at most once per
     * constructed mode.
     */
    private static int resizeCount = 0;
    /**
     * One OpenCVUtils is shared by all modes and tasks. doInBackground recreates it if it is ever
     * null and skips that frame.
     */
    static OpenCVUtils openCVUtils = new OpenCVUtils();
    BaseScanView scanView;
    ScanHost host;
    ViewCallback callback;
    /**
     * Holds two meanings in turn. startDetect sets it to the wall-clock start time. doInBackground
     * overwrites it with the elapsed milliseconds, which showDetectResult turns into frames per
     * second.
     */
    protected long lastFrameTime;
    FocusView focusView;
    /**
     * When true, onPostExecute skips the pause, skip and success gates and continues past a failed
     * checkUpload. It adds 1000 to the uploaded detectState and then clears the flag.
     */
    protected boolean captureRequested;

    protected boolean showBackButton;

    /**
     * Bound to the looper of the thread that constructs the mode. focusRunnable runs on it.
     */
    Handler handler = new Handler();
    private boolean cameraChanged = false;
    private int cameraId;
    OpenCVDetectParam detectParam;
    /**
     * Applies the scan-mask state last stored by setConfigFocusState, then reposts itself every
     * 2000 ms. The loop stops only through removeCallbacks in cancelHelpTimer.
     */
    FocusStateTask focusRunnable = new FocusStateTask() {
        @Override
        public void run() {
            super.run();
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * At most one detection is in flight. startDetect drops frames while this task is unfinished.
     */
    private DetectTask detectTask;
    /**
     * One-second countdown. While it ticks, helpReady is false so no new hint appears. On finish
     * it hides the hint. It is null after cancelHelpTimer.
     */
    private CountDownTimer helpTimer;
    private BadgeView settingBadge;
    /**
     * Each help model keeps its own count and maxCount thresholds. checkHelpModel increments and
     * resets these counts.
     */
    HelpModel blurHelp = new HelpBlurModel();
    HelpModel smallSizeHelp = new HelpSmallSizeModel();
    HelpModel rotateHelp = new S2iHelpImageRotateModel();
    HelpModel largeSizeHelp = new HelpLargeSizeModel();
    HelpModel reflectionHelp = new HelpReflectionModel();
    HelpModel shakeHelp = new HelpShakeModel();
    HelpModel darkHelp = new HelpDarkModel();
    HelpModel lightHelp = new HelpLightModel();
    HelpModel sharpHelp = new HelpSharpModel();
    HelpModel invalidSizeHelp = new HelpInvalidSizeModel();
    HelpModel invalidCodeHelp = new HelpInvalidCodeModel();

    NavigationSettingView navigationView;
    /**
     * Filled in the constructor by initHelpModels. resetHelpCounts zeroes every entry after any
     * hint is shown or a detection succeeds.
     */
    protected final List<HelpModel> helpModels = new ArrayList<>();

    private final LoadingHelper soundPlayer = new LoadingHelper(S2iClientManager.ThisApplication);

    // 帮助提示播放时间
    private boolean helpReady = true;
    // 拍照处理标志（上锁防抖动）
    private boolean takePicPending = false;
    // 放大倍数数据
    protected int zoomMax = 100;
    /**
     * Together with zoomMax, these map the camera zoom onto the seek bar in setupZoomSeekBar.
     * zoomCurrent is assumed to lie within [zoomMin, zoomMax].
     */
    int zoomMin = 1;
    int zoomCurrent = 1;

    /**
     * onSingleClick opens the host's settings screen. onFastClick is empty, so a click the
     * listener classes as fast does nothing.
     */
    protected ThrottledClickListener settingClickListener = new ThrottledClickListener() {
        @Override
        protected void onSingleClick(View v) {
            RLog.i(TAG, "mSetting clicked");
            host.openSettings();
        }

        @Override
        protected void onFastClick(View v) {

        }
    };

    /**
     * Attached to the HELP button in setupHelpButton. showHelp is empty in this class, so only
     * subclasses give the button an effect.
     */
    private final ThrottledClickListener helpClickListener = new ThrottledClickListener() {
        @Override
        protected void onSingleClick(View v) {
            showHelp();
        }

        @Override
        protected void onFastClick(View v) {

        }
    };

    /**
     * Flips the stored help-sound flag through onSoundClicked. It is attached in setupHelpButton.
     */
    private final View.OnClickListener soundClickListener = v -> onSoundClicked(v);


    /**
     * Toggles the DPI between 1200 and 2000. A stored value of 1200 becomes 2000, and any other
     * value becomes 1200: "2000" gives 1200 and "800" also gives 1200. The stored value must parse
     * as an int, or Integer.parseInt throws. setDpi2 then persists the value and notifies the
     * camera. After that, ScanningView is told the new DPI and the onDpiLevelChanged hook receives
     * the device state.
     */
    final View.OnClickListener dpiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RLog.i(TAG, "mSound clicked");
            int dpi = 1200;
            if (Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, "2000")) == 1200) {
                dpi = 2000;
            }

            setDpi2(dpi);

            if (scanView instanceof ScanningView) {
                ((ScanningView) scanView).setDpi(dpi);
            }

            onDpiLevelChanged(Constants.getDeviceState());
        }
    };
    /**
     * The icon follows the new flash state returned by host.toggleFlash. updateButtonColors then
     * reapplies the server-type tint to the navigation buttons.
     */
    final View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RLog.i(TAG, "mFlash clicked");
            if (host.toggleFlash()) {
                navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
            } else {
                navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_close);
            }
            updateButtonColors();
        }
    };

    /**
     * This listener and the three below each forward one click to callback and keep no state. The
     * camera, focus-mode and take-picture listeners are attached in updateCameraButtons.
     */
    final View.OnClickListener refreshClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            callback.reloadClientConfig();
        }
    };

    // 摄像头类型
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.switchCameraVersion();
        }
    };

    private final View.OnClickListener focusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.toggleFocusMode();
        }
    };

    // 拍照
    private final View.OnClickListener takePicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             callback.toggleTakePicture();
        }
    };

    /**
     * host must also be a Context, and in isTopLevelActivity an Activity, because it is cast to
     * both. callback is assigned before onDetectStateChanged runs, so the ripple call there
     * reaches it.
     */
    public BaseScanMode(ScanHost host, boolean showBackButton, ViewCallback callback) {
        this.host = host;
        this.context = (Context) host;
        this.showBackButton = showBackButton;
        this.callback = callback;
        // The resize counter is static, so building any mode restarts the three-frame auto-zoom
        // count for all modes.
        resizeCount = 0;

        initNavigation();
        initHelpModels();

        // onTick sets helpReady false on every 500 ms tick. onFinish restores it after 1000 ms, so
        // one hint blocks further hints for about a second.
        helpTimer = new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                helpReady = false;
            }

            @Override
            public void onFinish() {
                helpReady = true;
                showHint(null, false);
                // setFocusVisible is an empty hook here. The focus view is only hidden when
                // neither a DPI change nor the nanogrid QR mode is active.
                if (!GlobInfo.IS_CHANGE_DPI && !GlobInfo.NANOGRID_QR_MODE) {
                    setFocusVisible(View.GONE);
                }
            }
        };

        onDetectStateChanged(false);
        detectParam = createDetectParam();
        // The mask loop starts in every case except when the scan-box banner is shown and debug
        // mode is on at the same time.
        if (!GlobInfo.isShowScanBoxBanner(context) || !GlobInfo.isDebug()) {
            handler.post(focusRunnable);
        }
    }

    /**
     * Sets up the buttons and always returns null, so callers get no flag array from the base
     * class.
     */
    public boolean[] prepareNavigation() {
        setupNavigationButtons();
        return null;
    }

    /**
     * Stops the 2-second mask loop and cancels and drops the help timer. Afterwards checkHelpModel
     * still shows a hint but returns before the timer, sound and gif steps.
     */
    public void cancelHelpTimer() {
        handler.removeCallbacks(focusRunnable);
        if (helpTimer != null) {
            helpTimer.cancel();
            helpTimer = null;
        }
    }

    public void onDpiLevelChanged(int i) {
    }

    /**
     * Maps zoomCurrent onto the seek bar. With zoomMax 100 and zoomMin 1, a bar max of 100 and
     * zoomCurrent 50 give a range of 99 and progress round(100*49/99) = 49. Mapping back gives
     * round(49*99/100 + 1) = round(49.51) = 50 for the debug label. Outside debug mode the labels
     * are just "-" and "+".
     */
    public void setupZoomSeekBar() {
        scanView.setZoomSeekBarMax(zoomMax);
        int range = zoomMax - zoomMin;
        // When zoomMax is not above zoomMin, the range is forced to 1 so the division stays
        // finite.
        if (range <= 0) range = 1;
        int nCurrentProgress = 1;
        try {
            nCurrentProgress = Math.round(scanView.getZoomSeekBarMax() * 1f * (zoomCurrent - zoomMin) / range);
        } catch (ArithmeticException e) {
            RLog.e(TAG, "setSeekBarData: nCurrentProgress is 0");
        }

        int nMaxProgress = Math.round(nCurrentProgress * 1f * (zoomMax - zoomMin) / scanView.getZoomSeekBarMax() + zoomMin);

        scanView.setZoomSeekBarProgress(nCurrentProgress);

        if (GlobInfo.isDebug()) {
            scanView.setZoomText(String.valueOf(zoomMin), String.valueOf(nMaxProgress));
        } else {
            scanView.setZoomText("-", "+");
        }
    }

    /**
     * Zeroes the count of every registered help model. The size check only skips the loop on an
     * empty list.
     */
    public void resetHelpCounts() {
        if (helpModels.size() > 0) {
            for (HelpModel r : helpModels) {
                r.count = 0;
            }
        }
    }

    public void setNavigationView(NavigationSettingView navigationView) {
        this.navigationView = navigationView;
    }

    // 移除镜头预览视图
    public void removeScanViews(RelativeLayout root) {
        onDebugToggled(false);
        root.removeView(focusView);
        root.removeView(scanView);
        focusView.setVisibility(View.GONE);
        scanView.setVisibility(View.GONE);
        if (scanView != null) {
            scanView.setHintVisible(View.GONE);
            scanView.setGifVisible(View.GONE);
        }
    }

    protected void initNavigation() {
        setupNavigationButtons();
    }

    protected Context context;

    /**
     * True only when the left menu is off and the activity is the root of its task. A context that
     * is not an Activity throws ClassCastException.
     */
    boolean isTopLevelActivity() {
        return !GlobInfo.getUseLeftMenu(context) && ((Activity) context).isTaskRoot();
    }

    /**
     * Lays out two button arrangements. With a back button, BACK sits on the left and SETTING
     * through RESOLUTION occupy RIGHT1 to RIGHT10. Without it, SETTING moves to LEFT and the
     * others shift down one slot, to RIGHT1 through RIGHT9. Nothing happens while navigationView
     * is null.
     */
    protected void setupNavigationButtons() {
        if (navigationView != null) {
            if (showBackButton) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);
                // On a top-level screen the back button is hidden and gets no listener. Otherwise
                // it closes the screen through host.closeScreen.
                if (isTopLevelActivity()) {
                    navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, View.GONE);
                } else {
                    navigationView.setButtonImage(NavigationSettingView.ButtonType.BACK, R.drawable.s2i_back);
                    navigationView.setButtonListener(NavigationSettingView.ButtonType.BACK, v -> onBackClicked(v));
                }

                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT2);
                navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT3);
                navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT4);
                navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT5);
                navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT6);
                navigationView.initImageButton(NavigationSettingView.ButtonType.CAMERA, NavigationSettingView.ButtonLocation.RIGHT7);
                navigationView.initImageButton(NavigationSettingView.ButtonType.FOCUS_MODE, NavigationSettingView.ButtonLocation.RIGHT8);
                navigationView.initImageButton(NavigationSettingView.ButtonType.TAKE_PIC, NavigationSettingView.ButtonLocation.RIGHT9);
                navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT10);
            } else {
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
                navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT2);
                navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT3);
                navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT4);
                navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT5);
                navigationView.initImageButton(NavigationSettingView.ButtonType.CAMERA, NavigationSettingView.ButtonLocation.RIGHT6);
                navigationView.initImageButton(NavigationSettingView.ButtonType.FOCUS_MODE, NavigationSettingView.ButtonLocation.RIGHT7);
                navigationView.initImageButton(NavigationSettingView.ButtonType.TAKE_PIC, NavigationSettingView.ButtonLocation.RIGHT8);
                navigationView.initImageButton(NavigationSettingView.ButtonType.RESOLUTION, NavigationSettingView.ButtonLocation.RIGHT9);
            }

            // Overrides the earlier visibility calls: SETTING is shown only when
            // Constants.isScanSettings() is true, whichever layout was used.
            if (!Constants.isScanSettings()) {
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.GONE);
            } else {
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
            }

            navigationView.setButtonImage(NavigationSettingView.ButtonType.SETTING, R.drawable.s2i_home_settings);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.SETTING, settingClickListener);
        }
    }

    /**
     * Creates the red dot badge once and anchors it to the setting button. Later calls find
     * settingBadge set and do nothing. navigationView must already be assigned.
     */
    public void showSettingBadge() {
        if (settingBadge == null) {
            settingBadge = new BadgeView(context);
            settingBadge.setTargetView(navigationView.getSettingButton());
            settingBadge.setText("   ");
            settingBadge.setTextSize(16);
            settingBadge.setHeight(20);
            settingBadge.setWidth(20);
            settingBadge.setBadgeGravity(Gravity.TOP | Gravity.END);
            settingBadge.setBadgeMargin(-20, 0, 0, 0);
            int color = ContextCompat.getColor(context, R.color.red);
            settingBadge.setBackground(150, color);
        }
    }

    /**
     * The base class reports MACRO. findScanMode and indexOfScanModel compare this value, so each
     * subclass should return its own model.
     */
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_MACRO;
    }

    /**
     * Only user drags reach onZoomChanged, so setZoomSeekBarProgress in setupZoomSeekBar does not
     * re-zoom the camera. The GlobInfo zoom limits are truncated to int.
     */
    public void setupZoomListener() {
        scanView.setOnZoomSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int max = seekBar.getMax();
                    float max_zoom2 = GlobInfo.getLGMaxZoom();
                    float min_zoom = GlobInfo.getLGMinZoom();
                    onZoomChanged(max, progress, (int) max_zoom2, (int) min_zoom);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // onZoomChanged turned off the detect overlay and hid the hint during the drag.
                // Releasing the bar turns the overlay back on.
                showHint(null, true);
                focusView.setShowDetect(true);
            }
        });
    }
    // 屏幕缩放倍数SeekBar刷新
    public int calcZoomRatio(int max, int progress, int max_zoom, int min_zoom) {
        int nZoomRatio = 0;

        nZoomRatio = Math.round((progress * 1f * (max_zoom - min_zoom) / max + min_zoom));

        if (GlobInfo.isDebug()) {
            scanView.setZoomRightText(String.valueOf(nZoomRatio));
        }

        return nZoomRatio;
    }

    /**
     * Returns true only when a positive id is given and show is true. For a null or non-positive
     * id, or show false, the hint is hidden and false is returned. A positive id with show false
     * still replaces the text before hiding it.
     */
    public boolean showHint(Integer hintId, boolean show) {
        if (hintId != null && hintId > 0) {
            scanView.setHintText(hintId);
            if (show) {
                scanView.setHintVisible(View.VISIBLE);
                return true;
            }
        }
        scanView.setHintVisible(View.GONE);
        return false;
    }

    public String getScanTitle() {
        return "";
    }
    // 帮助弹窗信息显示
    public void checkHelpModel(HelpModel r) {

        r.count++;
        if (r.count < r.maxCount) return;

        if (!helpReady) return;

        beforeHelpShow(r);

        // r is zeroed directly as well as through resetHelpCounts. This matters when r is not in
        // helpModels.
        r.count = 0;
        resetHelpCounts();

        // A non-positive help text id returns here before the timer starts, so helpReady stays
        // true and the next trigger is not delayed.
        if (showHint(r.getHelpTextId(), true) == false) return;

        if (helpTimer == null) return;

        helpTimer.start();

        // Sound and gif need both the help-sound flag and the general sound flag, each defaulting
        // to true. soundCount rises only while both are on.
        if (GlobInfo.getConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, true)
                && GlobInfo.getConfigValue("soundOpen", true)) {
            r.setSoundCount(r.getSoundCount() + 1);
            if (r.getSoundCount() >= r.getSoundMaxCount()) {
                //显示图片
                showHelpGif(context, r.getHelpImageId());

                // 声音
                r.setSoundCount(0);
                snippetPlay(r.getHelpSoundId());
            }
        }

        onHelpShown(r);
    }

    protected void beforeHelpShow(HelpModel help) {

    }

    protected void onHelpShown(HelpModel help) {

    }

    /**
     * Plays only in RINGER_MODE_NORMAL. Silent and vibrate modes play nothing, and a null
     * AudioManager is skipped.
     */
    private void snippetPlay(Integer id) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null != audioManager) {
            // 0:静音 1:震动 2:铃声
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                soundPlayer.playSound(id);
            }
        }
    }

    public void setZoomVisible(int visible) {
        if (scanView != null) {
            scanView.setZoomSeekBarVisible(visible);
        }
    }

    protected void setFocusVisible(int visible) {
    }

    public LoadingHelper getSoundPlayer() {
        return soundPlayer;
    }

    /**
     * An id of 0 means no gif and returns at once. Otherwise the gif is shown only while the
     * STR_REG_ISHELP setting is on, which it is by default.
     */
    public synchronized void showHelpGif(Context ctx, int gifId) {
        if (gifId == 0) return;
        if (GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHELP, true)) {
            scanView.setGifVisible(View.VISIBLE);
            scanView.setGifDrawable(gifId);
        }
    }

    protected void hideGifView() {
        scanView.setGifVisible(View.GONE);
    }

    // 语言刷新
    public void refreshLanguage() {
        if (scanView != null) {
            scanView.refreshLanguage();
        }
    }

    /**
     * Returns the first mode whose getScanModel matches, falling back to element 0. An empty list
     * throws IndexOutOfBoundsException.
     */
    BaseScanMode findScanMode(ScanModel scanModel, ArrayList<BaseScanMode> scanModeList) {

        BaseScanMode scanMode = null;

        for (BaseScanMode s : scanModeList) {
            if (s.getScanModel() == scanModel) {
                scanMode = s;
                break;
            }
        }

        if (scanMode == null) {
            scanMode = scanModeList.get(0);
        }

        return scanMode;
    }

    /**
     * An index at or past the end falls back to the first mode's model. A negative index still
     * throws.
     */
    ScanModel getScanModeAt(ArrayList<BaseScanMode> scanModeList, int index) {

        if (index >= scanModeList.size()) {
            return scanModeList.get(0).getScanModel();
        }
        return scanModeList.get(index).getScanModel();
    }

    /**
     * Returns 0 when no mode matches, which cannot be told apart from a match at index 0.
     */
    int indexOfScanModel(ArrayList<BaseScanMode> scanModeList, ScanModel scanModel) {
        int index = 0;

        for (int i = 0; i < scanModeList.size(); i++) {
            if (scanModeList.get(i).getScanModel() == scanModel) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds the coloured debug overlay only when debug is on and the first three arguments are
     * non-null. onDetectDone is reached whenever the overlay code does not return early.
     */
    public void showDetectResult(SlaviDetectResult slaviResult,
                                 OpenCVDetectParam detectParam,
                                 OpenCVDetectResult detectResult,
                                 SlaviDetectParam slaviDetectParam) {

        RLog.i(TAG, "showDetectResult");
        if (GlobInfo.isDebug() && slaviResult != null && detectParam != null && detectResult != null) {

            String detectState = "UNDEFINED";
            // 头部日志输出
            switch (slaviResult.detectState) {
                // Turns the numeric detectState 0 to 14 into a display label. Any other value
                // keeps "UNDEFINED".
                case 0:
                    detectState = "ENUM_OCV_DETECT_STATE_NOEXIST";
                    break;
                case 1:
                    detectState = "DETECT_STATE_DPI2000";
                    break;
                case 2:
                    detectState = "DETECT_STATE_DPI800";
                    break;
                case 3:
                    detectState = "ENUM_OCV_DETECT_STATE_EXIST";
                    break;
                case 4:
                    detectState = "ENUM_DETECT_SIZE_TOO_BIG";
                    break;
                case 5:
                    detectState = "ENUM_DETECT_SIZE_TOO_SMALL";
                    break;
                case 6:
                    detectState = "ENUM_DETECT_INVALID_CODE";
                    break;
                case 7:
                    detectState = "ENUM_DETECT_UNSHARP";
                    break;
                case 8:
                    detectState = "ENUM_DETECT_REFLECTION";
                    break;
                case 9:
                    detectState = "ENUM_DETECT_S2I_SUCCESS";
                    break;
                case 10:
                    detectState = "ENUM_DETECT_S2I_SUCCESS_TO_RESIZE";
                    break;
                case 11:
                    detectState = "ENUM_DETECT_S2I_TOO_DARK";
                    break;
                case 12:
                    detectState = "ENUM_DETECT_S2I_TOO_BRIGHT";
                    break;
                case 13:
                    detectState = "ENUM_DETECT_SHARP";
                    break;
                case 14:
                    detectState = "ENUM_DETECT_ROTATE";
                    break;
            }

            try {

                SpannableStringBuilder f = null;
                // no_opencv == 0 selects the OpenCV text builder, and any other value selects the
                // slavi one. A null builder returns from the whole method, which also skips
                // onDetectDone.
                if (detectParam.no_opencv == 0) {
                    f = Constants.buildOpenCvResultText(detectParam, detectResult, slaviResult);
                } else {
                    f = Constants.buildDetectResultText(slaviResult, slaviDetectParam);
                }
                if (f == null) {
                    return;
                }

                appendExtraInfo(f);

                // Each metric segment, including its trailing tab, is coloured red when the
                // rounded value is below the threshold and white otherwise. For example, with
                // min_mseq_snr 10, an x1 SNR of 9.4 rounds to 9 and turns red, while 9.5 rounds to
                // 10 and stays white.
                int start = f.length();
                f.append("snr_1(").append(String.valueOf(Math.round(slaviDetectParam.min_mseq_snr)))
                        .append("):").append(String.valueOf(Math.round(slaviResult.mseq_x1_snr)));
                f.append("\t");
                if (Math.round(slaviResult.mseq_x1_snr) < slaviDetectParam.min_mseq_snr) {
                    f.setSpan(new ForegroundColorSpan(Color.RED), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    f.setSpan(new ForegroundColorSpan(Color.WHITE), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                start = f.length();
                f.append("snr_2(").append(String.valueOf(Math.round(slaviDetectParam.min_mseq_snr)))
                        .append("):").append(String.valueOf(Math.round(slaviResult.mseq_x2_snr)));
                f.append("\t");
                if (Math.round(slaviResult.mseq_x2_snr) < slaviDetectParam.min_mseq_snr) {
                    f.setSpan(new ForegroundColorSpan(Color.RED), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    f.setSpan(new ForegroundColorSpan(Color.WHITE), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                start = f.length();
                f.append("inten_1(").append(String.valueOf(slaviDetectParam.min_mseq_intensitive))
                        .append("):").append(String.valueOf(Math.round(slaviResult.mseq_x1_intensitive)));
                f.append("\t");
                if (Math.round(slaviResult.mseq_x1_intensitive) < slaviDetectParam.min_mseq_intensitive) {
                    f.setSpan(new ForegroundColorSpan(Color.RED), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    f.setSpan(new ForegroundColorSpan(Color.WHITE), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                start = f.length();
                f.append("inten_2(").append(String.valueOf(slaviDetectParam.min_mseq_intensitive))
                        .append("):").append(String.valueOf(Math.round(slaviResult.mseq_x2_intensitive)));
                f.append("\t");
                if (Math.round(slaviResult.mseq_x2_intensitive) < slaviDetectParam.min_mseq_intensitive) {
                    f.setSpan(new ForegroundColorSpan(Color.RED), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    f.setSpan(new ForegroundColorSpan(Color.WHITE), start, f.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                f.append("\n");

                // Pro builds show the stored zoom ratio. Others show the city of the last
                // location, or an unknown label when none is set.
                if (GlobInfo.isPro()) {
                    f.append("放大倍率:");
                    f.append(String.valueOf(GlobInfo.getConfigValue("zoom_ratio", 0.0f)));
                } else {
                    f.append("当前位置:");
                    if (S2iClientManager.getInstance().getS2iLocation() != null) {
                        f.append(S2iClientManager.getInstance().getS2iLocation().getCity());
                    } else {
                        f.append("未知");
                    }
                }
                f.append("\t");

                f.append("相机：");
                // A stored cameraVersion of true means Camera2. The default when unset comes from
                // Constants.isDecodeDisabled().
                if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
                    f.append("Camera2");
                } else {
                    f.append("Camera1");
                }
                f.append("\t");

                f.append("dpi：");
                f.append(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue())));
                f.append("\n");
                f.append("设备最大zoom：");
                f.append(String.valueOf(GlobInfo.MAX_ZOOM));

                f.append("\t");
                f.append("设备配置名称：");
                if (null == Constants.getDeviceConfigOrNull()) {
                    f.append("未知");
                } else {
                    f.append(Constants.getDeviceConfigOrNull().getName());
                }
                f.append("\n");
                //预览尺寸
                f.append("预览尺寸：");
                f.append(GlobInfo.getConfigValue("currentPreviewSize", "未知"));

                f.append("\t");
                f.append("解码模式：");
                f.append(GlobInfo.getConfigValue("takePic", Constants.isTakePic()) ? "拍照" : "视频流");
                f.append(" ");
                f.append("对焦模式：");
                f.append(GlobInfo.getConfigValue("focusMode", Constants.getFocusMode()) == 1 ? "AFC" : "定时对焦");

                f.append("\n");
                f.append("F/s：");
                // Uses the elapsed time set by doInBackground, so 40 ms shows 25. An elapsed time
                // of 0 throws ArithmeticException, which the catch below logs. The overlay then
                // keeps its previous text, but onDetectDone still runs.
                f.append(String.valueOf(1000 / lastFrameTime));
                f.append("\t");

                appendDebugInfo(f);

                f.append("degree: ");
                f.append(String.valueOf(detectResult.rotate_degree));

                // The label and text are set only after the whole builder succeeds, so any
                // exception above leaves the old overlay in place.
                scanView.setDetectState(detectState);
                scanView.setDetectResultTextView(f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        onDetectDone(slaviResult);
    }

    protected void appendDebugInfo(SpannableStringBuilder builder) {
    }

    public void onDetectDone(SlaviDetectResult slaviResult) {
    }

    protected void appendExtraInfo(SpannableStringBuilder f) {
    }

    /**
     * Uses the configured parameters unless they are null or have min_sharpness 0, in which case
     * the fixed defaults below apply. Both paths finish with is_auto_zoomed set to 1.
     */
    public OpenCVDetectParam createDetectParam() {

        OpenCVDetectParam detectParam = Constants.buildOpenCvDetectParam();
        if (detectParam == null || detectParam.min_sharpness == 0) {
            detectParam = new OpenCVDetectParam();
            detectParam.border_size = Constants.getS2iPicBorderValue();
            detectParam.max_brightness = 240;
            detectParam.max_size_ratio = 1.5f;
            detectParam.min_brightness = 30;
            detectParam.max_reflection = 50;
            detectParam.min_size_ratio = 0.8f;
            detectParam.rescale_factor = 0.010f;
            detectParam.min_sharpness = 350;
            // The later assignment wins, so the default min_sharpness ends up 200.
            detectParam.min_sharpness = 200;
            detectParam.resize_width = Constants.getS2iPicWidthValue();
            detectParam.resize_height = Constants.getS2iPicHeightValue();
            detectParam.auto_zoom = 0.8f;
            detectParam.focus_length = 0;
            detectParam.is_auto_zoomed = 0;
            detectParam.double_pixel = 0;
            detectParam.validate_size_ratio = 0;

            detectParam.is_allow_90_upload = 0;
            detectParam.detect_rotate = 0;

            detectParam.detect_block = Constants.getDetectBlockFlag();

        }
        detectParam.is_auto_zoomed = 1;

        return detectParam;
    }

    // 开关debug信息
    public void updateDebugView() {
        if (scanView != null) {
            scanView.setIsDebug(GlobInfo.isDebug());
        }
    }

    public void onDebugToggled(boolean is_debug) {
    }

    /**
     * The threshold-dialog button appears only when the build is Pro and debug mode is on.
     * Otherwise it is hidden and keeps any earlier listener.
     */
    void updateChangeDetectButton() {
        if (scanView != null) {
            if (GlobInfo.isPro() && GlobInfo.isDebug()) {
                scanView.setChangeDetectButtonVisibility(View.VISIBLE);
                scanView.setChangeDetectListener(v -> showDetectSettingDialog(v));
            } else {
                scanView.setChangeDetectButtonVisibility(View.GONE);
            }
        }
    }

    protected String encodeBase64(byte[] data, int width, int height) {
        // The JPEG compression comes from Constants.getEffectiveJpegCompress(). The grey path in
        // doInBackground calls this, so subclasses can change the upload encoding here.
        return openCVUtils.convertImagePixelBase64(data, width, height, Constants.getEffectiveJpegCompress(), 0);
    }

    protected String getDecodedText(byte[] data, int width, int height) {
        return "";
    }

    /**
     * Forwards every argument to host.onDetectionResult unchanged and adds a fixed 24 between
     * qrCode and hasExtraPic.
     */
    protected void uploadResult(String base64Original, SlaviDetectResult slaviDetectResult, List<Float> evList, OpenCVDetectResult detectResult, boolean autoFocused, String qrCode, boolean hasExtraPic, String extraPic) {
        host.onDetectionResult(base64Original, slaviDetectResult, evList, detectResult, autoFocused, qrCode, 24, hasExtraPic, extraPic);
    }

    /**
     * The base class accepts every state. A subclass returning false makes onPostExecute restart
     * the preview instead of uploading, unless a capture was requested.
     */
    protected boolean checkUpload(int errorCode) {
        RLog.i(TAG, "checkUpload: " + errorCode);
        return true;
    }

    protected void stopGifAnimation() {
        if (scanView != null) {
            scanView.stopGifAnim();
            scanView.setGifVisible(View.GONE);
        }
    }

    protected void onDetectBlockValues(int[] values) {
    }

    public int getScanState() {
        return 0;
    }

    /**
     * cancel(true) may interrupt the background work. AsyncTask then calls onCancelled instead of
     * onPostExecute, so a cancelled frame neither uploads nor restarts preview.
     */
    public void cancelDetect() {
        if (detectTask != null && detectTask.getStatus() != AsyncTask.Status.FINISHED) {
            detectTask.cancel(true);
            detectTask = null;
        }

        if (getSoundPlayer() != null) {
            getSoundPlayer().stopSound();
        }
    }

    public boolean shouldSkipResult(SlaviDetectResult result, float distance) {
        return false;
    }

    /**
     * Chooses how the scan box is drawn. lineColor starts as the theme colour. A shown banner or
     * custom scan code gives a black stroke at alpha 0.4, and anything else gives white at 1. For
     * example, state 2 with score 75 draws the mask in the theme colour with the configured alpha,
     * while score 50 draws no mask and uses the stroke colour.
     */
    protected void updateScanBox(int blurState, int snrProgress) {

        int lineColor = Color.parseColor(GlobInfo.getThemeColor(context));
        boolean drawMask = false;
        float alpha = 1;

        // State 0 counts as detection started. The base hook hides the ripple whichever way it
        // goes.
        onDetectStateChanged(blurState == 0);
        int strokeColor = (GlobInfo.isShowScanBoxBanner(context) || TextUtils.equals(GlobInfo
                .getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""), ScanModel.ENUM_SCAN_STATE_CUSTOM.toString())) ? Color.BLACK : Color.WHITE;
        float defaultAlpha = (GlobInfo.isShowScanBoxBanner(context) || TextUtils.equals(GlobInfo
                .getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""), ScanModel.ENUM_SCAN_STATE_CUSTOM.toString())) ? 0.4f : 1f;

        switch (blurState) {
            case 0:
                drawMask = true;
                lineColor = strokeColor;
                alpha = defaultAlpha;
                break;
            case 3:
                drawMask = true;
                break;
            default:
                // Below a score of 60 the mask is off. From 60 on, the mask is drawn in the theme
                // colour with the stored original alpha, converted through BigDecimal to a float.
                if (snrProgress < 60) {
                    drawMask = false;
                    lineColor = strokeColor;
                    alpha = defaultAlpha;
                } else {
                    drawMask = true;
                    alpha = BigDecimal.valueOf(GlobInfo.getOriginalScanBoxAlpha(context)).floatValue();
                }
                break;
        }
        onZoomProgress(blurState, snrProgress);
        onStateChanged(lineColor, alpha, drawMask);
        updateFocusProgress(snrProgress);
    }

    public void onZoomProgress(int blurState, int snrProgress) {
    }

    public boolean isDetectPaused() {
        return false;
    }

    public void onStateChanged(int borderColor, float alpha, boolean drawMask) {
    }

    /**
     * Only ScanningView has a focus progress bar. The focusView rectangle is drawn when progress
     * is outside 1..100: progress 0 draws it and progress 50 does not.
     */
    private void updateFocusProgress(int progress) {
        if (scanView instanceof ScanningView) {
            ((ScanningView) scanView).setFocusViewProgress(progress);
            boolean drawRect = progress > 0 && progress <= 100;
            focusView.setDrawRect(!drawRect);
        }
    }

    /**
     * State 0 reverses the mask at full alpha and hides the focus view. State 3 reverses the mask
     * and hides both the mask and the focus view. Other states depend on how wide the code
     * appears. Between 0.01 and 0.7 the mask animates toward points. From 0.7 up, alpha falls as
     * 1.4 - widthRatio, so 0.8 gives 0.6 and 1.0 gives 0.4. At or below 0.01 nothing changes.
     */
    protected void updateScanMask(int state, float widthRatio, Rect points) {
        if (state == 0) {
            if (scanView instanceof ScanningView) {
                ((ScanningView) scanView).reverseMask();
                ((ScanningView) scanView).setMaskAlpha(1.0f);
                ((ScanningView) scanView).hideFocusView();
            }
        } else if (state == 3) {
            if (scanView instanceof ScanningView) {
                ((ScanningView) scanView).reverseMask();
                ((ScanningView) scanView).hideMask();
                ((ScanningView) scanView).hideFocusView();
            }
        } else {
            if (widthRatio < 0.7f) {
                if (scanView instanceof ScanningView && widthRatio > 0.01F) {
                    ((ScanningView) scanView).setMaskAlpha(1.0f);
                    ((ScanningView) scanView).initAnim(new android.graphics.Rect(points.left, points
                            .top, points.right, points.bottom));
                }
            } else {
                if (scanView instanceof ScanningView) {
                    ((ScanningView) scanView).reverseMask();
                    ((ScanningView) scanView).hideFocusView();
                    ((ScanningView) scanView).setMaskAlpha(1.4f - widthRatio);
                }
            }
        }
    }

    /**
     * Holds the last mask state written by onPostExecute until the next 2-second tick applies it.
     * Before the first write the fields are 0, 0 and null, which takes the state-0 branch.
     */
    private class FocusStateTask implements Runnable {

        private int state;
        private float widthRatio;
        private Rect rect;

        @Override
        public void run() {
            // Mask updates are suppressed while the scan-box banner is shown.
            if (!GlobInfo.isShowScanBoxBanner(context)) {
                updateScanMask(state, widthRatio, rect);
            }
        }

        void setConfigFocusState(int state, float widthRatio, Rect rect) {
            this.state = state;
            this.widthRatio = widthRatio;
            this.rect = rect;
        }
    }

    /**
     * Converts a detection rectangle into the rectangle drawn over the preview. It uses the
     * overridable getPreviewWidth, the screen width and the preview height. The shown rect's
     * coordinates are all 0 when no code was found.
     */
    protected Rect toShapeRect(Rect points) {
        return openCVUtils.getShapeRect(points, detectParam, getPreviewWidth(), GlobInfo.M_NSCREENWIDTH, GlobInfo.M_PREVIEWHEIGHT, true);
    }

    /**
     * The parameter shadows the static openCVUtils, so the caller decides which instance computes
     * the crop. Box width, border and picture width all come from Constants.
     */
    public Rect getCropArea(int height, int width, OpenCVUtils openCVUtils) {
        return openCVUtils.getCropArea(height, width, GlobInfo.M_PREVIEWHEIGHT, Constants.getFocusBoxWidth(), Constants.getS2iPicBorderValue(), Constants.getS2iPicWidthValue(), new Rect());
    }

    public SlaviDetectParam createSlaviParam(Rect frame) {
        return Constants.buildSlaviDetectParam(frame);
    }

    /**
     * The default handling of a failed frame only hides the hint and stops the gif. Subclasses
     * override it for per-problem help.
     */
    public void onDetectNoResult(SlaviDetectResult slaviResult) {
        showHint(null, false);
        stopGifAnimation();
    }

    private void onSkipDetectChanged(CompoundButton buttonView, boolean isChecked) {
        callback.setSkipPreviewDetect(isChecked);
    }

    /**
     * In debug mode the checkbox is shown, set to skipDetect, and wired to
     * callback.setSkipPreviewDetect. Otherwise the listener is removed before hiding, so setting
     * the checked state later fires nothing.
     */
    public void setSkipDetectEnabled(boolean skipDetect) {
        if (GlobInfo.isDebug()) {
            scanView.setSkipDetectChecked(skipDetect);
            scanView.setOnSkipDetectCheckedChangeListener((buttonView, isChecked) -> onSkipDetectChanged(buttonView, isChecked));
            scanView.setSkipDetectCheckBoxVisibility(View.VISIBLE);
        } else {
            scanView.setOnSkipDetectCheckedChangeListener(null);
            scanView.setSkipDetectCheckBoxVisibility(View.GONE);
        }
    }

    // 显示阈值设置弹窗
    private void showDetectSettingDialog(View v) {
        showThresholdDialog(context);
    }

    /**
     * Static, so it reaches the mode only through baseScanMode, including its private
     * takePicPending and detectParam. Fields written in doInBackground are read in onPostExecute,
     * and AsyncTask makes those writes visible to the UI thread.
     */
    protected static class DetectTask extends AsyncTask<String, Void, SlaviDetectResult> {

        long dataLength;
        OpenCVDetectResult openCVDetectResult;
        SlaviDetectParam slaviDetectParam;
        String base64StrUpload, base64StrOriginal;
        Rect points, snrRect;
        String qrCodeText = "";
        float widthRatio;
        protected Rect frame;
        protected byte[] data;
        String thumbnailImageBase64;
        protected int imageWidth;
        protected int imageHeight;
        protected int imageType;
        boolean takenPicture;
        protected List<Float> evList;
        byte[] detectedImageData;
        BaseScanMode baseScanMode;
        float focusDistance;

        /**
         * focusState is kept as evList and passed untouched to uploadResult.
         */
        DetectTask(BaseScanMode baseScanMode, byte[] data, long dataLength,
                   int imageWidth, int imageHeight, int imageType,
                   boolean takenPicture, List<Float> focusState, float focusDistance) {
            this.baseScanMode = baseScanMode;
            this.dataLength = dataLength;
            this.data = data;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.imageType = imageType;
            this.takenPicture = takenPicture;
            this.evList = focusState;
            this.focusDistance = focusDistance;
        }

        /**
         * An extra picture is attached when thumbnails are enabled or isUploadFullPic holds.
         */
        private boolean isUploadExtraPic() {
            return Constants.isUploadThumbNail() || isUploadFullPic();
        }

        /**
         * A device config whose name contains "通用" always uploads the full picture. A null config,
         * an empty name or any other name does so only when the device state is 0.
         */
        private boolean isUploadFullPic() {
            DeviceConfig deviceConfig = Constants.getDeviceConfigOrNull();
            if (deviceConfig == null || TextUtils.isEmpty(deviceConfig.getName()) || !deviceConfig.getName().contains("通用")) {
                return Constants.getDeviceState() == 0;
            }
            return true;
        }

        @Override
        protected SlaviDetectResult doInBackground(String... strings) {
            try {

                RLog.i(TAG, "s2iOpencvSlaviDetect doInBackground");

                SlaviDetectResult detectResult = new SlaviDetectResult();
                OpenCVDetectResult openCVdetectResult = new OpenCVDetectResult();
                this.openCVDetectResult = openCVdetectResult;
                if (openCVUtils == null) {
                    openCVUtils = new OpenCVUtils();
                    return null;
                }
                // The crop area and slavi parameters come from overridable mode methods, so each
                // subclass can define its own region.
                frame = this.baseScanMode.getCropArea(imageHeight, imageWidth, openCVUtils);

                // 图像参数定义
                slaviDetectParam = this.baseScanMode.createSlaviParam(frame);

                // The parameters are rebuilt for every frame and stored on the mode.
                // showDetectResult and onPostExecute then read the same object the detector used,
                // carrying this frame's focus distance.
                this.baseScanMode.detectParam = this.baseScanMode.createDetectParam();
                OpenCVDetectParam detectParam = this.baseScanMode.detectParam;
                detectParam.focus_length = focusDistance;

                // For colour images the crop centre is computed with the axes swapped. For
                // example, with frame left 100, width 200, top 50, height 300 and imageHeight
                // 1080, crop_center_y = 1080 - 200 = 880 and crop_center_x = 150 + 50 = 200. Grey
                // images pass -1 for both.
                if (detectParam.image_color == 1) {
                    slaviDetectParam.crop_center_y = imageHeight - (frame.width() / 2 + frame.left);
                    slaviDetectParam.crop_center_x = frame.height() / 2 + frame.top;
                } else {
                    slaviDetectParam.crop_center_x = -1;
                    slaviDetectParam.crop_center_y = -1;
                }
                // The output buffer is resize_width times resize_height, times 4 with double_pixel
                // and times 3 for colour. A 256x256 grey frame needs 65536 bytes, and double-pixel
                // colour needs 786432.
                detectedImageData = new byte[slaviDetectParam.resize_width * slaviDetectParam.resize_height * (detectParam.double_pixel == 1 ? 4 : 1) * (detectParam.image_color == 1 ? 3 : 1)];

                // Format 8 frames keep the given length, release the take-picture lock and lower
                // min_sharpness to 100. Below, such frames are decoded with BitmapFactory. Every
                // other format passes imageWidth as the length argument.
                if (imageType != 8) {
                    dataLength = imageWidth;
                } else {
                    this.baseScanMode.takePicPending = false;
                    this.baseScanMode.detectParam.min_sharpness = 100;
                }

                // 调用s2i opencv算法
                int detectedState = openCVUtils.s2iOpencvSlaviDetect(this.data, dataLength, imageHeight, imageType, slaviDetectParam, detectResult, this.baseScanMode.detectParam, openCVdetectResult, detectedImageData, "");
                RLog.i(TAG, "s2iOpencvSlaviDetect detectedState sharpness ret java: " + detectedState);

                // Geometry is kept only when detection did not return -1 and either reported a
                // valid size or mseq detection is on. Otherwise both rectangles are zeroed and
                // block values are cleared.
                if (detectedState != -1 && (openCVdetectResult.valid_size != 0 || this.baseScanMode.detectParam.detect_mseq != 0)) {
                    points = new Rect(openCVdetectResult.x, openCVdetectResult.y, openCVdetectResult.x + openCVdetectResult.width, openCVdetectResult.y + openCVdetectResult.height);
                    points = this.baseScanMode.toShapeRect(points);

                    // The SNR rectangle is only computed in debug mode. Outside debug it stays
                    // null on this path, and onPostExecute reads it only in debug.
                    if (GlobInfo.isDebug()) {
                        snrRect = new Rect(detectResult.x1, detectResult.y1, detectResult.x2, detectResult.y2);
                        snrRect = openCVUtils.getShapeRect(snrRect, this.baseScanMode.detectParam, Constants.getPreviewWidth(), GlobInfo.M_NSCREENWIDTH, GlobInfo.M_PREVIEWHEIGHT, true);
                    }

                    this.baseScanMode.onDetectBlockValues(openCVDetectResult.detect_block_values);
                } else {
                    points = new Rect(0, 0, 0, 0);
                    snrRect = new Rect(0, 0, 0, 0);
                    this.baseScanMode.onDetectBlockValues(null);
                }

                // Auto-zoom fires on the third resize request counted since the mode was built.
                // The new zoom comes from the current ratio, the camera's zoom ratios and the
                // detector's rescale factor.
                if (detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS_TO_RESIZE.ordinal()) {

                    int cur_zoom = Constants.computeZoomRatio(this.baseScanMode.callback);
                    resizeCount++;

                    if (resizeCount == 3) {
                        cur_zoom = DisplayUtil.calcNewZoom(cur_zoom, this.baseScanMode.callback.getZoomRatios(), openCVDetectResult.rescale_factor);
                        this.baseScanMode.callback.setZoom(cur_zoom);
                        this.baseScanMode.detectParam.is_auto_zoomed = 1;
                    }
                }

                // Converts the start time stored by startDetect into the elapsed milliseconds for
                // this frame.
                this.baseScanMode.lastFrameTime = (long) (System.currentTimeMillis() - this.baseScanMode.lastFrameTime);

                // Detected width as a fraction of preview width. For example, 540 of 1080 gives
                // 0.5, which puts updateScanMask in its animation branch.
                widthRatio = (1f * openCVdetectResult.width / Constants.getPreviewWidth());

                String decodedStr;
                // The base getDecodedText returns "", so qrCodeText changes only when a subclass
                // decodes something. A null result is ignored.
                decodedStr = this.baseScanMode.getDecodedText(this.detectedImageData, slaviDetectParam.resize_width, slaviDetectParam.resize_height);
                if (decodedStr != null && !qrCodeText.equals(decodedStr)) {
                    qrCodeText = decodedStr;
                }
                RLog.e(TAG, "decodeQR test data1: " + decodedStr);

                int width = slaviDetectParam.resize_width;
                int height = slaviDetectParam.resize_height;
                // Upload dimensions double only for a success or 90-degree upload with
                // double_pixel on, so 256 becomes 512. Other frames encode at resize size.
                if (detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal() || openCVdetectResult.is_90_upload == 1) {
                    if (this.baseScanMode.detectParam.double_pixel == 1) {
                        width = slaviDetectParam.resize_width * 2;
                        height = slaviDetectParam.resize_height * 2;
                    }
                }

                // Colour output goes out as RGB at quality 100 only on success or a 90-degree
                // upload. Everything else takes the grey path through the overridable
                // encodeBase64.
                if (this.baseScanMode.detectParam.image_color == 1 && (detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()
                        || openCVdetectResult.is_90_upload == 1)) {
                    base64StrUpload = openCVUtils.convertColorImageToRgbBase64(this.detectedImageData, width, height, 100);

                    if (GlobInfo.isDebug()) {
                        debugImage = ImageUtil.rgbToBitmap(this.detectedImageData, width, height);
                    }
                } else {
                    if (GlobInfo.isDebug()) {
                        debugImage = ImageUtil.grayToBitmap(this.detectedImageData, width, height);
                    }
                    base64StrUpload = this.baseScanMode.encodeBase64(this.detectedImageData, width, height);
                }

                // The cropped original, at quality 80, is produced only in inspection mode.
                // Otherwise base64StrOriginal stays null and onResultText receives null.
                if (Constants.isInspectionMode()) {
                    base64StrOriginal = openCVUtils.convertImageToBase64(this.data, (int) this.dataLength, this.imageHeight, this.imageType, this.frame.top, this.frame.left, this.frame.height(), this.frame.width(), 80);
                }

                // The thumbnail's longer side is scaled to 800 with the aspect ratio kept:
                // 1920x1080 becomes 800x450 and 1080x1920 becomes 450x800. A square frame takes
                // the else branch and becomes 800x800.
                if (isUploadExtraPic() && (detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()
                        || openCVdetectResult.is_90_upload == 1)) {
                    int newHeight;
                    int newWidth;
                    int baseSize = 800;
                    if (imageWidth > imageHeight) {
                        newWidth = baseSize;
                        newHeight = (int) ((baseSize * 1.0f / imageWidth) * imageHeight);
                    } else {
                        newWidth = (int) ((baseSize * 1.0f / imageHeight) * imageWidth);
                        newHeight = baseSize;
                    }

                    Bitmap destBitmap;
                    if (imageType == 8) {
                        destBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        destBitmap = ImageUtil.yuvToBitmap(this.data, imageWidth, imageHeight);
                    }
                    Bitmap expandedBitmap = ImageUtil.scaleBitmap(destBitmap, newWidth, newHeight);
                    thumbnailImageBase64 = ImageUtil.bitmapToBase64(expandedBitmap, 100);
                }
                return detectResult;
            } catch (Throwable e) {
                RLog.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(SlaviDetectResult detectResult) {
            try {
                if (detectResult == null) {
                    this.baseScanMode.callback.startPreviewCallback();
                    return;
                }
                this.baseScanMode.showDetectResult(detectResult, this.baseScanMode.detectParam, this.openCVDetectResult, slaviDetectParam);

                // The idle timer is cancelled for any state except no code, too dark or too
                // bright. Those three states count as the user not yet aiming at a code.
                if (detectResult.detectState == SlaviDetectState.DetectState.ENUM_OCV_DETECT_STATE_NOEXIST.ordinal() || detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_TOO_DARK.ordinal()
                        || detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_TOO_BRIGHT.ordinal()) {
                } else {
                    this.baseScanMode.callback.cancelIdleTimer(true);
                }
                // Relies on a subclass overriding getFocusView, because the base version returns
                // null.
                if (GlobInfo.isDebug() && points != null) {
                    this.baseScanMode.getFocusView().setPoints(new android.graphics.Rect(points.left, points.top, points.right, points.bottom));
                    this.baseScanMode.getFocusView().setSnrRect(new android.graphics.Rect(snrRect.left, snrRect.top, snrRect.right, snrRect.bottom));
                }

                // Only code types 8 and 27 show per-partition tips from the detector's block
                // values.
                if (slaviDetectParam.code_type == 8 ||
                                slaviDetectParam.code_type == 27)  {
                    this.baseScanMode.getFocusView().setPartitionTipIds(openCVDetectResult.detect_block_values);
                }

                // debugImage is static and set only in debug mode, so the check also requires
                // debug to be on now.
                if (debugImage != null && GlobInfo.isDebug()) {
                    this.baseScanMode.getScanView().setDetectedImage(debugImage);
                } else {
                    this.baseScanMode.getScanView().hideDetectedImageView();
                }

                // A skipped result returns without calling startPreviewCallback, leaving it to the
                // subclass that asked to skip.
                if (!this.baseScanMode.isDetectPaused() && this.baseScanMode.shouldSkipResult(detectResult, focusDistance)) {
                    return;
                }
                int state = openCVUtils.getFocusBoxState(detectResult.detectState);
                // A success state or a score of 90 or more counts as found and clears hints and
                // counts. Any other result goes to the help hook and stores the mask state for
                // focusRunnable's next tick.
                if ((detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) || openCVDetectResult.score >= 90) {
                    this.baseScanMode.showHint(null, false);
                    this.baseScanMode.resetHelpCounts();
                    this.baseScanMode.onDetectBlockValues(null);
                } else {
                    this.baseScanMode.onDetectNoResult(detectResult);
                    this.baseScanMode.focusRunnable.setConfigFocusState(state, widthRatio, points);
                }
                this.baseScanMode.updateScanBox(state, openCVDetectResult.score);
                // The gates below are bypassed only for a debug build in manual mode with a frame
                // from a taken picture. That frame goes straight to the location check and upload.
                if (!GlobInfo.isDebug() || !GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHAND, false) || !takenPicture) {

                    // A requested capture skips the pause, skip-detect and success checks.
                    if (!this.baseScanMode.captureRequested) {
                        if (this.baseScanMode.isDetectPaused()) {
                            this.baseScanMode.callback.startPreviewCallback();
                            return;
                        }

                        if (GlobInfo.isDebug() && GlobInfo.getConfigValue("skipPreviewDetect", false)) {
                            this.baseScanMode.callback.startPreviewCallback();
                            return;
                        }

                        // A frame passes if the state is 9 or the score is at least 90. State 9
                        // with score 40 passes, state 7 with score 92 passes, and state 7 with
                        // score 85 restarts the preview.
                        if ((detectResult.detectState != 9) && openCVDetectResult.score < 90) {
                            RLog.w(TAG, "s2iSlaviDetect no success");
                            this.baseScanMode.callback.startPreviewCallback();
                            return;
                        }
                    }

                    // 相机2下 拍照
                    if (this.baseScanMode.host.getTakePicMode() == 1 && !takenPicture) {
                        // A passing preview frame in take-picture mode asks for a still capture
                        // instead of uploading. takePicPending stays set until a format 8 frame
                        // reaches doInBackground. Later passing frames return here without a
                        // second capture and without restarting the preview.
                        RLog.w(TAG, "CAMERA2_STATE_TAKE_PIC");
                        if (this.baseScanMode.takePicPending) {
                            return;
                        }
                        this.baseScanMode.takePicPending = true;
                        this.baseScanMode.callback.takePictureIfTakePicMode();
                        return;
                    }

                    // When checkUpload refuses, the result may be redrawn if stable-image keeping
                    // is on, and the preview restarts. A requested capture still falls through to
                    // the upload.
                    if (!this.baseScanMode.checkUpload(detectResult.detectState)) {
                        if (Constants.getKeepStableImageValue() > 0) {
                            this.baseScanMode.showDetectResult(detectResult, this.baseScanMode.detectParam, this.openCVDetectResult, slaviDetectParam);
                        }
                        this.baseScanMode.callback.startPreviewCallback();
                        if (!this.baseScanMode.captureRequested) {
                            return;
                        }
                    }
                }

                // Uploads need GPS enabled and the location permissions. Without them the host is
                // asked for access, and neither upload nor preview restart happens.
                if (!this.baseScanMode.checkLocationPermissions()) {
                    this.baseScanMode.host.checkLocationAccess();
                    return;
                }
                if (base64StrUpload != null) {
                    if (this.baseScanMode.captureRequested) {
                        // Requested captures are marked by offsetting the state, so 9 becomes
                        // 1009.
                        detectResult.detectState += 1000;
                    }

                    this.baseScanMode.onResultText(base64StrOriginal);
                    // The extra-picture flag is true unless this is a 90-degree upload. A debug
                    // manual capture or a requested capture sets it true anyway.
                    this.baseScanMode.uploadResult(base64StrUpload, detectResult, evList, openCVDetectResult, takenPicture, qrCodeText, openCVDetectResult.is_90_upload != 1 ||
                            (GlobInfo.isDebug() && GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHAND, false) && takenPicture) ||
                            this.baseScanMode.captureRequested, thumbnailImageBase64);
                    // Cleared only after an upload, so a requested capture stays pending across
                    // frames that end earlier.
                    this.baseScanMode.captureRequested = false;
                } else {
                    this.baseScanMode.callback.startPreviewCallback();
                }
            } catch (Exception e) {
                // Exceptions are only logged, so the preview callback is not restarted on this
                // path.
                RLog.e("onPostExecute exception: " + e.getMessage());
            }
        }
    }

    /**
     * Overridable width used by toShapeRect. doInBackground reads Constants.getPreviewWidth()
     * directly for snrRect and widthRatio.
     */
    public int getPreviewWidth() {
        return Constants.getPreviewWidth();
    }

    /**
     * A camera change saved from the threshold dialog is handled first: the new id is stored, a
     * relaunch is posted to the main handler, and the frame is dropped. A finished frame cancels
     * any running task so it is always processed. Other frames start a task only when none is in
     * flight.
     */
    public void startDetect(byte[] tempData, long length, int width, int height, int format, boolean finished, List<Float> tempFloat, float fl) {

        if (cameraChanged) {
            // 相机变更
            GlobInfo.setConfigValue(GlobInfo.S2I_CAMERA_ID, cameraId);
            MainHandler.get().post(() -> switchCamera());
            cameraChanged = false;

            return;
        }

        if (finished && detectTask != null) {
            detectTask.cancel(true);
            detectTask = null;
        }

        if (detectTask == null || detectTask.getStatus() == AsyncTask.Status.FINISHED) {

            // Stores the start time that doInBackground turns into elapsed milliseconds.
            lastFrameTime = System.currentTimeMillis();

            detectTask = new DetectTask(this, tempData, length, width, height, format, finished, tempFloat, fl);
            detectTask.execute();
        }
    }

    public void onPreviewStart() {

    }

    public void onCameraClosed() {

    }

    public void onCameraOpened() {

    }

    public void onScanTouch(MotionEvent event, RelativeLayout root, final int touchX) {
    }

    public void onResultText(String contents) {
    }

    public void onDetectEnabled(boolean enabled) {
    }

    public int getCameraState() {
        return 0;
    }

    /**
     * The base class has no focus view. onPostExecute's debug rectangles and partition tips need
     * subclasses to return one.
     */
    public FocusView getFocusView() {
        return null;
    }

    /**
     * 2000 gets the 2000 icon and any other value the 1200 icon. The value is persisted as a
     * string and callback.notifyCameraClosed is then called.
     */
    void setDpi2(int dpi){
        RLog.i(TAG, "setDpiState: " + dpi);
        if (dpi == 2000) {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.DPI, R.drawable.s2i_change_dpi_2000);
        } else{
            navigationView.setButtonImage(NavigationSettingView.ButtonType.DPI, R.drawable.s2i_change_dpi_1200);
        }

        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.DPI, View.VISIBLE);
        GlobInfo.setConfigValue(GlobInfo.DPI, String.valueOf(dpi));

        callback.notifyCameraClosed();
    }

    /**
     * Posted from startDetect after the new camera id has been saved.
     */
    private void switchCamera(){
        callback.relaunchWithCameraId(cameraId);
    }

    /**
     * The stored flag defaults to true when unset. The button icon and the sound player follow the
     * new value.
     */
    private void onSoundClicked(View view) {
        RLog.i(TAG, "mSound clicked");
        boolean isOpen = GlobInfo.getConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, true);
        GlobInfo.setConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, !isOpen);
        updateSoundButton(!isOpen);
    }

    private void onBackClicked(View view){
        RLog.i(TAG, "backImageButton clicked");
        host.closeScreen();
    }

    /**
     * The orientation is ignored. The base class only refreshes the take-picture mode and reports
     * the event unhandled.
     */
    public boolean onCameraEvent(int orientation) {
        callback.updateTakePicMode();
        return false;
    }

    /**
     * Pre-fills the fields from the current GlobInfo values. Min SNR appears in both the
     * etS2iCameraId and minLp fields. Confirm calls saveThresholds, and the neutral button calls
     * resetThresholds. Both buttons close the dialog as AlertDialog does by default.
     */
    private void showThresholdDialog(Context ctx) {

        View view = LayoutInflater.from(ctx).inflate(R.layout.s2i_activity_detect_setting,
                null);
        final EditText etSharpness = view.findViewById(R.id.et_dist);
        final EditText etReflectionMax = view.findViewById(R.id.et_sharpness);
        final EditText etCameraId = view.findViewById(R.id.et_intensitive);
        final EditText etS2iCameraId = view.findViewById(R.id.et_snr);
        final EditText maxLp = view.findViewById(R.id.et_loupe_max);
        final EditText minLp = view.findViewById(R.id.et_loupe_min);

        etSharpness.setText(String.valueOf(GlobInfo.getLocalOpenCvSharpness()));
        etReflectionMax.setText(String.valueOf(GlobInfo.getLocalOpenCvReflectionMax()));
        etCameraId.setText(String.valueOf(GlobInfo.getLocalCameraId()));
        etS2iCameraId.setText(String.valueOf((int) GlobInfo.getMinSNR()));
        maxLp.setText(String.valueOf(GlobInfo.getMinIntensitive()));
        minLp.setText(String.valueOf((int) GlobInfo.getMinSNR()));

        new AlertDialog.Builder(ctx, R.style.dialog_uvc).setTitle("阈值设置")
                .setPositiveButton(R.string.s2i_btn_confirm, (di, which)-> saveThresholds(etSharpness, etReflectionMax, etCameraId,
                        maxLp, minLp, ctx, di, which))
                .setNegativeButton(R.string.s2i_btn_cancel, null)
                .setNeutralButton("重置", (di, which)->resetThresholds(etSharpness, etReflectionMax,
                        etCameraId, etS2iCameraId, maxLp, minLp, di, which))
                .setView(view).create().show();
    }

    /**
     * Every field must hold an integer, since Integer.parseInt throws NumberFormatException
     * otherwise. cameraId is assigned before validation. A camera change is only flagged once all
     * the checks below pass.
     */
    void saveThresholds(EditText etSharpness, EditText etReflectionMax, EditText
            etCameraId, EditText maxLp, EditText minLp, Context ctx, DialogInterface di, int
                                        which) {
        int sharpness = Integer.parseInt(etSharpness.getText().toString());
        int openCVReflectionMax = Integer.parseInt(etReflectionMax.getText().toString());
        cameraId = Integer.parseInt(etCameraId.getText().toString());
        int s2iMseqSnr = Integer.parseInt(maxLp.getText().toString());
        int s2iMseqSnr2 = Integer.parseInt(minLp.getText().toString());

        // Each zero value is rejected with a toast before anything is saved.
        if (sharpness == 0) {
            ToastUtil.showToast("清晰度不能为0");
            return;
        }

        if (openCVReflectionMax == 0) {
            ToastUtil.showToast("反光值不能为0");
            return;
        }

        if (s2iMseqSnr == 0) {
            ToastUtil.showToast("最小能量值不能为0");
            return;
        }

        if (s2iMseqSnr2 == 0) {
            ToastUtil.showToast("最小信噪比不能为0");
            return;
        }

        // The camera id may not exceed the stored camera count, which defaults to 1.
        if (cameraId > GlobInfo.getConfigValue("max_camera_number", 1)) {
            ToastUtil.showToast("无效的镜头");
            return;
        }

        // The values go straight into GlobInfo statics. The maxLp field feeds S2i_M1_RANGE and the
        // minLp field feeds S2I_MSEQSNR.
        GlobInfo.S2I_OPENCV_REFLECTION_MAX = openCVReflectionMax;
        GlobInfo.S2I_OPENCV_SHARPNESS = sharpness;
        GlobInfo.S2i_M1_RANGE = s2iMseqSnr;
        GlobInfo.S2I_MSEQSNR = s2iMseqSnr2;

        // The flag is consumed by the next startDetect, which saves the id and relaunches the
        // camera.
        if (GlobInfo.getConfigValue(GlobInfo.S2I_CAMERA_ID, 0) != cameraId) {
            cameraChanged = true;
        }

        ToastUtil.showToast(ctx.getString(R.string.s2i_save_success_android));
    }

    /**
     * Refills every field from the Constants defaults and persists them at once through the
     * GlobInfo setters. This skips the checks in saveThresholds.
     */
    private static void resetThresholds(EditText etSharpness, EditText etReflectionMax, EditText
            etCameraId, EditText etS2iCameraId, EditText maxLp, EditText minLp, DialogInterface di,
                                 int which) {
        etSharpness.setText(String.valueOf(Constants.getOpencvMinSharpnessValue()));
        etReflectionMax.setText(String.valueOf(Constants.getOpencvMaxReflectionValue()));
        etCameraId.setText(String.valueOf(Constants.getCameraIdValue()));
        etS2iCameraId.setText(String.valueOf(Constants.getMinSnr()));
        maxLp.setText(String.valueOf(Constants.getMinIntensitiveValue()));
        minLp.setText(String.valueOf(Constants.getMinSnr()));

        GlobInfo.setLocalOpenCvReflectionMax(Constants.getOpencvMaxReflectionValue());
        GlobInfo.setLocalOpenCvSharpness(Constants.getOpencvMinSharpnessValue());
        GlobInfo.setMinIntensitive(Constants.getMinIntensitiveValue());
        GlobInfo.setMinSNR(Constants.getMinSnr());
        GlobInfo.setCameraId(Constants.getCameraIdValue());
    }

    public void showHelp() {
    }

    /**
     * The base class stops the in-flight detection and clears help counts. It ignores the geometry
     * arguments and returns null, so subclasses supply the actual switch.
     */
    public BaseScanMode switchScanMode(float zoom_ratio, int cameraState, CustomViewL temp,
                                       ArrayList<BaseScanMode> nanoScanModes, float qrCodeHeight,
                                       float qrCodeWidth, float parentHeight, float parentWidth, float paddingX,
                                       float paddingY, float i9, float i10, float i11, float i12, float i13, float i14, float i15, float i16) {

        if (detectTask != null) {
            detectTask.cancel(true);
            detectTask = null;
        }

        resetHelpCounts();
        return null;
    }

    /**
     * The sound button icon and the player's enabled state always change together here.
     */
    private void updateSoundButton(boolean isOpen) {
        if (isOpen) {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.SOUND, R.drawable.s2i_sound_on);
            soundPlayer.enableSound();
        } else {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.SOUND, R.drawable.s2i_sound_off);
            soundPlayer.stopSound();
        }
    }

    public BaseScanMode getScanModeByIndex(int index, ArrayList<BaseScanMode> scanModeList) {
        return null;
    }

    /**
     * Private accessor used by DetectTask to show or hide the debug image.
     */
    private BaseScanView getScanView() {
        return scanView;
    }

    /**
     * Icons follow the stored camera version, focus mode and take-picture settings, with Constants
     * supplying the defaults. All three buttons are then shown and wired to their callback
     * listeners.
     */
    void updateCameraButtons() {
        if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.CAMERA, R.drawable.s2i_ic_camera2);
        } else {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.CAMERA, R.drawable.s2i_ic_camera1);
        }

        if (GlobInfo.getConfigValue("focusMode", Constants.getFocusMode()) == 0) {
            //定时对焦
            navigationView.setButtonImage(NavigationSettingView.ButtonType.FOCUS_MODE, R.drawable.s2i_ic_dsdj);
        } else {
            //持续对焦
            navigationView.setButtonImage(NavigationSettingView.ButtonType.FOCUS_MODE, R.drawable.s2i_ic_cxdj);
        }

        if (GlobInfo.getConfigValue("takePic", Constants.isTakePic())) {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.TAKE_PIC, R.drawable.s2i_ic_pz);
        } else {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.TAKE_PIC, R.drawable.s2i_ic_spl);
        }

        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.CAMERA, View.VISIBLE);
        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FOCUS_MODE, View.VISIBLE);
        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.TAKE_PIC, View.VISIBLE);

        navigationView.setButtonListener(NavigationSettingView.ButtonType.CAMERA, cameraClickListener);
        navigationView.setButtonListener(NavigationSettingView.ButtonType.FOCUS_MODE, focusClickListener);
        navigationView.setButtonListener(NavigationSettingView.ButtonType.TAKE_PIC, takePicClickListener);
    }

    public void initLayout(RelativeLayout root) {
        setupNavigationButtons();
    }

    /**
     * Appends without clearing, so every extra call adds the same eleven models again.
     */
    public void initHelpModels() {
        helpModels.add(blurHelp);
        helpModels.add(largeSizeHelp);
        helpModels.add(smallSizeHelp);
        helpModels.add(shakeHelp);
        helpModels.add(reflectionHelp);
        helpModels.add(darkHelp);
        helpModels.add(lightHelp);
        helpModels.add(sharpHelp);
        helpModels.add(invalidSizeHelp);
        helpModels.add(invalidCodeHelp);
        helpModels.add(rotateHelp);
    }

    /**
     * The base class ignores detectStart and always hides the ripple. The null check covers calls
     * made before callback is set.
     */
    public void onDetectStateChanged(boolean detectStart) {
        if (callback != null) {
            callback.setRippleVisible(false);
        }
    }

    /**
     * Tints six buttons by server type: white for live, blue for dev, and the test colour resource
     * for test. Any other type leaves the colours unchanged. BACK, CAMERA, FOCUS_MODE, TAKE_PIC
     * and RESOLUTION are never tinted here.
     */
    void updateButtonColors() {
        NetUtil.SERVER_TYPE serverType = NetUtil.getServerType();
        if (serverType == NetUtil.SERVER_TYPE.LIVE_SERVER) {
            if (navigationView != null) {
                navigationView.setButtonColor(NavigationSettingView.ButtonType.FLASH, Color.WHITE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.HELP, Color.WHITE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SETTING, Color.WHITE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SOUND, Color.WHITE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.DPI, Color.WHITE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.REFRESH, Color.WHITE);
            }
        } else if (serverType == NetUtil.SERVER_TYPE.DEV_SERVER) {
            if (navigationView != null) {
                navigationView.setButtonColor(NavigationSettingView.ButtonType.FLASH, Color.BLUE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.HELP, Color.BLUE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SETTING, Color.BLUE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SOUND, Color.BLUE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.DPI, Color.BLUE);
                navigationView.setButtonColor(NavigationSettingView.ButtonType.REFRESH, Color.BLUE);
            }
        } else if (serverType == NetUtil.SERVER_TYPE.TEST_SERVER) {
            if (navigationView != null) {
                navigationView.setButtonColor(NavigationSettingView.ButtonType.FLASH, context
                        .getResources().getColor(R.color.test_server_color));
                navigationView.setButtonColor(NavigationSettingView.ButtonType.HELP, context
                        .getResources().getColor(R.color.test_server_color));
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SETTING, context
                        .getResources().getColor(R.color.test_server_color));
                navigationView.setButtonColor(NavigationSettingView.ButtonType.SOUND, context
                        .getResources().getColor(R.color.test_server_color));
                navigationView.setButtonColor(NavigationSettingView.ButtonType.DPI, context
                        .getResources().getColor(R.color.test_server_color));
                navigationView.setButtonColor(NavigationSettingView.ButtonType.REFRESH, context
                        .getResources().getColor(R.color.test_server_color));
            }
        }
    }

    /**
     * The raw seek-bar progress goes directly to the host and the camera as the zoom value. max,
     * max_zoom and min_zoom are not read here. The detect overlay stays off until the drag ends in
     * onStopTrackingTouch.
     */
    void onZoomChanged(final int max, final int progress, final int max_zoom, final int min_zoom) {

        host.setZoomValue(progress);

        callback.setZoom(progress);

        showHint(null, false);
        focusView.setShowDetect(false);

        onZoomDisplay(progress);
        snippetPlay(progress);
    }

    public void onZoomDisplay(int nZoomRatio) {
    }

    /**
     * Wires HELP and SOUND and shows them. The sound icon and player are synced to the stored flag
     * before the listener is attached.
     */
    void setupHelpButton() {
        navigationView.setButtonImage(NavigationSettingView.ButtonType.HELP, R.drawable.s2i_settings_help_white);
        navigationView.setButtonListener(NavigationSettingView.ButtonType.HELP, helpClickListener);
        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.HELP, View.VISIBLE);

        boolean isOpen = GlobInfo.getConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, true);
        updateSoundButton(isOpen);
        navigationView.setButtonListener(NavigationSettingView.ButtonType.SOUND, soundClickListener);
        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SOUND, View.VISIBLE);
    }

    /**
     * Unlike setZoomVisible, this does not check for null, so scanView must exist.
     */
    public void hideZoomSeekBar() {
        scanView.setZoomSeekBarVisible(View.GONE);
    }

    /**
     * GPS must be enabled before any permission is checked. The required permissions depend on the
     * configured location SDK: Huawei on API 29 and above also needs background location. Unlisted
     * SDK names need phone state, fine location and storage.
     */
    public boolean checkLocationPermissions() {

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS定位是否开启
        boolean locationEnable;
        locationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!locationEnable) {
            return false;
        }

        String certResult = GlobInfo.getLocationSDK(context);

        String[] permissions;

        switch (certResult) {
            case "huawei":
                if (Build.VERSION.SDK_INT >= 29) {
                    permissions = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    };
                } else {
                    permissions = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    };
                }
                break;
            case "google":
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };
                break;
            case "baidu":
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                break;
            default:
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                break;
        }

        return PermissionUtils.hasSelfPermissions(context, permissions);
    }

    /**
     * getScanModel returns one of these, and the mode-list helpers match on it. updateScanBox
     * compares CUSTOM's toString with the stored scan code.
     */
    public enum ScanModel {
        ENUM_SCAN_STATE_MACRO,
        ENUM_SCAN_STATE_LUPE,
        ENUM_SCAN_STATE_QRCODE,
        ENUM_SCAN_STATE_DOC,
        ENUM_SCAN_STATE_HIDDEN_QRCODE,
        ENUM_SCAN_STATE_S2I_QRCODE,
        ENUM_SCAN_STATE_S2I_SEAL_CODE,
        ENUM_SCAN_STATE_CUSTOM
    }
}
