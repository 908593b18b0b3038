/*
 * Runs the magnifier scan mode on top of the shared scan-mode base. The constructor builds a
 * LoupeView scan view and a LupeView focus overlay, and initLayout inserts both into the host
 * layout. Zoom is read from the stored "ZoomSize" config value, falling back to the device minimum
 * zoom when that value is 0. It is written back by onModeSwitched and shown on a seek bar driven
 * by touch gestures. Detection parameters turn off automatic zoom and multi-block detection, and
 * frames are skipped while the exposure check fails. Detection states 4 and 5 trigger spoken and
 * pictured size prompts.
 */
package com.selvara.activity.ScanMode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.S2i.s2i.R;
import com.selvara.activity.BaseS2iCameraActivity;
import com.selvara.activity.S2iHelpDetailActivity;
import com.selvara.activity.ViewCallback;
import com.selvara.camera.FocusView;
import com.selvara.camera.LupeView;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.LoupeView;
import com.selvara.view.scan.NavigationSettingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 放大镜模式
 */

public class LupeScanMode extends BaseScanMode {

    /**
     * Makes the 15dp seek-bar bottom margin apply once, even though initLayout can run many times
     * for the same instance.
     */
    private boolean marginApplied = false;

    /**
     * initNavigation must run first because it creates scanView and focusView, which later calls
     * such as initLayout and onScanTouch use without creating them.
     */
    public LupeScanMode(ScanHost host, boolean showBackButton, ViewCallback specificCallback) {
        super(host, showBackButton, specificCallback);
        initNavigation();
        updateChangeDetectButton();
    }

    private void applyZoomSeekBarMargin() {
        if (!marginApplied) {
            marginApplied = true;
            scanView.setZoomSeekBarMarginBottom(DisplayUtil.dpToPx(context, 15f));
        }
    }

    @Override
    public void setupZoomSeekBar() {
        RLog.i(TAG, "setSeekBarData");
        // The range comes from the device zoom limits, truncated to int, and the start value is
        // the stored zoom defaulting to the minimum. All three fields are filled before the base
        // setup runs.
        zoomMax = (int) GlobInfo.getLGMaxZoom();
        zoomMin = (int) GlobInfo.getLGMinZoom();
        zoomCurrent = GlobInfo.getConfigValue("ZoomSize", zoomMin);
        super.setupZoomSeekBar();
    }

    @Override
    public boolean[] prepareNavigation() {
        super.prepareNavigation();
        RLog.i(TAG, "setUpZoom");
        showHint(null, true);
        callback.closeFlash();
        // A stored zoom of 0 counts as unset, so the camera starts at the minimum zoom. Any other
        // stored value is applied directly, and flash is always closed first.
        if (GlobInfo.getConfigValue("ZoomSize", 0)
                == 0) {
            RLog.i(TAG, "IF " + GlobInfo.getLGMinZoom());
            int LG_min_zoom = (int) GlobInfo.getLGMinZoom();
            callback.setZoom(LG_min_zoom);
        } else {
            RLog.i("LJLZoom", "ELSE " + (GlobInfo.getConfigValue("ZoomSize", 0)));
            callback.setZoom(GlobInfo.getConfigValue("ZoomSize", 0));
        }
        updateDebugView();
        return new boolean[]{false, false};
    }

    @Override
    public void hideZoomSeekBar() {
        scanView.setZoomSeekBarVisible(View.VISIBLE);
    }

    @Override
    public void showHelp() {
        Intent help = new Intent(context, S2iHelpDetailActivity.class);
        help.putExtra("help", "2");

        context.startActivity(help);
    }

    @Override
    protected void setupNavigationButtons() {
        super.setupNavigationButtons();
        // Buttons are placed by slot. With a back button, BACK takes LEFT and the rest start at
        // RIGHT1. If scan settings are enabled, SETTING takes RIGHT1 and HELP, SOUND and REFRESH
        // shift one slot right, to RIGHT4.
        if (navigationView != null) {
            navigationView.reset();
            if (this.showBackButton) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);
                if (!Constants.isScanSettings()) {
                    navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT1);
                    navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT2);
                    navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT3);
                } else {
                    navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                    navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT2);
                    navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT3);
                    navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT4);
                }
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
                // BACK is hidden when this activity is the top level, because there is nothing to
                // return to.
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, isTopLevelActivity() ? View.GONE : View.VISIBLE);
            } else {
                // Without a back button, SETTING takes the LEFT slot instead.
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
                navigationView.initImageButton(NavigationSettingView.ButtonType.HELP, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.initImageButton(NavigationSettingView.ButtonType.SOUND, NavigationSettingView.ButtonLocation.RIGHT2);
                navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT3);
            }

            // REFRESH is set up in every layout but only shown while the debug flag is on.
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.REFRESH, GlobInfo.isDebug() ? View.VISIBLE : View.GONE);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.REFRESH, R.drawable.s2i_ic_refresh);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.REFRESH, refreshClickListener);

            navigationView.hideUseLessButton();
            setupHelpButton();
            updateButtonColors();
        }
    }

    @Override
    public void initLayout(RelativeLayout mainLayout) {
        // Android's addView rejects a view that already has a parent, so each view is detached
        // from mainLayout before re-adding. Indices 2 and 3 put the focus overlay directly under
        // the scan view. This requires mainLayout to already hold enough children for those
        // indices to be valid.
        if (focusView != null) {
            if (focusView.getParent() == mainLayout) {
                mainLayout.removeView(focusView);
            }
            focusView.setVisibility(View.VISIBLE);
            mainLayout.addView(focusView, 2);
        }
        if (scanView != null) {
            try {
                if (scanView.getParent() == mainLayout) {
                    mainLayout.removeView(scanView);
                    RLog.i("允许LupeScan:removeView-focusView");
                }
                scanView.setVisibility(View.VISIBLE);
                mainLayout.addView(scanView, 3);
                hideGifView();
                applyZoomSeekBarMargin();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs after both views are in place so the detect state starts as off on the new layout.
        onDetectStateChanged(false);
    }

    @Override
    void onZoomChanged(int zoomSeekBarMax, int zoomProgress, int zoomMax, int zoomMin) {
        // The base receives the zoom value computed from the seek-bar position rather than the raw
        // progress.
        int zoom_size = calcZoomRatio(zoomSeekBarMax, zoomProgress, zoomMax, zoomMin);
        super.onZoomChanged(zoomSeekBarMax, zoom_size, zoomMax, zoomMin);
    }

    @Override
    public boolean onCameraEvent(int initZoomAndFlash) {
        super.onCameraEvent(initZoomAndFlash);
        RLog.i(TAG, "initZoomAndFlash = " + initZoomAndFlash);
        callback.closeFlash();
        // A value of 0 means no zoom was given, so the minimum zoom is used. Any other value is
        // taken as the zoom itself.
        if (initZoomAndFlash == 0) {
            callback.setZoom((int) GlobInfo.getLGMinZoom());
        } else {
            callback.setZoom(initZoomAndFlash);
        }
        // Portrait take-picture mode is set only when decoding is enabled and the exposure check
        // is on.
        if (!Constants.isDecodeDisabled() && Constants.isCheckExposureValue()) {
            callback.setTakePicMode(Configuration.ORIENTATION_PORTRAIT);
        }
        return false;
    }

    @Override
    public int getPreviewWidth() {
        int width = focusView.lupeBoxWidth;
        // Uses the loupe box width from the overlay. While that width is 0, the base preview width
        // is returned instead.
        return width == 0 ? super.getPreviewWidth() : width;
    }

    @Override
    public FocusView getFocusView() {
        return focusView;
    }

    @Override
    public OpenCVDetectParam createDetectParam() {
        OpenCVDetectParam dct = super.createDetectParam();
        // 关闭放大检测
        dct.auto_zoom = dct.min_size_ratio;  //自动zoom
        dct.is_auto_zoomed = 1;  //已经自动zoom过
        dct.max_reflection = 100;
        dct.frame_width = GlobInfo.LUPE_FOCUS_BOX_VALUE;
        dct.double_pixel = 0;
        dct.image_color = 0;
        dct.validate_size_ratio = 0;
        dct.detect_rotate = 0;
        // 关闭多条开关
        dct.detect_block = 0;
        return dct;
    }

    @Override
    public int getScanState() {
        // Follows the same rule as prepareNavigation: a stored 0 maps to the minimum zoom.
        int result = GlobInfo.getConfigValue("ZoomSize", 0);
        return result == 0 ? (int) GlobInfo.getLGMinZoom() : result;
    }

    @Override
    public String getScanTitle() {
        // The base title is computed but discarded, and the loupe mode name is returned instead.
        super.getScanTitle();
        return context.getString(R.string.s2i_scan_mode_lupe);
    }

    @Override
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_LUPE;
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();

        // focusView is declared as FocusView but holds a LupeView here, which is why onScanTouch
        // can cast it to LupeView.
        scanView = new LoupeView(context);
        focusView = new LupeView(context);
        focusView.setButtonName(context.getString(R.string.s2i_scan_mode_lupe));
    }

    @Override
    public void onScanTouch(MotionEvent event, RelativeLayout mainLayout, int myZoom) {
        super.onScanTouch(event, mainLayout, myZoom);

        // getAction() is compared unmasked, so only single-finger down and up match here. Pointer
        // events carry an index in their high bits and fall through. On down, the circle is drawn
        // and zoom controls are hidden; on up, both are reversed and detection display is
        // re-enabled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((LupeView) focusView).setShowCircle(false);
            focusView.setShowDetect(true);
            focusView.invalidate();
            setZoomVisible(View.VISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((LupeView) focusView).setShowCircle(true);
            focusView.invalidate();
            setZoomVisible(View.GONE);
        }

        // 触点在布局上方时处理缩放手势
        if (event.getY() < mainLayout.getTop()) {
            // Gesture handling happens after the overlay update above, so a single touch can
            // affect both.
            handleZoomTouch(callback, event, myZoom);
        }

    }

    /**
     * Handles the pinch flow in three steps. The first finger down sets zoom 1. A second finger
     * moves the seek bar to the stored zoom. Lifting the first finger converts the seek-bar
     * position back into a zoom and applies it.
     */
    private void handleZoomTouch(ViewCallback callback, MotionEvent event, int myZoom) {
        int max;

        int zoomSize;
        int progress;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 第一个手指按下
            case MotionEvent.ACTION_DOWN:
                RLog.i("Touchxxxx", "ACTION_DOWN");
                callback.setZoom(1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                RLog.i("Touchxxxx", "ACTION_POINTER_DOWN");
                zoomSize = GlobInfo.getConfigValue("ZoomSize", myZoom);
                // The stored zoom is capped at the device maximum before it is mapped onto the
                // seek bar.
                if (zoomSize > GlobInfo.getLGMaxZoom()) {
                    zoomSize = (int) GlobInfo.getLGMaxZoom();
                }

                // Zoom span used as the divisor. It is forced to 1 when max is not above min, so
                // the division below cannot hit zero.
                max = (int) (GlobInfo.getLGMaxZoom() > GlobInfo.getLGMinZoom() ? (GlobInfo.getLGMaxZoom() - GlobInfo.getLGMinZoom()) : 1);

                // Linear mapping from zoom to progress. For example, with min 1, max 5, seek-bar
                // max 100 and zoom 3, the span is 4 and progress is 100*(3-1)/4 = 50.
                progress = scanView.getZoomSeekBarMax() * (zoomSize - ((int) GlobInfo.getLGMinZoom())) / max;
                scanView.setZoomSeekBarProgress(progress);
                break;
            // 第一个手指抬起
            case MotionEvent.ACTION_UP:
                RLog.i("Touchxxxx", "ACTION_UP");
                // Uses the zoomMax and zoomMin fields filled by setupZoomSeekBar, not the live
                // device limits.
                zoomSize = calcZoomRatio(scanView.getZoomSeekBarMax(), scanView.getZoomSeekBarProgress(), zoomMax, zoomMin);
                callback.setZoom(zoomSize);
                RLog.i("LJLZoom", "@@@m_nCurrentSelfZoom=" + zoomSize);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void showHelpGif(Context context, int mType) {
        super.showHelpGif(context, mType);
    }

    @Override
    public boolean showHint(Integer resourceID, boolean show) {
        boolean ret = super.showHint(resourceID, show);
        // When the base shows the hint and it is the assistant-closed message, the scan view shows
        // the zoom-in help text instead.
        if (ret && (resourceID == R.string.s2i_assis_info_close)) {
            scanView.setHintText(R.string.s2i_msg_help_zoom_in);
        }

        return ret;
    }

    @Override
    public void onDetectNoResult(SlaviDetectResult detectResult) {
        // State 4 plays the too-big loupe prompt with the narrow tip image, and state 5 plays the
        // too-small prompt with the enlarge tip image. Each prompt's sound is capped at 5 plays,
        // and any other state goes to the base handler.
        if (detectResult.detectState == 4) {
            largeSizeHelp.setHelpSoundId(R.raw.s2i_loupetoobig);
            largeSizeHelp.setHelpImageId(R.drawable.s2i_img_tip_narrow);
            largeSizeHelp.setSoundMaxCount(5);
            checkHelpModel(largeSizeHelp);
        } else if (detectResult.detectState == 5) {
            smallSizeHelp.setHelpSoundId(R.raw.s2i_loupetoosmall);
            smallSizeHelp.setHelpImageId(R.drawable.s2i_img_tip_enlarge);
            smallSizeHelp.setSoundMaxCount(5);
            checkHelpModel(smallSizeHelp);
        } else {
            super.onDetectNoResult(detectResult);
        }
    }

    @Override
    public BaseScanMode getScanModeByIndex(int index, ArrayList<BaseScanMode> arrayList) {
        // The base result is discarded. The code finds this mode's position in the list, then
        // moves forward for LEFT (0) or back for RIGHT (1), clamped to the list bounds. For
        // example, with 3 modes and the loupe at position 2, LEFT gives 3, clamped to 2, so the
        // same mode is returned. Any other index, or a list without this mode, returns the first
        // element.
        super.getScanModeByIndex(index, arrayList);
        int LEFT = 0;
        int RIGHT = 1;
        int nNextModelIndex = 0;
        if (arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getScanModel() == getScanModel()) {
                    if (index == LEFT) {
                        nNextModelIndex = i + 1;
                    } else if (index == RIGHT) {
                        nNextModelIndex = i - 1;
                    }
                    if (nNextModelIndex >= arrayList.size()) {
                        nNextModelIndex = arrayList.size() - 1;
                    } else if (nNextModelIndex < 0) {
                        nNextModelIndex = 0;
                    }
                    break;
                }
            }
            return arrayList.get(nNextModelIndex);
        } else {
            RLog.i(TAG, "nNextModelIndex=" + nNextModelIndex);
            for (BaseScanMode baseScanMode : arrayList) {
                if (baseScanMode.getScanModel() == getScanModel()) {
                    return baseScanMode;
                }
            }
            return arrayList.get(nNextModelIndex);
        }
    }

    @Override
    public BaseScanMode switchScanMode(float x, int height, CustomViewL scrollView, ArrayList<BaseScanMode> lsScanModes,
                                       float left1, float right1, float left2,
                                       float right2, float left3, float right3,
                                       float left4, float right4, float left5,
                                       float right5, float left6, float right6,
                                       float left7, float right7) {
        // Taps left of center minus height can only step one mode back, and only from the slot
        // left1..right1. Taps right of center plus half the height map a slot range to a forward
        // offset. When the loupe is first, slot 2 means offset 1; otherwise the ranges shift so
        // slot 3 means offset 1. For example, at position 0 a tap inside left3..right3 gives
        // offset 2, picks the mode two ahead and scrolls left by 2. Null is returned when no
        // offset is chosen.
        int nextPos = 0;
        super.switchScanMode(x, height, scrollView, lsScanModes, left1, right1, left2, right2,
                left3, right3, left4, right4, left5, right5, left6, right6, left7, right7);
        int pos = indexOfScanModel(lsScanModes, ScanModel.ENUM_SCAN_STATE_LUPE);
        int moduleCount = Constants.getFocusModuleCount();
        BaseScanMode baseScanMode = null;
        float center = GlobInfo.M_NSCREENWIDTH / 2f;
        if (x < (center - height)) {
            if (pos > 0 && x >= left1 && x <= right1) {
                nextPos = 1;
            }
            if (nextPos != 0) {
                baseScanMode = findScanMode(getScanModeAt(lsScanModes, pos - nextPos), lsScanModes);
                scrollView.scrollRight(nextPos);
            }
        } else if (x > (center + (height / 2f))) {
            if (pos == 0) {
                // With at most one focus module at position 0, or at most two elsewhere, there is
                // no mode ahead to switch to.
                if (moduleCount <= 1) {
                    nextPos = 0;
                } else if (x >= left2 && x <= right2) {
                    nextPos = 1;
                } else if (x >= left3 && x <= right3) {
                    nextPos = 2;
                } else if (x >= left4 && x <= right4) {
                    nextPos = 3;
                } else if (x >= left5 && x <= right5) {
                    nextPos = 4;
                } else if (x > left6 && x <= right6) {
                    nextPos = 5;
                } else {
                    nextPos = 0;
                }
            } else {
                if (moduleCount <= 2) {
                    nextPos = 0;
                } else if (x >= left3 && x <= right3) {
                    nextPos = 1;
                } else if (x >= left4 && x <= right4) {
                    nextPos = 2;
                } else if (x >= left5 && x <= right5) {
                    nextPos = 3;
                } else if (x > left6 && x <= right6) {
                    nextPos = 4;
                } else if (x > left7 && x <= right7) {
                    nextPos = 5;
                } else {
                    nextPos = 0;
                }
            }
            if (nextPos != 0) {
                baseScanMode = findScanMode(getScanModeAt(lsScanModes, pos + nextPos), lsScanModes);
                scrollView.scrollLeft(nextPos);
            }
        }
        return baseScanMode;
    }

    @Override
    public void onModeSwitched(int localZoomSize) {
        RLog.i(TAG, "setLocalZoom: " + localZoomSize);
        // The stored value is what prepareNavigation, setupZoomSeekBar and getScanState read back
        // as "ZoomSize".
        GlobInfo.setConfigValue("ZoomSize", localZoomSize);
    }

    @Override
    public Rect getCropArea(int width, int height, OpenCVUtils mOpenCVUtils) {
        Rect optRect = new Rect();
        // The height argument is not used; the crop height is derived as width*4/3, so a width of
        // 720 gives 960. The loupe box value matches frame_width in createDetectParam.
        return mOpenCVUtils.getCropArea(width, width * 4 / 3, GlobInfo.M_PREVIEWHEIGHT,
                GlobInfo.LUPE_FOCUS_BOX_VALUE, Constants.getS2iPicBorderValue(), Constants.getS2iPicWidthValue(), optRect);
    }

    @Override
    public void startDetect(byte[] data, long time, int previewFormat,
                            int previewWidth, int previewHeight, boolean useAutoFocus, List<Float> expValueList, float aspectRatio) {

        RLog.i(TAG, "handlePreviewImageData check exposure value");
        // When the exposure check fails, detection is skipped for this frame and only the preview
        // callback is restarted.
        if (Constants.isCheckExposureValue() && isExposureTooHigh(expValueList)) {
            callback.startPreviewCallback();
        } else {
            super.startDetect(data, time, previewFormat, previewWidth, previewHeight, useAutoFocus, expValueList, aspectRatio);
        }
    }

    /**
     * 第二个曝光值不大于10时弹框提示，并返回true
     */
    private boolean isExposureTooHigh(List<Float> expList) {
        // A null list counts as acceptable. The list must hold at least two entries, since index 1
        // is read. For example, a second value of 8.0 returns true, while 12.5 returns false.
        if (expList == null) {
            return false;
        }
        if (!Constants.isCheckExposureValue()) {
            return false;
        }

        Float exposureStep = expList.get(1);
        if (exposureStep > 10f) {
            return false;
        }
        // 弹框
        if (BaseS2iCameraActivity.exitDialog == null) {
            BaseS2iCameraActivity.showExitConfirmDialog(context, R.string.s2i_loupe_tip_android);
        }
        return true;
    }

    @Override
    public int getCameraState() {
        return 2;
    }
}
