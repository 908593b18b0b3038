/*
 * Runs a document-scanning variant of the macro scan mode: it installs doc-specific scan and focus
 * views, tunes the OpenCV and Slavi detection parameters, and sizes the crop and shape rectangles
 * it uses. The config flag "s2i_doc_small_size" (default true) picks between two geometries in
 * createDetectParam, createSlaviParam, toShapeRect, getCropArea and uploadResult, so those
 * branches must stay in step. The focus-width seek bar stores the width in config in steps of ten,
 * and onCameraOpened reads it back, clamps it and pushes it to the view. switchScanMode maps a
 * horizontal touch onto a neighbouring mode and scrolls the mode strip to match.
 */
package com.selvara.activity.ScanMode;

import android.hardware.SensorEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.FocusView;
import com.selvara.camera.S2iDocFocusView;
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
import com.selvara.view.scan.NavigationSettingView.ButtonLocation;
import com.selvara.view.scan.NavigationSettingView.ButtonType;
import com.selvara.view.scan.S2iDocView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DocScanMode extends MacroScanMode {
    /**
     * Latest first-axis reading from onSensorChanged; refreshSensorY hands it to the focus view
     * together with the inherited sensorY.
     */
    private float sensorX;
    private static final String LOG_TAG = "f";

    public DocScanMode(ScanHost host, boolean showBackButton, ViewCallback callback) {
        super(host, showBackButton, callback);
    }

    @Override
    public ScanModel getScanModel() {
        return ScanModel.ENUM_SCAN_STATE_DOC;
    }

    @Override
    public String getScanTitle() {
        return context.getString(R.string.s2i_scan_mode_code_s2i_doc);
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();
        // Hides the ripple before the doc views exist; this override only touches the callback, so
        // it needs no view.
        onDetectStateChanged(false);
        scanView = new S2iDocView(context);
        focusView = new S2iDocFocusView(context);
        focusView.setButtonName(context.getString(R.string.s2i_scan_mode_code_s2i_doc));
        focusView.setDetectParam(detectParam);
        // The stored scale is passed through BigDecimal and handed to the focus view as a float.
        float rate = BigDecimal.valueOf(GlobInfo.getScanBoxScale(context)).floatValue();
        focusView.setFocusBoxScale(rate);
        setupNavigationButtons();
    }

    @Override
    public void initLayout(RelativeLayout parent) {
        super.initLayout(parent);
        // Re-entering the layout drops any focus request left over from a previous mode, then
        // hides the ripple again.
        clearFocusPending();
        onDetectStateChanged(false);
    }

    @Override
    public void removeScanViews(RelativeLayout parent) {
        super.removeScanViews(parent);
    }

    @Override
    protected void bindFocusWidthListener() {
        ((S2iDocView) (scanView)).setOnFocusWidthChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are acted on; progress set from code passes
                // through without writing config.
                if (fromUser) {
                    onFocusWidthChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both the start and the end of a drag restart the preview callback.
                callback.startPreviewCallback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                callback.startPreviewCallback();
            }
        });
    }

    @Override
    protected void refreshSensorY() {
        if (focusView != null) {
            ((S2iDocFocusView) focusView).setSensorY(sensorY);
            ((S2iDocFocusView) focusView).setSensorX(sensorX);
            focusView.invalidate();
        }
    }

    @Override
    public void onDetectStateChanged(boolean pause) {
        if (callback != null) {
            callback.setRippleVisible(false);
        }
    }

    @Override
    public int getPreviewWidth() {
        return Constants.getDocFocusWidth();
    }

    @Override
    void onFocusWidthChanged(int progress) {
        // The bar works in tens: progress 35 stores a focus width of 350.
        GlobInfo.setConfigValue(GlobInfo.S2I_DOC_FOCUS_WIDTH, progress * 10);
        // Marks the width as user-chosen so later reads use this local value.
        GlobInfo.setConfigValue("useLocalFocusBoxWidth", true);
        // Reuses the camera-open path to read the new width back, clamp it and refresh the bar and
        // label.
        onCameraOpened();
        showHint(null, false);
        focusView.setShowDetect(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        // The first component of the event; the parent handles the rest of the reading before this
        // is stored.
        sensorX = event.values[0];
    }

    @Override
    public void onCameraOpened() {
        if (scanView != null) {
            int focusWidth = Constants.getDocFocusWidth();
            // Clamps the width to the range 10 to preview height: 0 becomes 10, and 5000 with a
            // preview height of 1080 becomes 1080.
            focusWidth = focusWidth <= 0 ? 10 : focusWidth;
            focusWidth = focusWidth > GlobInfo.M_PREVIEWHEIGHT ? GlobInfo.M_PREVIEWHEIGHT : focusWidth;
            try {
                ((S2iDocView) scanView).setFocusProgress(focusWidth / 10);
                GlobInfo.setConfigValue(GlobInfo.S2I_DOC_FOCUS_WIDTH, focusWidth);
                ((S2iDocView) scanView).setFocusRightText(String.valueOf(focusWidth));
                focusView.postInvalidate();
            } catch (Exception e) {
                // Any failure while updating the view is logged and swallowed, so the camera-open
                // path keeps going.
                RLog.e(LOG_TAG, "setDebugFocusBoxSeekBar: boxseekbar is zero");
            }
        }
    }

    @Override
    public FocusView getFocusView() {
        return focusView;
    }

    @Override
    protected void setFocusVisible(int visibility) {
    }

    @Override
    public OpenCVDetectParam createDetectParam() {
        OpenCVDetectParam param = super.createDetectParam();
        param.min_size_ratio = 0.6f;
        param.max_size_ratio = 1.1f;
        param.auto_zoom = 0.7f;
        param.is_auto_zoomed = 1;
        param.border_size = 20;
        param.max_reflection = 100;
        param.min_sharpness = 200;
        param.max_brightness = 200;

        // A DPI value other than 2000 doubles the sharpness threshold to 400; parseInt throws
        // NumberFormatException if the stored value is not numeric.
        if (Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue()))) != 2000) {
            param.min_sharpness = 400;
        }
        param.detect_mseq = 0;
        param.resize_width = 1200;
        param.resize_height = 400;
        param.partition_width_num = 4;
        param.partition_height_num = 6;
        param.detect_block = 1;
        param.double_pixel = 0;
        param.image_color = 0;
        param.validate_size_ratio = 0;
        param.detect_rotate = 0;

        // The small-size flag defaults to true, so the 616 by 400 resize is the usual path and
        // 1200 by 400 applies only when it is switched off.
        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            param.resize_width = 616;
            param.resize_height = 400;
        }

        return param;
    }

    @Override
    public SlaviDetectParam createSlaviParam(Rect rect) {
        SlaviDetectParam param = super.createSlaviParam(rect);
        param.resize_width = 1200;
        param.resize_height = 400;
        param.border_size = 20;
        param.image_rotate = 0;
        param.color_channel = 0;
        // Code type 8 goes with the large geometry and 27 with the small one, the same pairing
        // uploadResult sends to the host.
        param.code_type = 8;
        param.improve_histogram = 0;

        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            param.resize_width = 616;
            param.resize_height = 400;
            param.code_type = 27;
        }

        return param;
    }

    @Override
    protected boolean checkUpload(int detectCount) {
        // Every detection count is allowed to upload.
        return true;
    }

    @Override
    protected Rect toShapeRect(Rect rect) {
        // Integer arithmetic multiplies before dividing: a preview width of 800 gives 800*5/8 =
        // 500 here, and 800*15/47 = 255 in the other branch.
        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            return openCVUtils.getShapeRect(rect, detectParam,
                    getPreviewWidth() * 5 / 8, GlobInfo.M_NSCREENWIDTH, GlobInfo.M_PREVIEWHEIGHT, false);
        } else {
            return openCVUtils.getShapeRect(rect, detectParam,
                    getPreviewWidth() * 15 / 47, GlobInfo.M_NSCREENWIDTH, GlobInfo.M_PREVIEWHEIGHT, false);
        }
    }

    @Override
    public void onDetectNoResult(SlaviDetectResult slaviResult) {
        // State 11 shows the dark help with a limit of 20, state 12 the light help with a limit of
        // 8; any other state goes to the parent handling.
        if (slaviResult.detectState == 11) {
            darkHelp.maxCount = 20;
            checkHelpModel(darkHelp);
        } else if (slaviResult.detectState == 12) {
            lightHelp.maxCount = 8;
            checkHelpModel(lightHelp);
        } else {
            super.onDetectNoResult(slaviResult);
        }
    }

    @Override
    protected void onHelpShown(HelpModel helpModel) {
    }

    @Override
    public boolean shouldSkipResult(SlaviDetectResult data, float detect_time) {
        return false;
    }

    @Override
    public void onDpiLevelChanged(int dpiLevel) {
    }

    @Override
    public void onResultText(String text) {
    }

    @Override
    public void showHelp() {
    }

    @Override
    protected void increaseFrameCount() {
    }

    @Override
    protected void beforeHelpShow(HelpModel helpModel) {
    }

    @Override
    public int getCameraState() {
        return 5;
    }

    @Override
    public void onZoomProgress(int progress, int max) {
    }

    @Override
    public void onDebugToggled(boolean debugEnabled) {
    }

    @Override
    public void onStateChanged(int state, float progress, boolean fromUser) {
    }

    @Override
    protected void setupNavigationButtons() {
        super.setupNavigationButtons();
        if (navigationView != null) {
            navigationView.reset();
            // With a back button, settings and flash go to the right only when scan settings are
            // enabled, and back sits on the left.
            if (showBackButton) {
                if (Constants.isScanSettings()) {
                    navigationView.initImageButton(ButtonType.SETTING, ButtonLocation.RIGHT1);
                    navigationView.initImageButton(ButtonType.FLASH, ButtonLocation.RIGHT2);
                }
                navigationView.initImageButton(ButtonType.BACK, ButtonLocation.LEFT);
                navigationView.setButtonImage(ButtonType.SETTING, R.drawable.s2i_home_settings);
                navigationView.setButtonVisibility(ButtonType.SETTING, View.VISIBLE);
                navigationView.setButtonImage(ButtonType.BACK, R.drawable.s2i_back);
                // The back button is hidden when this screen is the top-level activity.
                navigationView.setButtonVisibility(ButtonType.BACK, isTopLevelActivity() ? View.GONE : View.VISIBLE);
            } else {
                // Without a back button, settings take the left slot and flash the first right
                // slot.
                navigationView.initImageButton(ButtonType.SETTING, ButtonLocation.LEFT);
                navigationView.initImageButton(ButtonType.FLASH, ButtonLocation.RIGHT1);
            }

            // Flash off shows the closed icon; flash on shows the open icon only in debug builds,
            // otherwise the button is INVISIBLE and keeps its layout space.
            if (!Constants.isFlashEnabled()) {
                navigationView.setButtonImage(ButtonType.FLASH, R.drawable.s2i_flash_close);
                navigationView.setButtonListener(ButtonType.FLASH, flashClickListener);
                navigationView.setButtonVisibility(ButtonType.FLASH, View.VISIBLE);
            } else if (GlobInfo.isDebug()) {
                navigationView.setButtonImage(ButtonType.FLASH, R.drawable.s2i_flash_open);
                navigationView.setButtonListener(ButtonType.FLASH, flashClickListener);
                navigationView.setButtonVisibility(ButtonType.FLASH, View.VISIBLE);
            } else {
                navigationView.setButtonVisibility(ButtonType.FLASH, View.INVISIBLE);
            }

            setupHelpButton();
            navigationView.hideUseLessButton();
            updateButtonColors();
        }
    }

    @Override
    public boolean isDetectPaused() {
        return false;
    }

    @Override
    public Rect getCropArea(int screenWidth, int screenHeight, OpenCVUtils openCVUtils) {
        // Stays 0 until the focus view has computed a crop rectangle.
        int shapeWidth = 0;
        if(((S2iDocFocusView) focusView).getCropRect() != null) {
            shapeWidth = ((S2iDocFocusView) focusView).getCropRect().width();
        }
        // Height is passed before width; the large branch uses 1200, 400 and 20, the same resize
        // and border values as the large detect parameters.
        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            return openCVUtils.getCropAreaRect(screenHeight, screenWidth,
                    GlobInfo.M_PREVIEWHEIGHT, shapeWidth, 420, 636, 30, new Rect());
        } else {
            return openCVUtils.getCropAreaRect(screenHeight, screenWidth,
                    GlobInfo.M_PREVIEWHEIGHT, shapeWidth, 400, 1200, 20, new Rect());
        }
    }

    @Override
    public int getZoomFor(ViewCallback callback) {
        int bestZoom = Constants.computeZoomRatio(callback);
        int boxWidth = Constants.getFocusBoxWidth();
        // Scales the best zoom by box width over doc size and rounds half up: bestZoom 20, doc
        // size 1200, box 400 gives 20/3 = 6.67, plus 0.5, truncated to 7.
        int currentZoom = (int) (bestZoom / (((float) Constants.getDocScaledSize()) / (float) boxWidth) + 0.5f);
        return currentZoom;
    }

    @Override
    protected void uploadResult(String base64, SlaviDetectResult rawResult, List<Float> debugImageRect, OpenCVDetectResult opencvResult, boolean validate, String focus, boolean checkText, String code) {
        // Prefixes the payload so the host receives a data URI rather than bare base64.
        base64 = "data:image/bmp;base64," + base64;
        int codeType = GlobInfo.getConfigValue("s2i_doc_small_size", true) ? 27 : 8;
        host.onDetectionResult(base64, rawResult, debugImageRect, opencvResult, validate, focus, codeType, true, code);
    }

    @Override
    public BaseScanMode getScanModeByIndex(int index, ArrayList<BaseScanMode> scanModes) {
        super.getScanModeByIndex(index, scanModes);
        // Finds this mode in the list; index 0 picks the next mode and 1 the previous, clamped to
        // the list bounds.
        if (scanModes.size() > 0) {
            int nextIndex = 0;
            for (int pos = 0; pos < scanModes.size(); pos++) {
                ScanModel model = scanModes.get(pos).getScanModel();
                if (model != this.getScanModel()) {
                    continue;
                }
                if (index == 0) {
                    nextIndex = pos + 1;
                } else if (index == 1) {
                    nextIndex = pos - 1;
                }

                // At the last position, index 0 gives pos + 1 = size, which clamps back to this
                // mode; if this mode is absent, nextIndex stays 0 and the first mode is returned.
                if (nextIndex >= scanModes.size()) {
                    nextIndex = scanModes.size() - 1;
                } else if (nextIndex < 0) {
                    nextIndex = 0;
                }
                break;
            }
            return scanModes.get(nextIndex);
        }
        // An empty list falls back to a new macro mode built with this mode's host, back-button
        // flag and callback.
        return new MacroScanMode(host, showBackButton, callback);
    }

    @Override
    protected void onDetectBlockValues(int[] detect_block_values) {
    }

    @Override
    public BaseScanMode switchScanMode(float currentX, int offset, CustomViewL customViewL, ArrayList<BaseScanMode> scanModes,
                                   float minL2, float maxL2, float minL1, float maxL1,
                                   float minR1, float maxR1, float minR2, float maxR2,
                                   float macroMin, float macroMax,
                                   float unicodeMin, float unicodeMax,
                                   float colorMin, float colorMax) {
        super.switchScanMode(currentX, offset, customViewL, scanModes, minL2, maxL2, minL1, maxL1, minR1, maxR1, minR2, maxR2, macroMin, macroMax, unicodeMin, unicodeMax, colorMin, colorMax);
        int index = indexOfScanModel(scanModes, ScanModel.ENUM_SCAN_STATE_DOC);
        int moduleCount = Constants.getFocusModuleCount();
        // number of positions to scroll; 0 means the touch hit no neighbouring mode
        int step = 3;
        // The left threshold is center minus offset and the right is center plus half the offset;
        // touches between them return null.
        if (currentX < GlobInfo.M_NSCREENWIDTH / 2.0f - offset) {
            // The higher this mode's index, the more left positions can be reached: at index 4, a
            // touch in the L1 range gives step 2 and selects the mode at index 2.
            if (index > 2) {
                if (currentX >= minL2 && currentX <= maxL2) {
                    step = 3;
                } else if (currentX >= minL1 && currentX <= maxL1) {
                    step = 2;
                } else if (currentX >= minR1 && currentX <= maxR1) {
                    step = 1;
                } else {
                    step = 0;
                }
            } else if (index > 1) {
                if (currentX >= minL2 && currentX <= maxL2) {
                    step = 2;
                } else if (currentX >= minL1 && currentX <= maxL1) {
                    step = 1;
                } else {
                    step = 0;
                }
            } else if (index > 0 && currentX >= minL2 && currentX <= maxL2) {
                step = 1;
            } else {
                step = 0;
            }

            if (step != 0) {
                // Moving left selects index - step, and the strip scrolls right by the same number
                // of positions.
                ScanModel model = getScanModeAt(scanModes, index - step);
                BaseScanMode mode = findScanMode(model, scanModes);
                customViewL.scrollRight(step);
                return mode;
            }
        } else if (currentX > GlobInfo.M_NSCREENWIDTH / 2.0f + offset / 2.0f) {
            // For the first three positions, one step right is allowed only when enough modules
            // exist beyond this one.
            if (index == 0) {
                if (moduleCount > 1 && (currentX >= minL1 && currentX <= maxL1)) {
                    step = 1;
                } else {
                    step = 0;
                }
            } else if (index == 1) {
                if (moduleCount > 2 && (currentX >= minR1 && currentX <= maxR1)) {
                    step = 1;
                } else {
                    step = 0;
                }
            } else if (index == 2) {
                if (moduleCount > 3 && (currentX >= minR2 && currentX <= maxR2)) {
                    step = 1;
                } else {
                    step = 0;
                }
            } else if (moduleCount <= 4) {
                step = 0;
            } else if (currentX >= macroMin && currentX <= macroMax) {
                step = 1;
            } else if (currentX >= unicodeMin && currentX <= unicodeMax) {
                step = 2;
            } else if (!(currentX > colorMin && currentX <= colorMax)) {
                step = 0;
            }

            if (step != 0) {
                // Moving right selects index + step and scrolls the strip left by the same amount.
                ScanModel model = getScanModeAt(scanModes, index + step);
                BaseScanMode mode = findScanMode(model, scanModes);
                customViewL.scrollLeft(step);
                return mode;
            }
        }
        // Null tells the caller no switch happened.
        return null;
    }

    @Override
    public void onModeSwitched(int currentState) {
        // The given state is stored as this mode's zoom, which setupZoomSeekBar later reads back.
        GlobInfo.setConfigValue(GlobInfo.S2I_DOC_ZOOM, currentState);
    }

    @Override
    public void setupZoomSeekBar() {
        super.setupZoomSeekBar();
        // Shows the minimum zoom and the stored doc zoom, falling back to the current zoom when
        // none is stored.
        scanView.setZoomText(String.valueOf(zoomMin),
                String.valueOf(GlobInfo.getConfigValue(GlobInfo.S2I_DOC_ZOOM, zoomCurrent)));
    }

    @Override
    protected String encodeBase64(byte[] imageData, int width, int height) {
        // Height is passed before width, with the configured JPEG compression.
        String base64 = openCVUtils.convertImagePixelBase64(imageData, height, width, Constants.getEffectiveJpegCompress(), 1);
        return base64;
    }
}
