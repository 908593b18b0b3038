/*
 * Implements a camera scan mode for one QR-code type on top of MacroScanMode. It builds its own
 * focus and scan views, arranges the navigation buttons, and supplies detector parameters, a crop
 * area and a downscaled Base64 image for decoding. The resize, border, sharpness and crop values
 * switch together on GlobInfo.isQrCode3Times(). initNavigation must run before initLayout, because
 * it creates the views that initLayout places. Focus width and debug settings are shared through
 * GlobInfo statics and config values. Many base hooks are overridden as empty or constant, which
 * turns off help display, frame counting, result skipping and pausing for this mode.
 */
package com.selvara.activity.ScanMode;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.FocusView;
import com.selvara.camera.S2iQrcodeFocusView;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Base64Utils;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.NavigationSettingView;
import com.selvara.view.scan.S2iQrcodeView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class S2iQrcodeScanMode extends MacroScanMode {
    private final static String logTag = "g";

    public S2iQrcodeScanMode(ScanHost host, boolean showBack, ViewCallback callback) {
        super(host, showBack, callback);
    }

    @Override
    public void setupZoomSeekBar() {
        super.setupZoomSeekBar();
    }

    @Override
    public void onModeSwitched(int state) {
    }

    @Override
    protected void setFocusVisible(int visible) {
    }

    @Override
    public void onDebugToggled(boolean debug) {
    }

    @Override
    protected void setupNavigationButtons() {
        // The base setup runs first and the navigation view is then reset, so calling this again
        // rebuilds the buttons from scratch rather than adding to a previous layout.
        super.setupNavigationButtons();

        if (navigationView == null) {
            return;
        }
        navigationView.reset();

        // With a back button, settings and flash sit on the right and back on the left. Back is
        // hidden when this is the top-level activity. Without a back button, settings moves to the
        // left slot.
        if (showBackButton) {
            if (Constants.isScanSettings()) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT2);
            }
            if (GlobInfo.isDebug()) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT3);
            }
            navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.SETTING, R.drawable.s2i_home_settings);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.BACK, R.drawable.s2i_back);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, isTopLevelActivity() ? View.GONE : View.VISIBLE);
        } else {
            navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
            navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT1);
            if (GlobInfo.isDebug()) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.DPI, NavigationSettingView.ButtonLocation.RIGHT2);
            }
        }

        // Flash is shown and wired only in debug mode. Otherwise it is INVISIBLE rather than GONE,
        // so it keeps its slot.
        if (GlobInfo.isDebug()) {
            navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.FLASH, flashClickListener);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.VISIBLE);
        } else {
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.INVISIBLE);
        }
        setupHelpButton();

        // The DPI button is only wired and visible for pro builds, even though debug mode is what
        // places it.
        if (Constants.isPro()) {

            navigationView.setButtonImage(NavigationSettingView.ButtonType.DPI, R.drawable.s2i_change_dpi_2000);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.DPI, dpiClickListener);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.DPI, View.VISIBLE);
        } else {
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.DPI, View.INVISIBLE);
        }
        // The stored DPI string is parsed with Integer.parseInt, so a non-numeric config value
        // throws NumberFormatException. The default comes from Constants.getNanogridDpiValue().
        setDpi2(Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI,String.valueOf(Constants.getNanogridDpiValue()))));


        navigationView.hideUseLessButton();
        updateButtonColors();
    }

    @Override
    public void initLayout(RelativeLayout layout) {
        // Each view is removed first if it is already a child of this layout, so it can be
        // re-added at a fixed index. Focus goes at index 2 and scan at index 3, which puts the
        // scan view above the focus view. ViewGroup.addView rejects an index larger than the
        // current child count, so the layout must already hold enough children.
        if (focusView != null) {
            if (focusView.getParent() == layout) {
                layout.removeView(focusView);
            }
            focusView.setVisibility(View.VISIBLE);
            layout.addView(focusView, 2);
        }

        if (scanView != null) {
            if (scanView.getParent() == layout) {
                layout.removeView(scanView);
            }
            scanView.setVisibility(View.VISIBLE);
            layout.addView(scanView, 3);
            hideGifView();
        }
        // Ends by forcing the non-pending state, which hides the ripple.
        onDetectStateChanged(false);
    }

    @Override
    public void removeScanViews(RelativeLayout layout) {
        super.removeScanViews(layout);
    }

    @Override
    public void onDetectStateChanged(boolean isPending) {
        // The ripple stays hidden whether or not detection is pending.
        if (callback != null) {
            callback.setRippleVisible(false);
        }
    }

    @Override
    public int getPreviewWidth() {
        return Constants.getLocalFocusBoxWidth();
    }

    @Override
    public FocusView getFocusView() {
        return focusView;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public OpenCVDetectParam createDetectParam() {
        OpenCVDetectParam param = super.createDetectParam();

        // The size ratios set here are replaced just below by the values from
        // Constants.getQrMinRatio() and getQrMaxRatio().
        param.min_size_ratio = 0.6f;
        param.max_size_ratio = 1.1f;
        param.auto_zoom = 0.7f;
        param.qrcode_with_selvara = 1;
        param.max_reflection = 100;
        param.max_brightness = 200;

        param.min_size_ratio = Constants.getQrMinRatio();
        param.max_size_ratio = Constants.getQrMaxRatio();

        param.detect_mseq = 1;

        // Resize and border values must match the ones in createSlaviParam for the same
        // isQrCode3Times() setting. The non-3-times branch lowers the inherited sharpness by 10
        // percent with rounding, for example 50 becomes 45.
        if (GlobInfo.isQrCode3Times()) {
            int block_size = 30;
            int resize = 1000;
            param.border_size = block_size;
            param.resize_width = resize;
            param.resize_height = resize;
            param.min_sharpness = 80;
        } else {
            int block_size = 26;
            int resize = 700;
            param.border_size = block_size;
            param.resize_width = resize;
            param.resize_height = resize;
            param.min_sharpness = Math.round(param.min_sharpness * 0.9f);
        }

        // These flags are cleared whatever the base parameter contained.
        param.double_pixel = 0;
        param.image_color = 0;
        param.validate_size_ratio = 0;
        param.detect_rotate = 0;
        param.detect_block = 0;

        return param;
    }

    @Override
    public String getScanTitle() {
        return context.getString(R.string.s2i_scan_mode_code_s2i_qrcode);
    }

    @Override
    public BaseScanMode.ScanModel getScanModel() {
        return BaseScanMode.ScanModel.ENUM_SCAN_STATE_S2I_QRCODE;
    }


    @Override
    protected void initNavigation() {
        // Order matters here. The base navigation is set up first, then the views are created and
        // given detectParam and the configured box scale. Buttons are laid out last.
        super.initNavigation();
        onDetectStateChanged(false);
        scanView = new S2iQrcodeView(context);
        focusView = new S2iQrcodeFocusView(context);
        focusView.setButtonName(context.getString(R.string.s2i_scan_mode_code_s2i_qrcode));
        focusView.setDetectParam(detectParam);
        focusView.setFocusBoxScale(BigDecimal.valueOf(GlobInfo.getScanBoxScale(context)).floatValue());
        // post queues the tip placement on the view's message queue, so it runs later on the UI
        // thread rather than during this call.
        scanView.post(() -> {
            applyTipPosition();
        });
        setupNavigationButtons();
    }

    private void applyTipPosition() {
        // Casts without a check. This relies on initNavigation having assigned an S2iQrcodeView to
        // scanView.
        S2iQrcodeView view = (S2iQrcodeView) scanView;
        view.setTipPosition();
    }

    @Override
    public BaseScanMode switchScanMode(float touchX, int itemWith, CustomViewL scrollViewL, ArrayList<BaseScanMode> scanModes, float leftSwipeStart, float leftSwipeEnd, float left2SwipeStart, float left2SwipeEnd, float left3SwipeStart, float left3SwipeEnd, float left4SwipeStart, float left4SwipeEnd, float rightSwipeStart, float rightSwipeEnd, float right2SwipeStart, float right2SwipeEnd, float right3SwipeStart, float right3SwipeEnd) {
        super.switchScanMode(touchX, itemWith, scrollViewL, scanModes, leftSwipeStart, leftSwipeEnd, left2SwipeStart, left2SwipeEnd, left3SwipeStart, left3SwipeEnd, left4SwipeStart, left4SwipeEnd, rightSwipeStart, rightSwipeEnd, right2SwipeStart, right2SwipeEnd, right3SwipeStart, right3SwipeEnd);
        // Locates this mode in the list and turns a tap position into a step count. Tapping left
        // of centre moves to an earlier mode and scrolls the strip right. Tapping right of centre
        // moves to a later mode and scrolls left. If no range matches, null is returned.
        int index = 0;
        index = indexOfScanModel(scanModes, ScanModel.ENUM_SCAN_STATE_S2I_QRCODE);
        int step = 0;
        scanMode:
        {
            BaseScanMode scanMode = null;
            int changeModeScreenCount = Constants.getFocusModuleCount();
            // Left side: the number of range checks grows with index, so a step never exceeds
            // index. Later checks overwrite earlier ones when ranges overlap. For example, with
            // index 3 and a tap inside left2SwipeStart..left2SwipeEnd, step is 2 and the mode at
            // index 1 is returned. At index 0 the labelled block is left and null is returned.
            if (touchX < GlobInfo.M_NSCREENWIDTH / 2.0f - itemWith) {
                if (index > 4) {
                    if (touchX >= leftSwipeStart && touchX <= leftSwipeEnd) {
                        step = 5;
                    }
                    if (touchX >= left2SwipeStart && touchX <= left2SwipeEnd) {
                        step = 4;
                    }
                    if (touchX >= left3SwipeStart && touchX <= left3SwipeEnd) {
                        step = 3;
                    }
                    if (touchX >= left4SwipeStart && touchX <= left4SwipeEnd) {
                        step = 2;
                    }
                    if (touchX >= rightSwipeStart && touchX <= rightSwipeEnd) {
                        step = 1;
                    }
                } else if (index > 3) {
                    if (touchX >= leftSwipeStart && touchX <= leftSwipeEnd) {
                        step = 4;
                    }
                    if (touchX >= left2SwipeStart && touchX <= left2SwipeEnd) {
                        step = 3;
                    }
                    if (touchX >= left3SwipeStart && touchX <= left3SwipeEnd) {
                        step = 2;
                    }
                    if (touchX >= left4SwipeStart && touchX <= left4SwipeEnd) {
                        step = 1;
                    }
                } else if (index > 2) {
                    if (touchX >= leftSwipeStart && touchX <= leftSwipeEnd) {
                        step = 3;
                    }
                    if (touchX >= left2SwipeStart && touchX <= left2SwipeEnd) {
                        step = 2;
                    }
                    if (touchX >= left3SwipeStart && touchX <= left3SwipeEnd) {
                        step = 1;
                    }
                } else if (index > 1) {
                    if (touchX >= leftSwipeStart && touchX <= leftSwipeEnd) {
                        step = 2;
                    }
                    if (touchX >= left2SwipeStart && touchX <= left2SwipeEnd) {
                        step = 1;
                    }
                } else if (index > 0) {
                    if (touchX >= leftSwipeStart && touchX <= leftSwipeEnd) {
                        step = 1;
                    }
                } else {
                    break scanMode;
                }

                if (step != 0) {
                    scanMode = findScanMode(getScanModeAt(scanModes, index - step), scanModes);
                    scrollViewL.scrollRight(step);
                    return scanMode;
                }
            } else if (touchX > GlobInfo.M_NSCREENWIDTH / 2.0f + itemWith / 2.0f) {

                if (changeModeScreenCount > 5 && touchX > right3SwipeStart && touchX <= right3SwipeEnd) {
                    step = 1;
                }
                if (step != 0) {
                    scanMode = findScanMode(getScanModeAt(scanModes, index + step), scanModes);
                    scrollViewL.scrollLeft(step);
                    return scanMode;
                }
            }
        }
        return null;

    }


    @Override
    public BaseScanMode getScanModeByIndex(int diff, ArrayList<BaseScanMode> scanModes) {
        super.getScanModeByIndex(diff, scanModes);
        // diff 0 picks the next mode and diff 1 the previous one, clamped to the list bounds. With
        // 4 modes and this one at index 3, diff 0 gives 4, which is clamped to 3, so this mode is
        // returned. If this mode is absent or diff is any other value, cnt stays 0 and the first
        // entry is returned.
        if(scanModes.size()>0) {
            int cnt = 0;
            for (int i = 0; i < scanModes.size(); i++) {
                if (scanModes.get(i).getScanModel() == getScanModel()) {
                    if (diff == 0) {
                        cnt = i + 1;
                    } else if (diff == 1) {
                        cnt = i - 1;
                    }
                    if (cnt >= scanModes.size()) {
                        cnt = scanModes.size() - 1;
                    } else if (cnt < 0) {
                        cnt = 0;
                    }
                    break;
                }
            }
            return scanModes.get(cnt);
        }else {
           // An empty list yields a fresh MacroScanMode rather than null.
           return new MacroScanMode(host, showBackButton, callback);
        }
    }

    @Override
    public void onCameraOpened() {
        int nsize = 0;
        if (scanView != null) {
            // Outside debug mode this returns early, so the focus controls and
            // GlobInfo.S2I_QR_FOCUS_WIDTH are left as they are.
            if (!GlobInfo.isDebug()) {
                return;
            }
            // A non-positive width becomes 10, and the result is capped at the screen width. The
            // seek bar gets width divided by 10 with integer division, for example 355 gives
            // progress 35, and 2000 on a 1080-wide screen gives 1080 and progress 108.
            nsize = Constants.getLocalFocusBoxWidth();
            if (nsize <= 0) {
                nsize = 10;
            }

            nsize = (int) (nsize > GlobInfo.M_NSCREENWIDTH ? GlobInfo.M_NSCREENWIDTH : nsize);
            try {
                ((S2iQrcodeView) scanView).setFocusProgress(nsize / 10);
                GlobInfo.S2I_QR_FOCUS_WIDTH = nsize;
                ((S2iQrcodeView) scanView).setFocusRightText(String.valueOf(nsize));
                focusView.postInvalidate();
            } catch (Exception e) {
                RLog.e(logTag, "setDebugFocusBoxSeekBar: boxseekbar is zero");
            }

        }
    }

    @Override
    public SlaviDetectParam createSlaviParam(Rect cropArea) {
        SlaviDetectParam param = super.createSlaviParam(cropArea);
        if (GlobInfo.isQrCode3Times()) {
            int resize = 1000;
            int block_size = 30;
            param.resize_width = resize;
            param.resize_height = resize;
            param.border_size = block_size;
        } else {
            int resize = 700;
            int block_size = 26;
            param.resize_width = resize;
            param.resize_height = resize;
            param.border_size = block_size;
        }
        param.color_channel = 0;
        param.improve_histogram = 0;
        return param;
    }


    @Override
    void onFocusWidthChanged(int width) {
        // The seek-bar value is in units of 10 pixels, so 30 is stored as 300. onCameraOpened then
        // reads the width through Constants and, in debug mode, writes the clamped value back and
        // refreshes the views.
        GlobInfo.S2I_QR_FOCUS_WIDTH = width * 10;
        GlobInfo.setConfigValue("useLocalFocusBoxWidth", true);
        onCameraOpened();
        showHint(null, false);
        focusView.setShowDetect(false);
    }

    @Override
    protected void updateScanBox(int cameraState, int state) {
        // cameraState 2 uses the theme colour at half opacity, 3 uses it fully opaque, and any
        // other value uses white at half opacity. Color.parseColor throws if the theme string is
        // not a valid colour.
        int bgColor = Color.WHITE;
        float alpha = 0.5f;
        switch (cameraState) {
            case 2:
                bgColor = Color.parseColor(GlobInfo.getThemeColor(context));
                break;
            case 3:
                bgColor = Color.parseColor(GlobInfo.getThemeColor(context));
                alpha = 1.0f;
                break;
        }
        onStateChanged(bgColor, alpha, true);
    }

    @Override
    public void onDetectNoResult(SlaviDetectResult result) {
        // Two detect states are handled here with their own help limits, 20 for darkHelp and 8 for
        // lightHelp, and they return without reaching the base handling. Every other state goes to
        // the base class.
        if (result.detectState == 11) {
            darkHelp.maxCount = 20;
            checkHelpModel(darkHelp);
            return;
        }

        if (result.detectState == 12) {
            this.lightHelp.maxCount = 8;
            checkHelpModel(lightHelp);
            return;
        }
        super.onDetectNoResult(result);
    }


    @Override
    public Rect getCropArea(int canvasWidth, int canvasHeight, OpenCVUtils openCVUtils) {

        // The rectangle is filled by OpenCVUtils as an out parameter. It receives the screen
        // height and the local focus box width, plus a pair of constants that depend on
        // isQrCode3Times().
        Rect fresult = new Rect();
        int nmscreenwidth = GlobInfo.M_NSCREENHEIGHT;
        int nLocalFocusBoxWidth = Constants.getLocalFocusBoxWidth();
        if (GlobInfo.isQrCode3Times()) {
            openCVUtils.getCropArea(canvasWidth, canvasHeight, nmscreenwidth, nLocalFocusBoxWidth,
                    50, 640, fresult);
        } else {
            openCVUtils.getCropArea(canvasWidth, canvasHeight, nmscreenwidth, nLocalFocusBoxWidth,
                    70, 700, fresult);
        }
        return fresult;
    }


    @Override
    public int getZoomFor(ViewCallback callback) {
        return Constants.computeQrScanDistance(callback);
    }

    @Override
    public void onDpiLevelChanged(int level) {

    }

    @Override
    public void onResultText(String text) {
    }

    @Override
    public boolean isDetectPaused() {
        // Detection is never paused, results are never skipped, and uploads are always allowed in
        // this mode.
        return false;
    }

    @Override
    public boolean shouldSkipResult(SlaviDetectResult result, float major) {
        return false;
    }

    @Override
    protected boolean checkUpload(int maxQRReadCount) {
        return true;
    }

    @Override
    public void onZoomProgress(int max, int zoom) {
    }

    @Override
    public void showHelp() {
    }

    @Override
    protected void beforeHelpShow(HelpModel helpModel) {
    }

    @Override
    protected void increaseFrameCount() {
    }


    @Override
    protected void onHelpShown(HelpModel helpModel) {
    }

    @Override
    public int getCameraState() {
        return 7;
    }

    @Override
    protected String getDecodedText(byte[] inputImage, int width, int height) {
        // The grey frame is shrunk by zoomLevel before processing. For example, a 1280×720 frame
        // becomes 448×252 at 0.35, a buffer of 112896 bytes, or 320×180 at 0.25 in 3-times mode.
        // The output buffer is sized from the rounded dimensions, and the bitmap uses the same
        // rounding, so the two always agree.
        float zoomLevel;
        int block_size;
        if(!GlobInfo.isQrCode3Times()) {
            zoomLevel = 0.35f;
            block_size = 5;
        }else {
            zoomLevel = 0.25f;
            block_size = 7;
        }
        int zoomWidth = Math.round(width * zoomLevel);
        int zoomHeight = Math.round(height * zoomLevel);
        byte[] zoomImage = new byte[zoomWidth * zoomHeight];
        openCVUtils.selvaraInQrcodeImageProcess(inputImage, width, height, 0, zoomLevel, block_size, zoomImage, "");
        String encode = Base64Utils.encodeBitmap(ImageUtil.grayToBitmap(zoomImage, Math.round(width * zoomLevel), Math.round(height * zoomLevel)));
        return encode;
    }

    @Override
    public synchronized void showHelpGif(Context context, int drawableId) {
        // A zero drawable id means there is no animation, so nothing is shown. Otherwise the GIF
        // appears only while the help config flag is on, which defaults to true.
        if (drawableId == 0) {
            return;
        }
        boolean help = GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHELP, true);

        if (help) {
            scanView.setGifVisible(View.VISIBLE);
            scanView.setGifDrawable(drawableId);
        }
    }

}
