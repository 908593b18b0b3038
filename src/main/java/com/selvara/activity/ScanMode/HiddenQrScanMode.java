/*
 * Runs the hidden-QR scan mode: each camera frame passed to startDetect goes to a background task,
 * one at a time. The task crops the frame, has OpenCVUtils render a 640 by 640 image, shows that
 * image in the HiddenQrcodeView and tries to decode a QR code from it. A web address opens
 * S2iWebViewActivity and any other text opens S2iBarcodeActivity. Every finished task restarts the
 * preview callback so the next frame is delivered. Two seek bars write symbol size and focus width
 * into GlobInfo statics, and the remaining methods set up navigation buttons, flash, zoom and
 * switching to neighbouring modes.
 */
package com.selvara.activity.ScanMode;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.S2i.s2i.R;
import com.selvara.activity.S2iBarcodeActivity;
import com.selvara.activity.S2iWebViewActivity;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.HiddenQrView;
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
import com.selvara.view.scan.HiddenQrcodeView;
import com.selvara.view.scan.NavigationSettingView;

import java.util.ArrayList;
import java.util.List;

public class HiddenQrScanMode extends MacroScanMode {


    private static final String TAG6 = "b";


    /**
     * The task currently running or last run; startDetect reads its status so no second task
     * starts while it works.
     */
    private DetectTask detectTask2;
    /**
     * Set after a result activity is launched; the next finished task clears it whatever it
     * decoded, so a launch can happen at most on every other finished task.
     */
    private boolean hasOpenedResult = false;


    /**
     * The two calls pass false, and in this class both overrides ignore their argument, so
     * detection and debug stay off.
     */
    public HiddenQrScanMode(ScanHost host, boolean showBackButton, ViewCallback callback) {
        super(host, showBackButton, callback);
        onDetectStateChanged(false);
        onDebugToggled(false);
    }


    /**
     * Does the work for one frame: doInBackground produces the image and decoded text off the UI
     * thread, and onPostExecute shows the image and acts on the text on the UI thread.
     */
    protected static class HiddenQrDetectTask extends DetectTask {
        private String decodedText;

        /**
         * Keeps the frame data and camera details in fields so doInBackground can read them later.
         */
        HiddenQrDetectTask(BaseScanMode baseScanMode, byte[] data, long dataLength, int imageWidth, int imageHeight, int imageType, boolean takenPicture,
                           List<Float> evList, float focusDistance) {
            super(baseScanMode, data, dataLength, imageWidth, imageHeight, imageType, takenPicture, evList, focusDistance);
            this.baseScanMode = baseScanMode;
            this.dataLength = dataLength;
            this.data = data;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.imageType = imageType;
            this.takenPicture = takenPicture;
            this.evList = evList;
            this.focusDistance = focusDistance;
        }

        @Override
        protected SlaviDetectResult doInBackground(String... params) {
            // Creates the OpenCVUtils helper the first time it is needed, because the crop and the
            // hidden-code render both depend on it.
            if (openCVUtils == null) {
                openCVUtils = new OpenCVUtils();
            }
            // Image height is passed before width, matching the parameter order of getCropArea.
            frame = baseScanMode.getCropArea(imageHeight, imageWidth, openCVUtils);
            this.slaviDetectParam = baseScanMode.createSlaviParam(frame);
            // Output buffer for the rendered image, sized from resize_width; with createSlaviParam
            // setting 640 this is 640 * 640 = 409600 bytes.
            final byte[] resImage = new byte[this.slaviDetectParam.resize_width * this.slaviDetectParam.resize_width];

            // For any image type other than 8, dataLength becomes the image width.
            if (imageType != 8) {
                dataLength = imageWidth;
            }
            // Fills resImage with the rendered image according to the crop and resize settings in
            // slaviDetectParam.
            openCVUtils.s2iOpencvHiddenQrcode(data, imageWidth, imageHeight, imageType, 0,
                    0, this.slaviDetectParam, resImage, "");

            //将图片转换成bitmap
            debugImage = ImageUtil.bytesToBitmap(resImage,
                    slaviDetectParam.resize_width,
                    slaviDetectParam.resize_height);
            // Decoding is only attempted when the bitmap conversion produced an image; otherwise
            // decodedText stays null and no activity is opened.
            if (debugImage != null) {
                decodedText = Base64Utils.decodeQrCode(debugImage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SlaviDetectResult result) {
            // Shows the rendered image on every frame where it exists, even when nothing could be
            // decoded.
            if (debugImage != null) {
                ((HiddenQrcodeView) baseScanMode.scanView).setHiddenImageViewShow(debugImage);
            }
            // Example: frame A decodes text with the flag false, so a result activity opens and
            // the flag becomes true; frame B decodes the same text, finds the flag true, takes the
            // else branch and clears it.
            if (!TextUtils.isEmpty(decodedText) && !((HiddenQrScanMode) baseScanMode).hasOpenedResult) {

                if (decodedText.startsWith("http://") || decodedText.startsWith("https://")
                        || (decodedText.contains("vendor.example") && Uri.parse(decodedText).getScheme() == null)) {
                    baseScanMode.context.startActivity(new Intent(baseScanMode.context, S2iWebViewActivity.class)
                            .putExtra("webSiteTitle", R.string.s2i_qr_scan_title)
                            .putExtra("webSiteUrl", decodedText));
                } else {
                    // The decoded text travels to S2iBarcodeActivity under the key "qrContent".
                    Bundle bundle = new Bundle();
                    bundle.putString("qrContent", decodedText);
                    baseScanMode.context.startActivity(new Intent(baseScanMode.context, S2iBarcodeActivity.class).putExtras(bundle));
                }
                ((HiddenQrScanMode) baseScanMode).hasOpenedResult = true;
            } else {
                ((HiddenQrScanMode) baseScanMode).hasOpenedResult = false;
            }
            // Runs after every task, found or not, so the camera keeps supplying frames.
            baseScanMode.callback.startPreviewCallback();
        }
    }

    /**
     * Touch start and touch end restart the preview callback; only changes made by the user reach
     * onSymbolSizeChanged.
     */
    private void bindSymbolSizeSeekBar() {
        ((HiddenQrcodeView) scanView).setSymbolSizeSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateSymbolSizeSeekBar also sets the progress in code; skipping non-user
                // changes keeps that from looping back into onSymbolSizeChanged.
                if (fromUser) {
                    onSymbolSizeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                callback.startPreviewCallback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                callback.startPreviewCallback();
            }
        });
    }

    /**
     * Stores the new size globally, mirrors it in the label, clears any hint and hides the detect
     * marker in the focus view.
     */
    private void onSymbolSizeChanged(int size) {
        GlobInfo.SYMBOL_SIZE = size;
        updateSymbolSizeSeekBar();
        showHint(null, false);
        focusView.setShowDetect(false);
    }

    /**
     * Pushes GlobInfo.SYMBOL_SIZE into the seek bar and its label, then has the focus view redraw;
     * a failure is logged rather than thrown.
     */
    private void updateSymbolSizeSeekBar() {
        if (scanView != null) {
            try {
                ((HiddenQrcodeView) scanView).setSymbolSizeProgress(GlobInfo.SYMBOL_SIZE);
                ((HiddenQrcodeView) scanView).setSymbolSizeRightText(String.valueOf(GlobInfo.SYMBOL_SIZE));
                focusView.postInvalidate();
            } catch (Exception e) {
                RLog.e(TAG6, "setDebugFocusBoxSeekBar: boxseekbar is zero");
            }
        }
    }

    /**
     * Opens the flash and refreshes the symbol size bar before the parent sets up navigation.
     */
    @Override
    public boolean[] prepareNavigation() {
        showHint(null, false);
        callback.openFlash();
        updateSymbolSizeSeekBar();
        super.prepareNavigation();
        return new boolean[]{false, false};
    }

    /**
     * The seek bar uses tenths of the stored width, so progress 35 stores 350; onCameraOpened then
     * re-clamps the width and refreshes the bar.
     */
    @Override
    void onFocusWidthChanged(int progress) {

        GlobInfo.S2I_HIDDEN_FOCUS_WIDTH = progress * 10;
        onCameraOpened();
        showHint(null, false);
        focusView.setShowDetect(false);
    }

    @Override
    protected void onHelpShown(HelpModel helpModel) {
    }

    /**
     * Never skips a result, so every detection is handled.
     */
    @Override
    public boolean shouldSkipResult(SlaviDetectResult result, float focusDist) {
        return false;
    }

    /**
     * Frames that arrive while a task is pending or running are dropped, never queued.
     */
    @Override
    public void startDetect(byte[] data, long dataLength, int imageWidth, int imageHeight, int imageType, boolean takenPicture, List<Float> evList, float focusDistance) {
        if (detectTask2 == null || detectTask2.getStatus() == AsyncTask.Status.FINISHED) {
            detectTask2 = new HiddenQrDetectTask(this, data, dataLength, imageWidth, imageHeight, imageType, takenPicture, evList, focusDistance);
            detectTask2.execute();
        }
    }

    /**
     * Each camera event switches the flash on and reapplies the low QR zoom; the result is always
     * false.
     */
    @Override
    public boolean onCameraEvent(int cameraEvent) {
        super.onCameraEvent(cameraEvent);
        RLog.i(TAG6, "initZoomAndFlash:ENUM_SCAN_STATE_MACRO=");
        callback.openFlash();
        int zoom = getZoomFor(callback);
        callback.setZoom(zoom);
        return false;
    }

    /**
     * The parent is called, but its return value is replaced by this mode's own title.
     */
    @Override
    public String getScanTitle() {
        super.getScanTitle();
        return context.getString(R.string.s2i_scan_mode_hidden_qr);
    }

    @Override
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_HIDDEN_QRCODE;
    }

    /**
     * Starts from the parent's parameters and turns off each listed option, including the block
     * detection below.
     */
    @Override
    public OpenCVDetectParam createDetectParam() {
        OpenCVDetectParam openCVDetectParam = super.createDetectParam();
        openCVDetectParam.qrcode_with_selvara = 0;
        openCVDetectParam.border_size = 0;
        openCVDetectParam.double_pixel = 0;
        openCVDetectParam.image_color = 0;
        openCVDetectParam.validate_size_ratio = 0;

        //旋转校正
        openCVDetectParam.detect_rotate = 0;
        openCVDetectParam.detect_block = 0;
        return openCVDetectParam;
    }

    /**
     * Forces a 640 by 640 output and zeroes border, color channel and histogram options;
     * doInBackground sizes its buffer from these values.
     */
    @Override
    public SlaviDetectParam createSlaviParam(Rect frame) {
        SlaviDetectParam slaviDetectParam = super.createSlaviParam(frame);
        slaviDetectParam.resize_width = 640;
        slaviDetectParam.resize_height = 640;
        slaviDetectParam.border_size = 0;
        slaviDetectParam.color_channel = 0;
        slaviDetectParam.improve_histogram = 0;
        return slaviDetectParam;
    }

    /**
     * The crop uses the screen height, the hidden focus width and 640, the same size as the resize
     * target.
     */
    @Override
    public Rect getCropArea(int imageHeight, int imageWidth, OpenCVUtils openCVUtils) {
        return openCVUtils.getCropArea(imageHeight, imageWidth, GlobInfo.M_NSCREENHEIGHT, Constants.getHiddenFocusWidth(), 0, 640, new Rect());
    }

    @Override
    public void onStateChanged(int changeState, float focusDist, boolean isQuickSwitch) {

    }

    @Override
    public void onModeSwitched(int index) {

    }

    @Override
    public void setupZoomListener() {
        super.setupZoomListener();
        bindSymbolSizeSeekBar();
    }

    /**
     * Builds this mode's own scan and focus views, then applies the same setup that initLayout
     * repeats when the views are attached.
     */
    @Override
    protected void initNavigation() {
        super.initNavigation();
        scanView = new HiddenQrcodeView(context);
        focusView = new HiddenQrView(context);
        focusView.setButtonName(context.getString(R.string.s2i_scan_mode_hidden_qr));
        focusView.setDetectParam(detectParam);
        onDetectStateChanged(false);
        onDebugToggled(false);
        setupNavigationButtons();
        updateSymbolSizeSeekBar();
    }

    /**
     * Also used by onCameraEvent to choose the zoom.
     */
    @Override
    public int getZoomFor(ViewCallback callback) {
        return Constants.computeQrZoomLow(callback);
    }

    @Override
    public int getCameraState() {
        return 6;
    }

    @Override
    public void onDebugToggled(boolean isDebug) {
    }

    /**
     * Always hands false to the parent, whatever the caller asked for.
     */
    @Override
    public void onDetectStateChanged(boolean isDetect) {
        super.onDetectStateChanged(false);
    }

    /**
     * Refreshes the focus-width bar from the stored width, clamped into a usable range, and stores
     * the clamped value globally.
     */
    @Override
    public void onCameraOpened() {
        if (scanView != null) {
            int progress = Constants.getHiddenFocusWidth();
            // A width of zero or less falls back to 10, i.e. bar position 1.
            if (progress <= 0) {
                progress = 10;
            }
            // Example: a width of 2000 on a 1080-wide screen becomes 1080, so the bar shows 108
            // and the label 1080.
            if (GlobInfo.M_NSCREENWIDTH < progress) {
                progress = GlobInfo.M_NSCREENWIDTH;
            }
            // Integer division: width 355 puts the bar at 35 while the label and global keep 355.
            try {
                ((HiddenQrcodeView) scanView).setFocusProgress(progress / 10);
                GlobInfo.S2I_HIDDEN_FOCUS_WIDTH = progress;
                ((HiddenQrcodeView) scanView).setFocusRightText(String.valueOf(progress));
                focusView.postInvalidate();
            } catch (Exception e) {
                RLog.e(TAG6, "setDebugFocusBoxSeekBar: boxseekbar is zero");
            }
        }
    }

    /**
     * Shows back on the left, and settings and flash on the right, each with its icon and
     * listener, and hides the other buttons.
     */
    @Override
    protected void setupNavigationButtons() {
        if (navigationView != null) {
            navigationView.reset();
            navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);

            navigationView.setButtonImage(NavigationSettingView.ButtonType.BACK, R.drawable.s2i_back);
            navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
            navigationView.initImageButton(NavigationSettingView.ButtonType.FLASH, NavigationSettingView.ButtonLocation.RIGHT2);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.FLASH, R.drawable.s2i_flash_open);
            navigationView.setButtonImage(NavigationSettingView.ButtonType.SETTING, R.drawable.s2i_home_settings);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.FLASH, flashClickListener);
            navigationView.setButtonListener(NavigationSettingView.ButtonType.SETTING, settingClickListener);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, View.VISIBLE);
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.FLASH, View.VISIBLE);

            navigationView.hideUseLessButton();
        }
        updateButtonColors();
    }

    /**
     * Always allows upload, whatever the upload type.
     */
    @Override
    protected boolean checkUpload(int uploadType) {
        return true;
    }

    /**
     * Puts the focus view at child index 2 and the scan view at index 3 of the parent, then
     * reapplies the button and seek bar state.
     */
    @Override
    public void initLayout(RelativeLayout parent) {
        if (focusView != null) {
            // A view already attached to a parent cannot be added again, so it is detached from
            // this parent before being re-added.
            if (focusView.getParent() == parent)
                parent.removeView(focusView);

            focusView.setVisibility(View.VISIBLE);
            parent.addView(focusView, 2);
        }
        if (scanView != null) {
            if (scanView.getParent() == parent)
                parent.removeView(scanView);

            scanView.setVisibility(View.VISIBLE);
            parent.addView(scanView, 3);
            hideGifView();
        }
        onDetectStateChanged(false);
        onDebugToggled(false);
        setupNavigationButtons();
        updateSymbolSizeSeekBar();
    }

    @Override
    protected void beforeHelpShow(HelpModel helpModel) {
    }

    /**
     * Index 0 moves to the next mode and index 1 to the previous one; any other index yields
     * position 0.
     */
    @Override
    public BaseScanMode getScanModeByIndex(int index, ArrayList<BaseScanMode> scanModes) {
        super.getScanModeByIndex(index, scanModes);
        // Looks up this mode's position by its ScanModel, not by object identity.
        if (scanModes.size() > 0) {
            int currentIndex = -1;
            //查找当前扫描模式的索引
            for (int i = 0; i < scanModes.size(); i++) {
                if (scanModes.get(i).getScanModel() == getScanModel()) {
                    currentIndex = i;
                    break;
                }
            }
            if (currentIndex != -1) {
                //获取新的扫描模式索引
                int newIndex = 0;
                if (index == 0) {
                    newIndex = currentIndex + 1;
                } else if (index == 1) {
                    newIndex = currentIndex - 1;
                }
                // Clamps into the list; e.g. with 5 modes, current 4 and index 0, 5 becomes 4, so
                // this mode itself is returned.
                if (newIndex >= scanModes.size()) {
                    newIndex = scanModes.size() - 1;
                } else if (newIndex < 0) {
                    newIndex = 0;
                }
                //返回新的扫描模式
                return scanModes.get(newIndex);
            } else {
                // If this mode is not in the list, the first mode is returned.
                return scanModes.get(0);
            }
        }
        // An empty list yields a new MacroScanMode built from this mode's host, back-button flag
        // and callback.
        return new MacroScanMode(host, showBackButton, callback);
    }

    /**
     * @param rawX 触摸的x
     */
    @Override
    public BaseScanMode switchScanMode(float rawX, int modeSeekbarCut, CustomViewL vg, ArrayList<BaseScanMode> scanModes,
                                       float range1Start,
                                       float range1End,
                                       float range2Start,
                                       float range2End,
                                       float range3Start,
                                       float range3End,
                                       float range4Start,
                                       float range4End,
                                       float range5Start,
                                       float range5End,
                                       float range6Start,
                                       float range6End,
                                       float range7Start,
                                       float range7End) {
        // A tap left of centre moves to a lower index and a tap right of centre to a higher one;
        // the range pairs decide how many steps apply.
        super.switchScanMode(rawX, modeSeekbarCut, vg, scanModes, range1Start, range1End, range2Start, range2End, range3Start, range3End,
                range4Start, range4End, range5Start, range5End, range6Start, range6End, range7Start, range7End);
        int currentIndex = indexOfScanModel(scanModes, ScanModel.ENUM_SCAN_STATE_HIDDEN_QRCODE);
        int focusModuleCount = Constants.getFocusModuleCount();
        // Both sides of centre have a dead zone: with width 1080 and cut 100, left needs rawX
        // below 440 and right needs rawX above 590.
        float screenCenter = GlobInfo.M_NSCREENWIDTH / 2.0F;
        float cut = modeSeekbarCut;
        // Step defaults: with currentIndex above 3 and rawX in range 1, the left-side step stays
        // 4; on the right the step stays 1 unless a branch clears it.
        int rightStep = 4;
        int leftStep = 1;
        BaseScanMode targetMode;
        if (rawX < screenCenter - cut) {
            // Example: currentIndex 5 and rawX in range 2 give rightStep 3, so the mode at index 2
            // is chosen and the strip scrolls right by 3.
            if (currentIndex > 3) {
                if (!(rawX >= range1Start) || !(rawX <= range1End)) {
                    if (!(rawX >= range2Start) || !(rawX <= range2End)) {
                        if (rawX >= range3Start && rawX <= range3End) {
                            rightStep = 2;
                        } else if (rawX >= range4Start && rawX <= range4End) {
                            rightStep = 1;
                        } else {
                            rightStep = 0;
                        }
                    } else {
                        rightStep = 3;
                    }
                }
            } else if (currentIndex <= 2) {
                // Index 2 can go back 2 or 1 steps, index 1 only 1 step, and index 0 none.
                if (currentIndex > 1) {
                    if (rawX >= range1Start && rawX <= range1End) {
                        rightStep = 2;
                    } else if (rawX >= range2Start && rawX <= range2End) {
                        rightStep = 1;
                    } else {
                        rightStep = 0;
                    }
                } else if (currentIndex > 0 && rawX >= range1Start && rawX <= range1End) {
                    rightStep = 1;
                } else {
                    rightStep = 0;
                }
            } else if (!(rawX >= range1Start) || !(rawX <= range1End)) {
                if (rawX >= range2Start && rawX <= range2End) {
                    rightStep = 2;
                } else if (rawX >= range3Start && rawX <= range3End) {
                    rightStep = 1;
                } else {
                    rightStep = 0;
                }
            } else {
                rightStep = 3;
            }
            // A step of 0 means the tap hit no range, so no switch happens.
            if (rightStep != 0) {
                targetMode = findScanMode(getScanModeAt(scanModes, currentIndex - rightStep), scanModes);
                vg.scrollRight(rightStep);
                return targetMode;
            }
        } else if (rawX > screenCenter + cut / 2.0F) {
            // Indexes 0 to 2 step forward only when there are enough focus modules and rawX lies
            // in the range one past the current index.
            if (currentIndex == 0) {
                if (focusModuleCount <= 1 || !(rawX >= range2Start) || !(rawX <= range2End)) {
                    leftStep = 0;
                }
            } else if (currentIndex == 1) {
                if (focusModuleCount <= 2 || !(rawX >= range3Start) || !(rawX <= range3End)) {
                    leftStep = 0;
                }
            } else if (currentIndex == 2) {
                if (focusModuleCount <= 3 || !(rawX >= range4Start) || !(rawX <= range4End)) {
                    leftStep = 0;
                }
            } else if (focusModuleCount > 4) {
                if (!(rawX >= range6Start) || !(rawX <= range6End)) {
                    // Unlike the other checks, the range 7 start is exclusive.
                    if (rawX > range7Start && rawX <= range7End) {
                        leftStep = 2;
                    } else {
                        leftStep = 0;
                    }
                }
            } else {
                leftStep = 0;
            }
            // Scrolls the strip left by the same number of steps the chosen mode lies ahead.
            if (leftStep != 0) {
                targetMode = findScanMode(getScanModeAt(scanModes, currentIndex + leftStep), scanModes);
                vg.scrollLeft(leftStep);
                return targetMode;
            }
        }
        // Null means the tap selected no other mode.
        return null;
    }
}
