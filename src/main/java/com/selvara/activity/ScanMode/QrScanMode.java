/*
 * Runs the QR scanning mode of the camera screen. It builds a QrView and QrFocusView, wires the
 * light toggle and the navigation buttons, and handles drag gestures that switch to a neighbouring
 * scan mode. Preview frames reach startDetect, where the decoding flag lets only one background
 * DecodeTask run at a time. The task crops a centred square from the frame, rotates it, decodes it
 * with the HMS scan kit (falling back to ZXing when that call throws) and reports whether the
 * image is dark. Back on the UI thread, onPostExecute shows or hides the light button, sends any
 * text to the host, a web page, a text page or an error dialog, and then clears the flag.
 */
package com.selvara.activity.ScanMode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.selvara.activity.S2iBarcodeActivity;
import com.selvara.activity.S2iWebViewActivity;
import com.selvara.activity.ViewCallback;
import com.selvara.camera.FocusView;
import com.selvara.camera.QrFocusView;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.util.Base64Utils;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;
import com.selvara.view.CustomViewL;
import com.selvara.view.scan.NavigationSettingView;
import com.selvara.view.scan.QrView;

import java.util.ArrayList;
import java.util.List;

public class QrScanMode extends BaseScanMode {
    /**
     * Static, so one dialog is shared by all instances; prepareNavigation only shows it while this
     * is null, and dismissUnsupportedDialog sets it back to null so a later entry can show it
     * again.
     */
    private static AlertDialog unsupportedDialog;
    protected static final String TAG7 = "e";

    // Flag to avoid re-entrant preview data processing
    // true: already in decoding; skip new preview data
    // false: safe to start new decoding
    private boolean decoding = false;

    /**
     * The last task started; startDetect creates a new one only when this is null or has reached
     * FINISHED.
     */
    private DecodeTask decodeTask;

    /**
     * initNavigation runs right after the base constructor and assigns scanView and focusView, so
     * both are non-null once construction ends.
     */
    public QrScanMode(ScanHost host, boolean showBackButton, ViewCallback callback) {
        super(host, showBackButton, callback);
        initNavigation();
    }


    /**
     * Places the light button relative to focusView; it returns early while there is no focus view
     * to measure against.
     */
    private void updateLightPosition() {
        if (focusView == null) return;
        ((QrView) scanView).setLightPosition(focusView);
    }

    /**
     * Handles the QR light toggle and remembers its state
     */
    private void onLightToggled(CompoundButton buttonView, boolean isChecked) {
        // The state also goes into the shared GlobInfo.QR_OPEN_LIGHT, which onDetectEnabled reads
        // to keep the light button visible while the flash is on.
        if (isChecked) {
            callback.openFlash();
            GlobInfo.QR_OPEN_LIGHT = true;
        } else {// switched off
            callback.closeFlash();
            GlobInfo.QR_OPEN_LIGHT = false;
        }
    }

    @Override
    public boolean[] prepareNavigation() {
        // Each entry into the mode hides the hint, turns the flash off and sets the zoom to
        // QR_ZOOM, the same value getScanState reports.
        super.prepareNavigation();
        showHint(null, false);
        callback.closeFlash();

        callback.setZoom(Constants.QR_ZOOM);

        // For Cruise devices, show dialog immediately after entering scan mode
        if ("CRUISE".equals(Constants.getDeviceModel())) {
            // With decoding set, startDetect returns early for every frame, so no decode starts on
            // this model; only DecodeTask's onPostExecute or onAlertConfirmed clear the flag.
            decoding = true;
            // The null check keeps a second dialog from stacking when the mode is entered again
            // while one is still open.
            if (unsupportedDialog == null) {
                showUnsupportedDialog(context);
            }
        }
        return new boolean[]{false, false};
    }

    @Override
    protected void setupNavigationButtons() {
        super.setupNavigationButtons();
        
        if (navigationView != null) {
            navigationView.reset();

            // With a back button, BACK takes the left slot and SETTING moves to RIGHT1; without
            // one, SETTING takes the left slot.
            if (showBackButton) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
                // Hide BACK button for top-level activities; show otherwise
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.BACK, isTopLevelActivity() ? View.GONE : View.VISIBLE);
            } else {
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
            }

            // This runs after the branch above, so the scan-settings switch has the final say over
            // the SETTING button's visibility.
            if (Constants.isScanSettings()) {
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
            } else {
                navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.GONE);
            }
            navigationView.hideUseLessButton();
        }
        
        // Update button colors after setting up all buttons
        updateButtonColors();
    }

    @Override
    public void setSkipDetectEnabled(boolean isChecked) {
        // isChecked is ignored: in QR mode the skip-detect checkbox is hidden whatever the value.
        if (scanView != null) {
            scanView.setSkipDetectCheckBoxVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCameraEvent(int eventType) {
        // Only logs the event; the result is false for every event type.
        super.onCameraEvent(eventType);
        RLog.i(TAG7, "initZoomAndFlash " + eventType);
        return false;
    }

    @Override
    public FocusView getFocusView() {
        return focusView;
    }


    @Override
    public int getScanState() {
        return Constants.QR_ZOOM;
    }

    @Override
    public String getScanTitle() {
        super.getScanTitle();
        return context.getString(R.string.s2i_scan_mode_qr);
    }

    @Override
    public BaseScanMode.ScanModel getScanModel() {
        return BaseScanMode.ScanModel.ENUM_SCAN_STATE_QRCODE;
    }

    @Override
    public int getCameraState() {
        return 3;
    }

    @Override
    public void startDetect(byte[] imageByteData, long timeMillisecond, int previewWidth, int previewHeight, int zoomIndex,
                           boolean _updateCameraZoomIndex, List<Float> preZoomData, float _predictedIso) {
        RLog.i(TAG7, "handlePreviewImageData " + decoding);

        // The drop path also calls setSkipPreviewDetect(false), just as the failure path below
        // does.
        if (decoding) {
            // Drop concurrent preview processing to avoid parallel decodes.
            callback.setSkipPreviewDetect(false);
            return;
        }
        decoding = true;
        // 启动异步解码，避免在预览回调线程里做重 CPU 活
        try {
            // If a task exists and is not yet FINISHED, no new task starts, but decoding stays
            // true until that task's onPostExecute clears it.
            if (decodeTask == null || decodeTask.getStatus() == AsyncTask.Status.FINISHED) {
                decodeTask = new DecodeTask(this, imageByteData, previewWidth, previewHeight);
                decodeTask.execute();
            }
        } catch (Exception e) {
            // Restoring the flag here lets later frames start a decode even though this one failed
            // to launch.
            e.printStackTrace();
            // 保险：若异常则恢复标志
            decoding = false;
            callback.setSkipPreviewDetect(false);
        }
    }

    @Override
    public void onDetectDone(SlaviDetectResult result) {
        // Only logs; QR results come from DecodeTask, not through this callback.
        Log.d(TAG7, "addAssistInfo: uu");
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();
        // The views are only created here; initLayout later attaches them to the preview layout.
        scanView = new QrView(context);
        focusView = new QrFocusView(context);
        ((QrFocusView)focusView).setButtonName(context.getString(R.string.s2i_scan_mode_qr));
        ((QrView)scanView).setLightChangeListener(this::onLightToggled);
        // Queued with post instead of called directly, so the light button is placed later on the
        // UI thread rather than during construction.
        scanView.post(this::updateLightPosition);
        setupNavigationButtons();
    }

    @Override
    protected void hideGifView() {
        // Only logs: QR mode shows no tip gif, and showHelpGif below is likewise a log-only stub.
        Log.d(TAG7, "initTipGif: hel");
    }

    @Override
    public synchronized void showHelpGif(Context getActivity, int iType) {
        Log.d(TAG7, "showGifTip: dfjkd");
    }

    @Override
    public void onDetectEnabled(boolean enabled) {
        // A dark frame shows the light button; a bright one hides it only while the light is off,
        // so an active flash can still be switched off.
        if (enabled) {
            ((QrView) scanView).setLightVisibility(View.VISIBLE);
        } else {
            if (!GlobInfo.QR_OPEN_LIGHT) {
                ((QrView) scanView).setLightVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initLayout(RelativeLayout superView) {
        // Removing a view before adding it again keeps addView from failing on a child that
        // already has a parent. The indexes put scanView above focusView; superView must already
        // hold at least two children, or the first addView throws IndexOutOfBoundsException.
        if (focusView != null) {
            if (focusView.getParent() == superView) {
                superView.removeView(focusView);
            }
            focusView.setVisibility(View.VISIBLE);
            superView.addView(focusView, 2);
        }
        if (scanView != null) {
            // Only the scanView attach is guarded; an error is logged and the state change below
            // still runs.
            try {
                if (scanView.getParent() == superView) {
                    superView.removeView(scanView);
                    RLog.i("允许LupeScan:removeView-focusView");
                }
                scanView.setVisibility(View.VISIBLE);

                superView.addView(scanView, 3);

                scanView.setHintVisible(View.GONE);
                hideGifView();
            } catch (Exception e) {
                RLog.e(TAG7, "addFocusViewToSuperview: error", e);
            }
        }
        onDetectStateChanged(false);
    }


    /**
     * 手势拖动切换镜头模式，根据触摸位置所在的范围决定向左或向右切换的步数
     *
     * @return 切换到的模式，未切换时为 null
     */
    @Override
    public BaseScanMode switchScanMode(float moveSpeedFactor, int zoomDistanceOffset, CustomViewL view, ArrayList<BaseScanMode> existCameraModes, float fZoomSpan1to35, float fZoomSpan36to75, float fZoomSpan76to170, float fZoomSpan171to200, float fZoomSpan201to270, float fZoomSpan271to295,
                                   float fZoomSpan296to340, float fZoomSpan341to405, float fZoomSpan406to500, float fZoomSpan501to570, float fZoomSpan571to600, float fZoomSpan601to635, float fZoomSpan636to700, float fZoomSpan701to735) {
        // The base result is discarded; this mode works out its own target below.
        super.switchScanMode(moveSpeedFactor, zoomDistanceOffset, view, existCameraModes, fZoomSpan1to35, fZoomSpan36to75, fZoomSpan76to170, fZoomSpan171to200, fZoomSpan201to270, fZoomSpan271to295, fZoomSpan296to340, fZoomSpan341to405, fZoomSpan406to500, fZoomSpan501to570, fZoomSpan571to600, fZoomSpan601to635, fZoomSpan636to700, fZoomSpan701to735);

        BaseScanMode model = null;
        int numberOfStepsToMove = 0;

        // The switch works on positions in existCameraModes, so the result depends on the order of
        // that list.
        int iModelIndex = indexOfScanModel(existCameraModes, ScanModel.ENUM_SCAN_STATE_QRCODE);
        int focusViewCount = Constants.getFocusModuleCount();
        // The touch x is compared to bands around the screen centre: with a width of 1080 and an
        // offset of 100, x below 440 scrolls left and x above 590 scrolls right, while x between
        // them does nothing.
        if (moveSpeedFactor < (GlobInfo.M_NSCREENWIDTH / 2.0f - zoomDistanceOffset)) {//向左卷动
            // At index 2 or above, a left move can go back 2 steps (first span pair) or 1 step
            // (second pair); at index 1 only the first pair applies, for 1 step; at index 0
            // nothing moves.
            if (iModelIndex > 1) {
                if (moveSpeedFactor >= fZoomSpan1to35 && moveSpeedFactor <= fZoomSpan36to75) {
                    numberOfStepsToMove = 2;
                } else if (moveSpeedFactor >= fZoomSpan76to170 && moveSpeedFactor <= fZoomSpan171to200) {
                    numberOfStepsToMove = 1;
                }
            } else if (iModelIndex > 0) {
                if (moveSpeedFactor >= fZoomSpan1to35 && moveSpeedFactor <= fZoomSpan36to75) {
                    numberOfStepsToMove = 1;
                }
            }
            // For example, iModelIndex 2 with x inside the first span pair gives 2 steps, target
            // index 0, and the view scrolls right by 2.
            if (numberOfStepsToMove != 0) {
                ScanModel scanModel = getScanModeAt(existCameraModes, iModelIndex - numberOfStepsToMove);
                model = findScanMode(scanModel, existCameraModes);
                view.scrollRight(numberOfStepsToMove);
            }
        } else if (moveSpeedFactor > (GlobInfo.M_NSCREENWIDTH / 2.0f + zoomDistanceOffset / 2.0f)) {//向右卷动
            // How far a right move may go depends on the focus module count: from index 0 it needs
            // a count above 1, from index 1 above 2, and from later positions above 3, where the
            // span pair that matches picks 1 to 4 steps.
            if (iModelIndex == 0) {
                if (focusViewCount > 1 && moveSpeedFactor >= fZoomSpan76to170 && moveSpeedFactor <= fZoomSpan171to200) {
                    numberOfStepsToMove = 1;
                }
            } else if (iModelIndex == 1) {
                if (focusViewCount > 2 && moveSpeedFactor >= fZoomSpan201to270 && moveSpeedFactor <= fZoomSpan271to295) {
                    numberOfStepsToMove = 1;
                }
            } else {
                if (focusViewCount > 3) {
                    if (moveSpeedFactor >= fZoomSpan296to340 && moveSpeedFactor <= fZoomSpan341to405) {
                        numberOfStepsToMove = 1;
                    } else if (moveSpeedFactor >= fZoomSpan406to500 && moveSpeedFactor <= fZoomSpan501to570) {
                        numberOfStepsToMove = 2;
                    } else if (moveSpeedFactor >= fZoomSpan571to600 && moveSpeedFactor <= fZoomSpan601to635) {
                        numberOfStepsToMove = 3;
                    } else if (moveSpeedFactor >= fZoomSpan636to700 && moveSpeedFactor <= fZoomSpan701to735) {
                        numberOfStepsToMove = 4;
                    }
                }
            }
            // The target is iModelIndex plus the step count, and the view scrolls left by the same
            // count.
            if (numberOfStepsToMove != 0) {
                ScanModel scanModel = getScanModeAt(existCameraModes, iModelIndex + numberOfStepsToMove);
                model = findScanMode(scanModel, existCameraModes);
                view.scrollLeft(numberOfStepsToMove);
            }
        }
        // null when the touch fell in the central band or no span pair matched.
        return model;
    }

    /**
     * 切换镜头模式
     */
    @Override
    public BaseScanMode getScanModeByIndex(int direction, ArrayList<BaseScanMode> vecModes) {
        super.getScanModeByIndex(direction, vecModes);
        int targetIndex = 0;
        BaseScanMode item = null;
        // For example, with three modes and QR at index 2, direction 0 gives 3, which is clamped
        // to 2, so QR itself is returned.
        if (vecModes.size() > 0) {
            for (int scanModeIndex = 0; scanModeIndex < vecModes.size(); scanModeIndex++) {
                if (vecModes.get(scanModeIndex).getScanModel() == getScanModel()) {
                    // Direction 0 moves forward and 1 moves back; any other value leaves
                    // targetIndex at 0. The first mode is also returned when QR is not in the
                    // list.
                    if (direction == 0) {
                        targetIndex = scanModeIndex + 1;
                    } else if (direction == 1) {
                        targetIndex = scanModeIndex - 1;
                    }
                    if (targetIndex >= vecModes.size()) {
                        targetIndex = vecModes.size() - 1;
                    } else if (targetIndex < 0) {
                        targetIndex = 0;
                    }
                    break;
                }
            }
            return vecModes.get(targetIndex);
        } else {
            RLog.i(TAG7, "nNextModelIndex=" + targetIndex);
            {
                for (BaseScanMode mode : vecModes) {
                    if (mode.getScanModel() == getScanModel()) {
                        item = mode;
                        break;
                    }
                }
            }
            return item == null ? vecModes.get(0) : item;
        }
    }

    @Override
    public void onModeSwitched(int direction) {
    }

    @Override
    public boolean showHint(Integer resId, boolean hideAfter) {
        return false;
    }

    /**
     * Static so it can serve as the OK button's listener; clearing the field lets
     * prepareNavigation show the dialog again.
     */
    private static void dismissUnsupportedDialog(View view) {
        unsupportedDialog.dismiss();
        unsupportedDialog = null;
    }

    private static void showUnsupportedDialog(Context context) {
        // Inflating against a throwaway RelativeLayout parent without attaching lets the layout's
        // root params be resolved; only the rl_exit subtree is used.
        RelativeLayout alertDialogView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.dialog_s2i_exit_confirm,  new RelativeLayout(context),false)
                .findViewById(R.id.rl_exit);
        unsupportedDialog = new AlertDialog.Builder(context).create();
        // The dialog is shown first and then given the inflated view as its content.
        unsupportedDialog.show();
        unsupportedDialog.setContentView(alertDialogView);
        // With both cancel paths off, the OK button is the only way to close the dialog.
        unsupportedDialog.setCanceledOnTouchOutside(false);
        unsupportedDialog.setCancelable(false);
        // 隐藏取消按钮
        Button okButton = alertDialogView.findViewById(R.id.grain_tip_btn_ok);
        LinearLayout cancelLayout = alertDialogView.findViewById(R.id.btn_cancel_layout);
        cancelLayout.setVisibility(View.GONE);
        TextView messageView = alertDialogView.findViewById(R.id.location_tip_tv_msg);
        messageView.setText("此设备不支持扫一扫功能");
        okButton.setText(R.string.s2i_btn_confirm);
        okButton.setOnClickListener(QrScanMode::dismissUnsupportedDialog);
    }

    @Override
    public void onScanTouch(MotionEvent event, RelativeLayout cameraPreviewLayout, int what) {
        super.onScanTouch(event, cameraPreviewLayout, what);
        // Any touch on the preview hides the hint, after the base class has handled the touch.
        if (scanView != null) {
            scanView.setHintVisible(View.GONE);
        }
    }

    /**
     * Decodes one preview frame off the preview thread. AsyncTask publishes the fields set in
     * doInBackground to onPostExecute, which reads resultText and barcodeType.
     */
    private static class DecodeTask extends AsyncTask<String, Void, Boolean> {
        private final BaseScanMode hostMode;
        String barcodeType;
        private final byte[] previewData;
        private final int previewWidth;
        private final int previewHeight;
        private String resultText;
        /**
         * Set only on the ZXing fallback path; it stays null when the HMS call succeeds.
         */
        com.google.zxing.Result zxingResult;

        DecodeTask(BaseScanMode scanMode, byte[] data, int width, int height) {
            this.hostMode = scanMode;
            this.previewData = data;
            this.previewWidth = width;
            this.previewHeight = height;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Convert preview data to a bitmap and crop it to the focus area
            Bitmap bmp = ImageUtil.previewDataToBitmap(previewData, previewWidth, previewHeight);
            // A null bitmap returns false with resultText empty, so onPostExecute treats the frame
            // as bright and restarts the preview callback.
            if (bmp == null) return false;
            // The crop frame is a square in screen coordinates, centred on the screen: with a
            // 1080x2340 screen and a preview height of 600, qrSize is 660 and the rect is (210,
            // 840, 870, 1500).
            int qrSize = (int) (hostMode.focusView.getPreviewHeight() * 1.1); // 1.1: make the detection area wider
            Rect frameSize = new Rect(
                            (GlobInfo.M_NSCREENWIDTH - qrSize) / 2, (GlobInfo.M_NSCREENHEIGHT - qrSize) / 2,
                            (GlobInfo.M_NSCREENWIDTH + qrSize) / 2, (GlobInfo.M_NSCREENHEIGHT + qrSize) / 2);
            // The crop is taken before the 90 degree rotation, so frameSize is given in the same
            // screen orientation as GlobInfo's width and height.
            Bitmap scaled = ImageUtil.cropBitmap(bmp, ImageUtil.getCropRect(bmp.getWidth(), bmp.getHeight(),
                    GlobInfo.M_NSCREENWIDTH, GlobInfo.M_NSCREENHEIGHT, frameSize));
            scaled = ImageUtil.rotateBitmap(scaled, 90); // Rotate to match camera orientation
            try {
                // Try Huawei scan kit first
                HmsScan[] scanResult = ScanUtil.decodeWithBitmap(hostMode.context, scaled, null);
                // Only the first result is used; scan types not listed in the switch leave
                // barcodeType null.
                if (scanResult != null && scanResult.length != 0) {
                    resultText = scanResult[0].originalValue;
                    switch (scanResult[0].scanType) {
                        case -1:
                            barcodeType = "UNKNOWN";
                            break;
                        case 1:
                            barcodeType = "QR_CODE";
                            break;
                        case 128:
                            barcodeType = "BAR_CODE";
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                // Fallback to ZXing if Huawei decode fails
                zxingResult = Base64Utils.decodeQrCode(scaled, true);
                // ZXing runs only when the HMS call throws; an empty HMS result gets no fallback.
                if (zxingResult != null) {
                    resultText = zxingResult.getText();
                    barcodeType = zxingResult.getBarcodeFormat().name();
                    RLog.i(TAG7, "decodeQR " + zxingResult.getBarcodeFormat());
                    RLog.i(TAG7, "decodeQR " + zxingResult.getText());
                }
            }
            // The result decides whether the light button is shown
            return ImageUtil.isDarkImage(scaled);
        }

        @Override
        protected void onPostExecute(Boolean dark) {
            // The dark flag from doInBackground decides whether the light button is shown, even
            // when no code was found.
            hostMode.onDetectEnabled(dark);
            if (!TextUtils.isEmpty(resultText)) {
                // With trace_callback on, the text and barcodeType go straight to the host, and
                // the list check and navigation below are skipped.
                if (GlobInfo.getConfigValue("trace_callback", false)) {
                    hostMode.host.onDetectionResult(resultText, null, null,
                            null, false, barcodeType, 24, true, null);
                } else {
                    // A positive status allows the code; -1 shows the whitelist message, and any
                    // other value of 0 or below shows the blacklist message.
                    int n = Constants.checkQrCodeListStatus(Constants.getSoftware(), resultText);
                    RLog.i(TAG7, "checkQrCodeWhiteBlackList ret: " + n);
                    if (n > 0) {
                        if (resultText.startsWith("http://") || resultText.startsWith("https://")) {//网页网址
                            hostMode.context.startActivity(new Intent(hostMode.context, S2iWebViewActivity.class)
                                    .putExtra("webSiteTitle", R.string.s2i_qr_scan_title).putExtra("webSiteUrl", resultText));
                        } else {//跳转到文本条码结果显示页面
                            Bundle extras = new Bundle();
                            extras.putString("qrContent", resultText);
                            hostMode.context.startActivity(new Intent(hostMode.context, S2iBarcodeActivity.class).putExtras(extras));
                        }
                    } else {
                        String msg = hostMode.context.getString(R.string.s2i_qrcode_blacklist_blocked);
                        if (n == -1) {
                            msg = hostMode.context.getString(R.string.s2i_qrcode_whitelist_blocked);
                        }
                        // The preview stays stopped while this dialog is up; onAlertConfirmed
                        // resumes it.
                        GlobInfo.createLoupeTipDialog2(hostMode.context,
                                hostMode.context.getString(R.string.s2i_dialog_error_title),
                                msg, this::onAlertConfirmed);
                    }
                }
            } else {
                // No text was found, so the preview callback is restarted to deliver the next
                // frame.
                hostMode.callback.startPreviewCallback();
            }
            // The flag is cleared at the end of every run, but on the success paths the preview
            // callback is not restarted here.
            if (hostMode instanceof QrScanMode){
                ((QrScanMode) hostMode).decoding = false;
            }
        }

        /**
         * Clears the flag again and restarts the preview callback; this is the only restart after
         * a blocked code.
         */
        private void onAlertConfirmed() {
            RLog.i(TAG7, "Alert dialog confirm button clicked");
            if (hostMode instanceof QrScanMode){
                ((QrScanMode) hostMode).decoding = false;
                hostMode.callback.startPreviewCallback();
            }
        }
    }

}
