/*
 * Configures the macro scan mode for seal codes. It writes a DPI config of 1200, tunes both
 * detector parameter sets to a shared 320-pixel resize and 52-pixel border, and keeps the
 * detection-state and debug toggles off. initNavigation builds the seal scan and focus views,
 * initLayout places them in the control layout, and setupNavigationButtons wires the back,
 * settings and flash buttons. The focus-box width moves between a seekbar,
 * GlobInfo.S2I_SEAL_FOCUS_WIDTH and Constants.getSealFocusWidth, which getCropArea also reads to
 * size the crop. Results reach the host only when noCheck is set, and the navigation helpers pick
 * a neighbouring mode in a list by direction index or by swipe position.
 */
package com.selvara.activity.ScanMode;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.S2iSealModeView;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.NavigationSettingView;
import com.selvara.view.scan.S2iSealScanModeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 印章码扫描模式，dpi固定为1200
 */
public class SealCodeScanMode extends MacroScanMode {
    private static final String LOG_TAG = "h";

    /**
     * Both toggles are forced off here, and again in initLayout and initNavigation; the overrides
     * below ignore their argument or do nothing.
     */
    public SealCodeScanMode(ScanHost scanhost, boolean isShowBackButton, ViewCallback callback) {
        super(scanhost, isShowBackButton, callback);
        onDetectStateChanged(false);
        onDebugToggled(false);
    }


    /**
     * Buttons are rebuilt from a reset state. The DPI write and camera-close notification happen
     * only when navigationView exists, while updateButtonColors runs either way.
     */
    @Override
    protected void setupNavigationButtons() {
        if (navigationView != null) {
            navigationView.reset();
            navigationView.initImageButton(NavigationSettingView.ButtonType.BACK,
                    NavigationSettingView.ButtonLocation.LEFT);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.BACK, R.drawable.s2i_back);
            navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
            navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT2);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.SETTING, R.drawable.s2i_home_settings);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.FLASH, flashClickListener);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.SETTING, settingClickListener);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING,View.VISIBLE);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, View.VISIBLE);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.VISIBLE);
            navigationView.hideUseLessButton();
            // This also stops the current scan, because setDpi2 calls callback.notifyCameraClosed().
            setDpi2(1200);
        }
        updateButtonColors();
    }

    /**
     * Assumes scanView is an S2iSealScanModeView, as created in initNavigation, so the cast fails
     * for any other view. Progress changes not made by the user are ignored, so progress set from
     * code does not feed back into onFocusWidthChanged.
     */
    @Override
    protected void bindFocusWidthListener() {
        ((S2iSealScanModeView) scanView).setOnFocusWidthChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 只有用户触摸才响应
                if (fromUser) {
                    SealCodeScanMode.this.onFocusWidthChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both the start and the end of a touch restart the preview callback.
                callback.startPreviewCallback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                callback.startPreviewCallback();
            }
        });
    }

    /**
     * Re-attaches the focus and scan views, then resets toggles and buttons; views left null by a
     * missing initNavigation are skipped.
     */
    @Override
    public void initLayout(RelativeLayout layoutControlsDetect) {
        if (focusView != null) {
            // A view can have only one parent, so it is detached first when this method runs again
            // on the same layout.
            if (focusView.getParent() == layoutControlsDetect) {
                layoutControlsDetect.removeView(focusView);
            }
            focusView.setVisibility(View.VISIBLE);
            // Index 2 keeps the focus view beneath the scan view, which is added at index 3.
            // addView with these indices needs the layout to already hold at least two children.
            layoutControlsDetect.addView(focusView, 2);
        }
        if (scanView != null) {
            if (scanView.getParent() == layoutControlsDetect) {
                layoutControlsDetect.removeView(scanView);
            }
            scanView.setVisibility(View.VISIBLE);
            layoutControlsDetect.addView(scanView, 3);

            hideGifView();
        }
        onDetectStateChanged(false);
        onDebugToggled(false);
        setupNavigationButtons();
    }


    /**
     * Starts from the base parameters and overrides resize, border, code type and detection flags;
     * the border and resize sizes match createDetectParam.
     */
    @Override
    public SlaviDetectParam createSlaviParam(Rect cropArea) {
        SlaviDetectParam slaviDetectParam = super.createSlaviParam(cropArea);
        slaviDetectParam.resize_width = 320;
        slaviDetectParam.resize_height = 320;
        slaviDetectParam.code_type = 25;
        slaviDetectParam.border_size = 52;
        slaviDetectParam.no_mseq = 0;
        slaviDetectParam.no_detect = 0;
        slaviDetectParam.rescale_factor = 0.02f;
        // Both minimum m-sequence thresholds are relaxed to 60% of their base values, so a base
        // SNR of 10 becomes 6.
        slaviDetectParam.min_mseq_intensitive *= 0.6;
        slaviDetectParam.min_mseq_snr *= 0.6;
        slaviDetectParam.improve_histogram = 0;
        return slaviDetectParam;
    }

    /**
     * Whatever dpi is passed, the stored DPI config is 1200. The camera-close notification follows
     * the write.
     */
    @Override void setDpi2(int dpi) {
        GlobInfo.setConfigValue(GlobInfo.DPI,String.valueOf(1200));
        callback.notifyCameraClosed();
    }

    /**
     * Values start from the base detect parameters. The border_size and resize_width set here feed
     * getCropArea through detectParam when that field holds these values.
     */
    @Override
    public OpenCVDetectParam createDetectParam() {
        OpenCVDetectParam detectParam = super.createDetectParam();
        detectParam.no_opencv = 1;
        detectParam.detect_mseq = 1;
        detectParam.border_size = 52;
        detectParam.resize_width = 320;
        detectParam.resize_height = 320;
        detectParam.double_pixel = 0;
        detectParam.image_color = 0;
        detectParam.validate_size_ratio = 0;
        detectParam.detect_rotate = 0;
        detectParam.detect_block = 0;
        return detectParam;
    }

    /**
     * The base result is not used; the title is always the seal-code label.
     */
    @Override
    public String getScanTitle() {
        super.getScanTitle();
        return "印章码";
    }

    @Override
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_S2I_SEAL_CODE;
    }

    /**
     * Registers the base zoom listener first, then the focus-width seekbar listener.
     */
    @Override
    public void setupZoomListener() {
        super.setupZoomListener();
        bindFocusWidthListener();

    }

    /**
     * After the base handling, every camera event turns the flash on and applies the zoom from
     * getZoomFor. The method returns false whatever the base call returned.
     */
    @Override
    public boolean onCameraEvent(int event) {
        super.onCameraEvent(event);
        callback.openFlash();
        int targetzoom = getZoomFor(callback);
        callback.setZoom(targetzoom);
        return false;
    }

    /**
     * State and zoom changes are ignored in this mode.
     */
    @Override
    public void onStateChanged(int detectStateChanged, float zoom, boolean switch_) {

    }

    /**
     * Creates fresh scan and focus views on each call. initLayout and onCameraOpened skip these
     * views while they are null, so this has to run first for them to show.
     */
    @Override
    protected void initNavigation() {
        super.initNavigation();
        scanView = new S2iSealScanModeView(context);
        focusView = new S2iSealModeView(context);
        focusView.setButtonName("印章码");
        focusView.setDetectParam(detectParam);
        onDetectStateChanged(false);
        onDebugToggled(false);
        setupNavigationButtons();
    }

    @Override
    protected void onHelpShown(HelpModel helpModel) {

    }

    @Override
    public int getCameraState() {
        return 9;
    }

    /**
     * Every result passes the upload check.
     */
    @Override
    protected boolean checkUpload(int result) {
        return true;
    }

    @Override
    protected void beforeHelpShow(HelpModel currentHelpModel) {

    }

    /**
     * Syncs the seekbar, the global width and the right-hand label from the stored seal focus
     * width, then redraws the focus view.
     */
    @Override
    public void onCameraOpened() {
        if (scanView != null) {
            int progress = Constants.getSealFocusWidth();
            // Non-positive stored widths fall back to 10, which maps to seekbar position 1.
            if (progress <= 0) {
                progress = 10 ;
            }
            // Width is capped at the screen width in pixels.
            if (GlobInfo.M_NSCREENWIDTH < progress) {
                progress = GlobInfo.M_NSCREENWIDTH;
            }
            try {
                ((S2iSealScanModeView) scanView).setFocusProgress(progress / 10);
                GlobInfo.S2I_SEAL_FOCUS_WIDTH = progress;
                ((S2iSealScanModeView) scanView).setFocusRightText(String.valueOf(progress));
                focusView.postInvalidate();
            } catch (Exception e) {
                RLog.e(LOG_TAG, "setDebugFocusBoxSeekBar: boxseekbar is zero");
            }
        }
    }
    /**
     * Converts the seekbar position to pixels, so position 25 becomes 250. It then marks the width
     * as locally set in config and reapplies widths through onCameraOpened. Finally it clears the
     * hint and turns off the focus view's detect display.
     */
    @Override
    void onFocusWidthChanged(int newWidth) {
        GlobInfo.S2I_SEAL_FOCUS_WIDTH = newWidth * 10;
        GlobInfo.setConfigValue("useLocalFocusBoxWidth",true);
        onCameraOpened();
        showHint(null, false);
        focusView.setShowDetect(false);
    }


    @Override
    public void onDebugToggled(boolean debugModeEnabled) {

    }

    /**
     * Detection state always reaches the base as false, whatever the caller passes.
     */
    @Override
    public void onDetectStateChanged(boolean detect) {
        super.onDetectStateChanged(false);
    }

    /**
     * Encodes the frame with the effective JPEG compression from Constants; height is passed ahead
     * of width in the converter call.
     */
    @Override
    protected String encodeBase64(byte[] imageData, int imageWidth, int imageHeight) {
        String base64Image = openCVUtils.convertImagePixelBase64(imageData, imageHeight, imageWidth, Constants.getEffectiveJpegCompress(),1);
        return base64Image;
    }

    /**
     * The crop is built from screen height rather than a preview height, the stored seal focus
     * width, and detectParam's border and resize width, and is written into a new Rect.
     */
    @Override
    public Rect getCropArea(int orientation, int previewWidth, OpenCVUtils openCVUtils) {
        int previewHeight = GlobInfo.M_NSCREENHEIGHT;
        int focusWidth = Constants.getSealFocusWidth();
        return openCVUtils.getCropArea(orientation, previewWidth, previewHeight, focusWidth, detectParam.border_size, detectParam.resize_width, new Rect());
    }

    /**
     * When noCheck is false nothing reaches the host and the preview callback restarts so scanning
     * continues. Otherwise the host gets the result with the fixed values 25 and true in its dpm
     * and isFromCrop slots.
     */
    @Override
    protected void uploadResult(String imageBase64, SlaviDetectResult result, List<Float> matchScoreList, OpenCVDetectResult openCVDetectResult,
                                      boolean isSpecial, String error, boolean noCheck, String publicData) {
        if (!noCheck) {
            callback.startPreviewCallback();
            return;
        }
        host.onDetectionResult(imageBase64, result, matchScoreList, openCVDetectResult, isSpecial, error, 25,true,publicData);
    }

    /**
     * No result is skipped in this mode, whatever the zoom.
     */
    @Override
    public boolean shouldSkipResult(SlaviDetectResult result, float zoom) {
        return false;
    }
    /**
     * Finds this mode in the list and returns its neighbour: index 0 moves forward one place and
     * index 1 moves back one.
     */
    @Override
    public BaseScanMode getScanModeByIndex(int index, ArrayList<BaseScanMode> scanModeArrayList) {
        super.getScanModeByIndex(index, scanModeArrayList);
        BaseScanMode baseScanMode = null;
        if (scanModeArrayList.size() > 0) {
            int tempCurrent = 0;
            for (int i = 0; i < scanModeArrayList.size(); i++) {
                BaseScanMode baseScanMode1 = scanModeArrayList.get(i);
                if (baseScanMode1.getScanModel() == getScanModel()) {
                    if (index == 0) {
                        tempCurrent = i + 1;
                    } else if (index == 1) {
                        tempCurrent = i - 1;
                    }
                    // Clamping keeps the ends in place. With this mode last in a 3-item list and
                    // index 0, 3 is clamped to 2, so the same mode comes back.
                    if (tempCurrent >= scanModeArrayList.size()) {
                        tempCurrent = scanModeArrayList.size() - 1;
                    } else if (tempCurrent < 0) {
                        tempCurrent = 0;
                    }
                    break;
                }
            }
            // If this mode is not in the list, or index is neither 0 nor 1, tempCurrent stays 0
            // and the first mode is returned.
            return scanModeArrayList.get(tempCurrent);
        } else {
            // An empty list yields a new MacroScanMode built from this mode's host, back-button
            // flag and callback.
            baseScanMode = new MacroScanMode(host, showBackButton, callback);
        }
        return baseScanMode;
    }

    /**
     * Maps a swipe position onto the row of mode icons and returns the mode to switch to,
     * scrolling the pager to match. It returns null when no switch applies.
     */
    @Override
    public BaseScanMode switchScanMode(float currentViewPageX, int centreImgCloseX, CustomViewL customViewPager, ArrayList<BaseScanMode> list,
                                       float img1MinX, float img1MaxX, float img2MinX, float img2MaxX, float img3MinX, float img3MaxX, float img4MinX, float img4MaxX_, float img5MinX, float img5MaxX, float img6MinX, float img6MaxX, float img7MinX, float img7MaxX
    ) {
        super.switchScanMode(currentViewPageX, centreImgCloseX, customViewPager, list, img1MinX, img1MaxX, img2MinX, img2MaxX, img3MinX, img3MaxX, img4MinX, img4MaxX_, img5MinX, img5MaxX, img6MinX, img6MaxX, img7MinX, img7MaxX);
        int index = indexOfScanModel(list, ScanModel.ENUM_SCAN_STATE_S2I_SEAL_CODE);
        // Only positions left of the screen centre minus centreImgCloseX can switch; any other
        // position returns null.
        if (currentViewPageX < (float) GlobInfo.M_NSCREENWIDTH / 2 - centreImgCloseX) {
            int tempNext = 0;
            // The branch depends on this mode's position in the list. An index above 5 checks six
            // bands, down to a single band when the index is 1. Bands are tested in order, so a
            // later matching band overrides an earlier one.
            if (index > 5) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 6;
                }
                if ((currentViewPageX >= img2MinX && currentViewPageX <= img2MaxX)) {
                    tempNext = 5;
                }
                if ((currentViewPageX >= img3MinX && currentViewPageX <= img3MaxX)) {
                    tempNext = 4;
                }
                if ((currentViewPageX >= img4MinX && currentViewPageX <= img4MaxX_)) {
                    tempNext = 3;
                }
                if ((currentViewPageX >= img5MinX && currentViewPageX <= img5MaxX)) {
                    tempNext = 2;
                }
                if ((currentViewPageX >= img6MinX && currentViewPageX <= img6MaxX)) {
                    tempNext = 1;
                }

            } else if (index > 4) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 5;
                }
                if ((currentViewPageX >= img2MinX && currentViewPageX <= img2MaxX)) {
                    tempNext = 4;
                }
                if ((currentViewPageX >= img3MinX && currentViewPageX <= img3MaxX)) {
                    tempNext = 3;
                }
                if ((currentViewPageX >= img4MinX && currentViewPageX <= img4MaxX_)) {
                    tempNext = 2;
                }
                if ((currentViewPageX >= img5MinX && currentViewPageX <= img5MaxX)) {
                    tempNext = 1;
                }
            } else if (index > 3) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 4;
                }
                if ((currentViewPageX >= img2MinX && currentViewPageX <= img2MaxX)) {
                    tempNext = 3;
                }
                if ((currentViewPageX >= img3MinX && currentViewPageX <= img3MaxX)) {
                    tempNext = 2;
                }
                if ((currentViewPageX >= img4MinX && currentViewPageX <= img4MaxX_)) {
                    tempNext = 1;
                }
            } else if (index > 2) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 3;
                }
                if ((currentViewPageX >= img2MinX && currentViewPageX <= img2MaxX)) {
                    tempNext = 2;
                }
                if ((currentViewPageX >= img3MinX && currentViewPageX <= img3MaxX)) {
                    tempNext = 1;
                }
            } else if (index > 1) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 2;
                }
                if ((currentViewPageX >= img2MinX && currentViewPageX <= img2MaxX)) {
                    tempNext = 1;
                }
            } else if (index > 0) {
                if ((currentViewPageX >= img1MinX && currentViewPageX <= img1MaxX)) {
                    tempNext = 1;
                }

            }
            // Example: with index 3 and x inside the img2 band, tempNext is 2. That selects the
            // mode at index 1 and scrolls the pager right by 2.
            if (tempNext != 0) {
                ScanModel baseScanMode = getScanModeAt(list, index - tempNext);
                BaseScanMode scanMode = findScanMode(baseScanMode, list);
                customViewPager.scrollRight(tempNext);
                return scanMode;
            }else {
                // No band matched, so no switch happens.
                return null;
            }
        }
        return null;
    }
}
