/*
 * Runs the scanning camera screen that concrete camera activities extend: it builds scan modes
 * from the client-init shooting modes, switches between them on swipe or tap, hands preview frames
 * to the current mode and sends its detection results to the decode service on worker threads. Two
 * callbacks match each response to a queued image entry, then open a result screen or report to
 * the SDK result interface. Shared flags, chiefly the static isRequesting and the per-instance
 * isSending and sendLocked, gate sending. onCreate binds views and starts the permission chain,
 * onResume rebuilds modes and UI, and client-init success applies device settings and may relaunch
 * another camera screen.
 */
package com.selvara.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.S2i.s2i.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.activity.ScanMode.DocScanMode;
import com.selvara.activity.ScanMode.HiddenQrScanMode;
import com.selvara.activity.ScanMode.LupeScanMode;
import com.selvara.activity.ScanMode.MacroScanMode;
import com.selvara.activity.ScanMode.MaskScanMode;
import com.selvara.activity.ScanMode.QrScanMode;
import com.selvara.activity.ScanMode.S2iQrcodeScanMode;
import com.selvara.activity.ScanMode.ScanHost;
import com.selvara.activity.ScanMode.SealCodeScanMode;
import com.selvara.callback.SelvaRaResult;
import com.selvara.callback.SelvaRaResultBase;
import com.selvara.callback.S2iDecodeResultType;
import com.selvara.camera.FocusView;
import com.selvara.camera2.S2iCamera2Activity;
import com.selvara.database.dao.PermissionTimeDto;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.eventbus.message.LocateErrorMessage;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.net.DecodeRequest;
import com.selvara.net.DeviceConfigUploader;
import com.selvara.net.DeviceUpdateRequest;
import com.selvara.net.DocumentDetailRequest;
import com.selvara.okhttp.android.base.model.DocumentDetail;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.model.DatagridDecoder;
import com.selvara.okhttp.nanogrid.model.Device;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.ShootingMode;
import com.selvara.okhttp.nanogrid.model.SoftwareShootingMode;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.util.Constants;
import com.selvara.util.DebugKeyHelper;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.StringUtils;
import com.selvara.util.ToastUtil;
import com.selvara.view.CustomViewL;
import com.selvara.view.LupeCoverView;
import com.selvara.view.scan.NavigationSettingView;

import app.database.HistoryDao;
import app.database.PermissionDao;
import base.ui.helper.CameraStateHelper;
import app.core.update.CacheCleaner;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionUtils;

/**
 * Abstract base whose rootLayout must be handed in through setParentView before onResume runs,
 * because updateModeIndicator removes and adds views on it without a null check and selectScanMode
 * skips mode attachment while it is null.
 */
public abstract class BaseS2iCameraActivity extends AbsBaseActivity
        implements CameraActivityCallback, View.OnClickListener, ScanHost, SensorEventListener {
    private static final String LOG_TAG = "BaseS2iCameraActivity";

    /**
     * Static, so one bitmap is shared by every instance; any instance's onDestroy recycles it and
     * sets it to null, after which no other holder may draw it.
     */
    public static Bitmap sharedBitmap;
    protected TextView locationTipMessage;
    /**
     * Set at the start of onDetectionResult so a second detection is ignored while one is in
     * flight; every callback path, the dialog cancel and each early return in onDetectionResult
     * clear it again.
     */
    protected boolean isSending = false;
    protected Bitmap lastFrame = null;
    protected BaseScanMode currentScanMode;
    /**
     * Counts code-0 nanogrid failures and code-525 datagrid failures against
     * Constants.getMaxDecodeErrorNum. It only grows in the callbacks and is set back to zero in
     * onResume, so the limit applies per visit to the screen.
     */
    protected int failureCount = 0;
    protected Size previewSize;
    protected int touchY = 0;
    protected ImageView histogramView;
    protected LinearLayout locationTipLayout;
    protected LinearLayout gpsTipLayout;
    protected RelativeLayout viewRoot;
    protected TextView locationTipTitle;
    protected Button gpsSettingButton;
    protected float zoomScale;
    /**
     * Stays 0 until onResume calls updateTakePicMode; setTakePicMode may overwrite it with any
     * value, and toggleTakePicture treats every value other than 1 as the setting being off.
     */
    protected int takePicMode = 0;
    protected boolean isScanning = false;
    private final CameraStateHelper viewHelper = new CameraStateHelper(this);
    /**
     * Handles responses of the datagrid decode sent by sendDetectRequestWithMode for modes 8, 25
     * and 27. Unlike nanogridCallback it contains no runOnUiThread call of its own.
     */
    private final HttpClientCallbackForAndroid decodeCallback = new HttpClientCallbackForAndroid<DatagridDecoder>() {
        @Override
        public void onSuccess(Object o, DatagridDecoder decoder) {
            DecodeRequest request = (DecodeRequest) o;
            // isRequesting is raised before the pending entry is looked up; the invalid-result
            // path lowers it again, but on a valid result it stays set while the result screen
            // opens, so canSendRequest keeps reporting busy.
            isRequesting = true;
            removeRequest();

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A null decoder, datagrid or data text counts as a failed validation: a toast is
            // shown and both sending flags are cleared so the next frame can be tried.
            if (decoder == null || decoder.getDatagrid() == null || decoder.getDatagrid().getDataText() == null) {
                ToastUtil.showToast(getString(R.string.s2i_face_validation_failed_title));
                BaseS2iCameraActivity.isRequesting = false;
                isSending = false;
                return;
            }
            try {
                // Looks for the entry whose image equals the request's image and removes it with
                // the entries before it.
                // imageBase64String is overwritten on every pass, so when nothing matches it ends
                // up holding the image of the last entry, and detectResultText keeps its previous
                // value. An entry with nothing after the separator gives an empty detect result.
                synchronized (pendingRequests) {
                    for (int i = 0; i < pendingRequests.size(); i++) {
                        String pending = pendingRequests.get(i);
                        imageBase64String = pending.split(SEPARATOR, -1)[0];
                        if (imageBase64String.equals(request.getBase64String())) {
                            detectResultText = pending.split(SEPARATOR, -1)[1];
                            // Entries up to the matched one belong to requests answered already or
                            // cancelled by removeRequest above.
                            pendingRequests.subList(0, i + 1).clear();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Builds the message the result screen reads. createTime and the datagrid timestamp
            // are dereferenced without null checks, so a response with a data text must carry
            // both; the date is formatted as yyyy-MM-dd in the default locale.
            Intent intent = new Intent();
            DocResultMessage resultMessage = new DocResultMessage();
            resultMessage.setCreateTime(decoder.getCreateTime().getTime());
            resultMessage.setProvince(decoder.getProvince());
            resultMessage.setCity(decoder.getCity());
            resultMessage.setContentType(decoder.getDatagrid().getContentType());
            resultMessage.setGlobalSerialNumber(Constants.joinEncodedIntegers(
                    decoder.getDatagrid().getClientId(), decoder.getDatagrid().getSerialNumber(),
                    decoder.getDatagrid().getProductId()));
            resultMessage.setBrandOwnerName(decoder.getDatagrid().getBrandOwnerName());
            resultMessage.setStrSubDate(new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault()).format(decoder.getDatagrid().getTimestamp()));
            resultMessage.setDataText(decoder.getDatagrid().getDataText());
            resultMessage.setId(decoder.getId());
            resultMessage.setImageBase64String(imageBase64String);
            resultMessage.setDetectResult(detectResultText);
            resultMessage.setGuoMiCertificate(decoder.getGuoMiCertificate());
            resultMessage.setLdBlockchain(decoder.getLdBlockchain());
            String decodeInfo = decoder.getImageQuality() + "_" + decoder.getNanoCount();
            resultMessage.setDecodeInfo(TextUtils.isEmpty(decodeInfo) ? "0_0" : decodeInfo);
            // Result code 2 opens the document success screen, switched to the certificate success
            // screen when a GuoMi certificate is present; every other code opens the document
            // failure screen.
            if (decoder.getResultCode() == 2) {
                intent.setClass(BaseS2iCameraActivity.this, S2iDocSuccessActivity.class);
                if (decoder.getGuoMiCertificate() != null) {
                    intent.setClass(BaseS2iCameraActivity.this, S2iGuomiSuccessActivity.class);
                }
            } else {
                intent.setClass(BaseS2iCameraActivity.this, S2iDocFailureActivity.class);
            }
            // Posted sticky before startActivity so the started screen can still pick up the
            // message when it subscribes, after this post has happened.
            EventBus.getDefault().postSticky(resultMessage);
            startActivity(intent);
        }

        @Override
        public void onFailure(int code, String message) {
            // Failure path: the error is recorded, both sending flags are cleared and the dialog
            // closed so scanning continues. Only code 525 counts toward the failure limit; other
            // codes are just recorded.
            GlobInfo.recordErrorMessage(code, message);
            isRequesting = false;
            isSending = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            int errorCode = 525;
            if (code == errorCode) {
                // Example with a limit of 3: the first two 525 responses only count, the third
                // opens the failure screen, and since failureCount is not lowered here any further
                // 525 before the next onResume opens it again.
                failureCount++;
                int threshold = Constants.getMaxDecodeErrorNum();
                if (failureCount >= threshold) {
                    Intent intent = new Intent();
                    // The sticky DocResultMessage is removed so the failure screen works from the
                    // intent extras, whose decode info is fixed to 0_0.
                    EventBus.getDefault().removeStickyEvent(DocResultMessage.class);
                    intent.putExtra("base64String", imageBase64String);
                    intent.putExtra("detectResult", detectResultText);
                    intent.putExtra("decodeInfo", "0_0");
                    intent.setClass(BaseS2iCameraActivity.this, S2iDocFailureActivity.class);
                    BaseS2iCameraActivity.this.startActivity(intent);
                }
            }
        }
    };
    protected FocusView focusView = null;
    protected CacheCleaner updateChecker = null;
    private HistoryDao historyStore;
    private boolean isS2iSdk;
    private DetectResultMessage detectResultMessage;
    private AlertDialog gpsDialog;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private CountDownTimer idleTimer;
    private TextView countdownText;
    private Timer exitTimer;
    private TimerTask exitTask;
    private NavigationSettingView navigationView;
    private GestureDetector gestureDetector;
    private String imageBase64String;
    private String detectResultText;
    private Button locationTipOkButton;
    private CountDownTimer overtimeTimer;
    private RelativeLayout rootLayout;
    private ImageView iconView;
    private ShapeRipple rippleView;
    /**
     * Starts true, so the first toggleFlash closes the flash and returns false; setupZoom may
     * replace the value from the scan mode's navigation state.
     */
    private boolean flashOn = true;
    /**
     * One counter shared by all five permission flows; every grant and every tip request resets it
     * to 0, and each denial handler reads and bumps it.
     */
    private int permissionRetryCount = 0;
    private CustomViewL modeViewPager;
    private PermissionDao permissionDao;
    /**
     * False while paused or while the cache clean started in checkUpdateVersion runs;
     * isDetectionAllowed and showDecodeResult check it, and onResume, resumeSending and setActive
     * set it.
     */
    private boolean isActive = true;
    /**
     * Set only through resumeSending; while true, canSendRequest reports busy and onSensorChanged
     * ignores readings.
     */
    private boolean sendLocked = false;
    private LupeCoverView lupeCoverView;
    private LocationManager locationManager;
    /**
     * Stored by resumeSending; when true, checkUpdateVersion starts the cache clean only if
     * CacheCleaner reports the cache ready.
     */
    private boolean retryFlag = false;
    /**
     * True while the invalid-GPS dialog from onDetectionResult is up; it blocks isDetectionAllowed
     * and sensor handling until dismissGpsDialog clears it.
     */
    private boolean gpsInvalidShown = false;
    private Dialog progressDialog;
    /**
     * Set by a 401 in onFailure; it makes showGpsDialog show the token-expired text with a login
     * button instead of a plain dismiss. onLoginClick clears it only when login is not forced.
     */
    private boolean tokenExpired = false;
    /**
     * Queue of image-to-detection pairs, each stored as data + SEPARATOR + detection text. Worker
     * threads append and the callbacks search and trim it, all synchronized on the list itself.
     */
    private final List<String> pendingRequests = new ArrayList<>();
    /**
     * Created without a Handler, so onChange is not tied to the UI thread; scheduleRefresh moves
     * the work there. onStart registers it only when location checks are on.
     */
    private final ContentObserver locationObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            scheduleRefresh();
        }
    };
    protected int flashState;
    protected int zoomValue;
    /**
     * Modes currently offered, in ascending camera-state order and rebuilt by setupScanModes.
     * Indices match the indicator items in modeViewPager, which the gesture handler relies on.
     */
    private final ArrayList<BaseScanMode> scanModes = new ArrayList<>();
    /**
     * Every mode object created so far; setupScanModes reuses entries whose camera state matches a
     * shooting mode id, and onDestroy cancels the help timer of each.
     */
    private final ArrayList<BaseScanMode> scanModesCache = new ArrayList<>();
    private View rootView;
    /**
     * Handles nanogrid decode responses sent by sendDetectRequest. All success work runs inside
     * runOnUiThread because it touches views, dialogs and currentScanMode.
     */
    HttpClientCallbackForAndroid nanogridCallback = new HttpClientCallbackForAndroid<NanogridDecodersResponseModel>() {

        @Override
        public void onSuccess(Object request, NanogridDecodersResponseModel resp) {
            runOnUiThread(() -> {
                DecodeRequest mDecodeRequest = (DecodeRequest) request;
                removeRequest();
                // Timing is tracked only when decoding runs in parallel or a slow response was
                // already seen. Example: a request stamped at 10 000 ms answered at 12 500 ms is 2
                // 500 ms old, over 2 000, so slowDecode becomes true and showProcessingDialog
                // stops showing the dialog; a later answer within 2 000 ms turns it back off.
                if (Constants.isParallelDecoding() || slowDecode) {
                    if (System.currentTimeMillis() - mDecodeRequest.getTimeMillis() > 2000) {
                        slowDecode = true;
                    } else {
                        slowDecode = false;
                    }
                }
                try {
                    // Example: with entries for images A, B and C queued and this response
                    // carrying B, the loop stops at index 1 and clears A and B, leaving C for its
                    // own response.
                    synchronized (pendingRequests) {
                        for (int i = 0; i < pendingRequests.size(); i++) {
                            String pending = pendingRequests.get(i);
                            imageBase64String = pending.split(SEPARATOR, -1)[0];
                            if (imageBase64String.equals(mDecodeRequest.getBase64String())) {
                                detectResultText = pending.split(SEPARATOR, -1)[1];
                                // Entries up to the matched one belong to requests answered already or
                                // cancelled by removeRequest above.
                                pendingRequests.subList(0, i + 1).clear();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The scan mode title is recorded in config and the mode's hint reset before the
                // result code is inspected, so this happens for every response.
                GlobInfo.setConfigValue("big_data_scan_mode_name", currentScanMode.getScanTitle());
                currentScanMode.showHint(null, true);

                // When shouldImproveUpload returns true the response is dropped: flags are cleared
                // and the dialog closed without any result, so the next capture goes out with the
                // stricter settings it turned on.
                if (shouldImproveUpload(resp.getFalseEpicValue())) {
                    isRequesting = false;
                    isSending = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    return;
                }
                // With error results ignored, handleDecodeSuccess acts only on code 2 and
                // otherwise restarts preview; the flags and dialog are reset here afterwards in
                // both cases.
                if (Constants.isIgnoreErrorResult()) {
                    handleDecodeSuccess(resp);
                    isRequesting = false;
                    isSending = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    return;
                }
                // Code 0 is a failed decode. Without keepCapturing no processing dialog was shown
                // for this send, so the result is dropped after clearing the flags.
                if (resp.getResultCode() == 0) {
                    if (!keepCapturing) {
                        BaseS2iCameraActivity.isRequesting = false;
                        isSending = false;
                        return;
                    }
                    RLog.w(LOG_TAG, "nanogridDecode resultCode 0");
                    // In trace_callback mode failures are not counted, so the count stays where it
                    // was and, with a positive limit, every code-0 response takes the image-poor
                    // path.
                    if (!GlobInfo.getConfigValue("trace_callback", false)) {
                        failureCount++;
                    }
                    int count = failureCount;
                    int maxFailures = Constants.getMaxDecodeErrorNum();
                    // Example with a limit of 3: the first and second code-0 responses show the
                    // image-poor toast and restart preview; the third reaches the result branch,
                    // either the in-app failure screen or the SDK report.
                    if (count < maxFailures) {
                        handleImagePoor(true, false);
                    } else if (Constants.shouldHandleResult()) {
                        currentScanMode.onDebugToggled(false);
                        currentScanMode.onZoomProgress(0, 0);
                        BaseS2iCameraActivity.this.currentScanMode.onDetectStateChanged(false);
                        currentScanMode.onStateChanged(0, 0.5f, true);
                        BaseS2iCameraActivity.this.showDecodeResult(resp);
                    } else {
                        // An exception escaping reportSelvaRaResult is reported through
                        // onSelvaRaError with the current location. The other calls to it have no
                        // such guard.
                        try {
                            reportSelvaRaResult(resp);
                        } catch (Exception e) {
                            SelvaRaResultBase resultBase = new SelvaRaResultBase();
                            resultBase.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
                            SelvaRaModule.selvaRaResultInterface.onSelvaRaError(resultBase);
                            Log.i("S2iCodeModule", "ErrorCode:0005");
                        }
                    }
                } else if (resp.getResultCode() == 1) {
                    if (!keepCapturing) {
                        BaseS2iCameraActivity.isRequesting = false;
                        isSending = false;
                        return;
                    }
                    currentScanMode.onStateChanged(0, 0.5f, true);
                    handleImagePoor(true, false);
                } else {
                    if (Constants.shouldHandleResult()) {
                        currentScanMode.onDebugToggled(false);
                        currentScanMode.onZoomProgress(0, 0);
                        BaseS2iCameraActivity.this.currentScanMode.onDetectStateChanged(false);
                        currentScanMode.onStateChanged(0, 0.5f, false);
                        BaseS2iCameraActivity.this.showDecodeResult(resp);
                    } else {
                        reportSelvaRaResult(resp);
                    }
                }
                // Shared tail for every branch above that does not return early.
                isRequesting = false;
                isSending = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }

        @Override
        public void onFailure(int code, String message) {
            // Code 463 triggers a new client init request instead of an error message, and nothing
            // else is reset on this path.
            if (code == 463) {
                doClientInitRequest();
            } else {
                // Other failures are recorded, the dialog closed, isSending cleared and preview
                // callbacks restarted; isRequesting keeps its value.
                runOnUiThread(() -> {
                    RLog.e(LOG_TAG, "onError=" + code);
                    GlobInfo.recordErrorMessage(BaseS2iCameraActivity.this, code, message);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    isSending = false;
                    startPreviewCallback();
                });
            }
        }
    };
    /**
     * Splits each pendingRequests entry back into image string and detection text; split treats it
     * as a regular expression, and since it holds no special characters it matches literally.
     */
    private static final String SEPARATOR = " slaviDetectResult ";
    /**
     * Static and public, so the exit dialog, touch handling, the idle timer, cache cleaning and
     * both callbacks share one flag; canSendRequest treats true as busy.
     */
    public static boolean isRequesting;
    private boolean slowDecode = false;
    /**
     * Static so the static showExitConfirmDialog can hold it; while it is non-null canSendRequest
     * reports busy.
     */
    public static AlertDialog exitDialog;
    /**
     * Filter state for onSensorChanged: gravityValues holds the low-pass estimate and linearValues
     * the remainder; resetSensorState zeroes both.
     */
    private final float[] gravityValues = new float[3];
    private final float[] linearValues = new float[3];
    /**
     * Time of the first accepted reading since the last reset; 0 means none yet, which restarts
     * the 5 second settle period.
     */
    private long sensorStartTime = 0;
    private boolean shakeTriggered = false;
    /**
     * Static flag for the double-back exit; true for 2 seconds after the first back press, and
     * onDestroy clears it with the task.
     */
    private static Boolean exitPending = false;
    /**
     * Last keepGoing value from onDetectionResult; when false, failed or suspicious responses are
     * dropped without retrying and no processing dialog is shown.
     */
    private boolean keepCapturing = true;

    /**
     * Used after a mode switch: cancelIdleTimer cancels any running countdown, and startIdleTimer then
     * begins a fresh 30 seconds.
     */
    private void resetScanState() {
        stopCurrentMode();
        cancelIdleTimer(false);
        startIdleTimer();
        // Runs after currentScanMode has already changed, so stopCurrentMode resets the help
        // counts of the new mode; cancelTimer then drops any overtime timer still running.
        cancelTimer();
    }

    /**
     * Called from the location observer, which has no Handler, and from permission handlers, so
     * the refresh is always posted with runOnUiThread.
     */
    private void scheduleRefresh() {
        runOnUiThread(this::onLocationProviderChanged);
    }

    /**
     * Returns without action unless the update badge is on and the check below passes. The log
     * prints the static isRequesting before any change here.
     */
    private void checkUpdateVersion() {
        RLog.i(LOG_TAG, "checkUpdateVersion " + isRequesting);
        if (!Constants.isUpdateBadge()) {
            return;
        }
        // && binds tighter than ||, so this reads as scan settings on and either a newer service
        // version or, in debug builds, the stored update flag.
        boolean shouldCheck = Constants.isScanSettings()
                && (GlobInfo.checkVersion(this, GlobInfo.getServiceVersionCode())
                || GlobInfo.isDebug()
                && GlobInfo.getConfigValue(GlobInfo.STR_REG_UPDATEVERSION, false));
        if (!shouldCheck) {
            return;
        }
        boolean cacheReady = CacheCleaner.isCacheReady();
        // The cache clean runs on the first attempt, or on a retry once the cache is ready. It
        // raises isRequesting and clears isActive, pausing sends and detection until something
        // sets them back, such as resumeSending, and shows the settings badge on the current mode.
        if (!retryFlag || cacheReady) {
            updateChecker = new CacheCleaner(this, this);
            updateChecker.clean();
            isRequesting = true;
            isActive = false;
            cancelTimer();
            currentScanMode.showSettingBadge();
        }
    }

    /**
     * Linear search by scan model; returns 0 when the current mode is not in the list, so the
     * indicator falls back to its first item.
     */
    private int findCurrentModeIndex() {
        int currentIndex = 0;
        for (int i = 0; i < scanModes.size(); i++) {
            if (scanModes.get(i).getScanModel() == currentScanMode.getScanModel()) {
                currentIndex = i;
                break;
            }
        }
        return currentIndex;
    }

    /**
     * Clearing the tag matters: isTipPermissionMissing treats an empty tag as no permission to
     * wait for.
     */
    private void hideLocationTip() {
        locationTipLayout.setVisibility(View.GONE);
        gpsTipLayout.setVisibility(View.GONE);
        locationTipLayout.setTag(null);
    }

    private void startCurrentMode() {
        currentScanMode.updateDebugView();
    }

    /**
     * True when either the permission tip or the GPS tip is showing; mode attachment, sending and
     * tip re-checks all read it.
     */
    private boolean isLocationTipVisible() {
        return locationTipLayout.getVisibility() == View.VISIBLE
                || gpsTipLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Location checks run only when GPS use is enabled and the GPS status flag is set; both values
     * come from Constants.
     */
    private boolean isLocationCheckEnabled() {
        if (Constants.isGpsEnabled()) {
            boolean isP = Constants.isGpsStatusOff();
            return isP;
        }
        return false;
    }

    /**
     * Detaches every mode's views, then reattaches the current mode unless a tip is showing or the
     * camera permission is absent, so a location-mode change rebuilds the overlay.
     */
    private void onLocationProviderChanged() {
        updateModeParent();
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isLocationTipVisible() && PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            attachScanMode();
        }
    }

    private void showGpsInvalidDialog() {
        showGpsDialog(R.layout.s2i_dialog_gps_invalid);
    }

    /**
     * Runs on the UI thread after client init succeeds. It copies thresholds from Constants into
     * GlobInfo, may create and bind a device config, then settles the camera version and rebuilds
     * the scan modes.
     */
    private void applyCameraConfig() {
        GlobInfo.setLocalOpenCvSharpness(Constants.getOpencvMinSharpnessValue());
        GlobInfo.setLocalOpenCvReflectionMax(Constants.getOpencvMaxReflectionValue());
        GlobInfo.setCameraId(Constants.getCameraIdValue());
        GlobInfo.setMinDistBW(Constants.getMinDistBwValue());
        GlobInfo.setMinSharpness(Constants.getMinSharpnessValue());
        GlobInfo.setMinIntensitive(Constants.getMinIntensitiveValue());
        GlobInfo.setMinSNR(Constants.getMinSnr());
        GlobInfo.setLGMaxZoom(Constants.getLgMaxZoom());
        GlobInfo.setLGMinZoom(Constants.getLgMinZoom());
        if (GlobInfo.isPro()) {
            DeviceConfig deviceConfig = Constants.getDeviceConfigOrNull();
            if (deviceConfig != null) {
                // With config id 1 and no upload recorded, a device config is built from the model
                // name, fixed OpenCV values and the stored takePic, focusMode and cameraVersion
                // settings, uploaded, then bound to the device. isUploadConfig is set on upload
                // success, so later calls take the toast branch instead.
                if (deviceConfig.getId() == 1L && !GlobInfo.getConfigValue("isUploadConfig", false)) {
                    DeviceConfig config = Constants.getDeviceConfigOrNull();
                    // Id 0 is set before upload; the upload callback's result is treated as the
                    // saved config and attached to the device.
                    config.setId(0L);
                    config.setName(Constants.getDeviceModel());
                    config.setOpencvFrameWidth(400);
                    config.setOpencvMinSharpness(200);
                    config.setOpencvZoom(4.5F);
                    config.setOpencvMaxReflection(50);
                    config.setOpencvAutoZoom(0.7F);
                    config.setOpencvBorderSize(104);
                    config.setOpencvMaxBrightness(250);
                    config.setOpencvMaxSizeRatio(1.5F);
                    config.setOpencvMinBrightness(50);
                    config.setOpencvMinSizeRatio(0.75F);
                    config.setOpencvRescaleFactor(0.015F);
                    config.setOpencvResizeHeight(640);
                    config.setOpencvResizeWidth(640);
                    config.setTakePic(GlobInfo.getConfigValue("takePic", Constants.isTakePic()));
                    config.setFocusMode(GlobInfo.getConfigValue("focusMode", Constants.getFocusMode()));
                    config.setDisableDecode(GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled()));

                    DeviceConfigUploader configUploader = new DeviceConfigUploader(config);
                    S2iClientManager.runningRequestQueue.add(configUploader);
                    configUploader.uploadDeviceConfig(new HttpClientCallback() {
                        @Override
                        public void onFailure(int code, String message) {
                            runOnUiThread(() -> showUploadError(code, message));
                        }

                        private void showUploadError(int code, String message) {
                            showMessageDialog("创建设备配置失败 错误码：" + code + " 错误信息(优先查看网络)： " + message);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            GlobInfo.setConfigValue("isUploadConfig", true);
                            DeviceConfig deviceConfig = (DeviceConfig) result;
                            Device device = Constants.getDeviceOrDefault();
                            device.setDeviceConfig(deviceConfig);

                            DeviceUpdateRequest configUpdater = new DeviceUpdateRequest(device);
                            S2iClientManager.runningRequestQueue.add(configUpdater);
                            configUpdater.requestDeviceUpdate(new HttpClientCallback() {
                                @Override
                                public void onFailure(int code, String message) {
                                    runOnUiThread(() -> showBindError(code));
                                }

                                private void showBindError(int code) {
                                    showMessageDialog("关联设备失败：" + code + "。\n请手动在后台进行设备关联。");
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    // Client init is requested again once the device is bound to
                                    // the new config.
                                    doClientInitRequest();
                                }
                            });
                        }
                    });
                } else {
                    ToastUtil.showToast("使用设备配置 " + Constants.getDeviceConfigOrNull().getName());
                }
            }
        }
        checkUpdateVersion();
        // Unless the user picked a camera version, the screen follows isDecodeDisabled: true
        // selects S2iCamera2Activity, false S2iCameraActivity. A relaunch happens only when the
        // stored camera tag names the other one, and the tag is updated first.
        if (!GlobInfo.getConfigValue("cameraChangeByUser", false)) {
            boolean isTheSame = true;
            Intent intent = new Intent();
            if (Constants.isDecodeDisabled()) {
                if (Constants.getCameraTag().equals("Camera1")) {
                    Constants.setCameraTag("Camera2");
                    intent.setClass(this, S2iCamera2Activity.class);
                    isTheSame = false;
                }
            } else {
                if (Constants.getCameraTag().equals("Camera2")) {
                    isTheSame = false;
                    RLog.i("DEVCamereaVersion", "Camera1");
                    Constants.setCameraTag("Camera1");
                    intent.setClass(this, S2iCameraActivity.class);
                }
            }
            // Device-derived values are persisted so later reads of cameraVersion, focusMode and
            // takePic match the choice made here, and the custom zoom ratio is reset to 0.
            GlobInfo.setConfigValue("cameraVersion", Constants.isDecodeDisabled());
            GlobInfo.setConfigValue("focusMode", Constants.getFocusMode());
            GlobInfo.setConfigValue("takePic", Constants.isTakePic());
            GlobInfo.setLocalOpenCvSharpness(Constants.getOpencvMinSharpnessValue());
            GlobInfo.setLocalOpenCvReflectionMax(Constants.getOpencvMaxReflectionValue());
            GlobInfo.setCameraId(Constants.getCameraIdValue());
            GlobInfo.setMinDistBW(Constants.getMinDistBwValue());
            GlobInfo.setMinSharpness(Constants.getMinSharpnessValue());
            GlobInfo.setMinIntensitive(Constants.getMinIntensitiveValue());
            GlobInfo.setMinSNR(Constants.getMinSnr());
            GlobInfo.setLGMaxZoom(Constants.getLgMaxZoom());
            GlobInfo.setLGMinZoom(Constants.getLgMinZoom());
            GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
            if (isTheSame) {
                if (GlobInfo.getConfigValue("cameraChangeByUser", false)) {
                    GlobInfo.setConfigValue("currentPreviewSize", null);
                    applyPreviewSize(Constants.getPreviewWidth() + "x" + Constants.getPreviewHeight());
                }
            } else {
                // Preview sizes and the stored preview size are cleared so the relaunched screen
                // does not reuse values picked by this one; finish removes this screen.
                GlobInfo.previewSizes = null;
                GlobInfo.setConfigValue("currentPreviewSize", null);
                startActivity(intent);
                finish();
            }
        }
        // Runs even when a relaunch was just started, since finish does not stop this method.
        updateScanMode();
    }

    /**
     * Only resets the current mode's help counts; timers, flash and detection are stopped
     * elsewhere.
     */
    private void stopCurrentMode() {
        currentScanMode.resetHelpCounts();
    }

    /**
     * Rebuilds scanModes from the client init's shooting modes. Mode objects are cached in
     * scanModesCache and reused when a cached mode's camera state equals the shooting mode id, so
     * their state survives a rebuild. updateModeParent runs before the clear so views of modes
     * leaving the list are detached. Without client init or software data, macro mode alone is listed.
     */
    private void setupScanModes() {
        updateModeParent();
        scanModes.clear();
        String mode = GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, "");
        String mode0 = BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM.toString();
        // The custom scan code offers mask mode alone and hides the indicator; the mode is built
        // fresh each time rather than taken from the cache.
        if (TextUtils.equals(mode, mode0)) {
            BaseScanMode mMaskScanMode = new MaskScanMode(this, isS2iSdk, this);
            mMaskScanMode.setNavigationView(navigationView);
            scanModes.add(mMaskScanMode);
            scanModesCache.add(mMaskScanMode);
            rootView.setVisibility(View.INVISIBLE);
            return;
        }
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null) {
            List<SoftwareShootingMode> softwareShootingMode = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode();
            if (softwareShootingMode == null) {
                softwareShootingMode = new ArrayList<>();
            }
            // Null entries are skipped, and an id outside 1, 2, 3, 5, 6, 7 and 9 adds no mode.
            for (SoftwareShootingMode ss : softwareShootingMode) {
                if (ss == null) {
                    continue;
                }
                ShootingMode sm = ss.getShootingMode();
                boolean isCreated = false;
                // reuse an already created scan mode for the same shooting mode id
                for (BaseScanMode mScanMode : scanModesCache) {
                    // getCameraState is compared with the shooting mode id; example: a cached mode
                    // whose camera state is 2 is reused when id 2 comes back, keeping its state
                    // instead of building a new object.
                    if (mScanMode.getCameraState() == sm.getId()) {
                        scanModes.add(mScanMode);
                        isCreated = true;
                        break;
                    }
                }
                if (isCreated) {
                    continue;
                }
                // Ids 1, 2, 3, 5, 6, 7 and 9 map to macro, lupe, QR, document, hidden QR, S2i QR
                // code and seal code modes; each new mode goes into both lists and gets the
                // navigation view.
                if (sm.getId() == 1L) {
                    BaseScanMode mMacroScanMode = new MacroScanMode(this, isS2iSdk, this);
                    mMacroScanMode.setNavigationView(navigationView);
                    scanModes.add(mMacroScanMode);
                    scanModesCache.add(mMacroScanMode);
                } else if (sm.getId() == 2L) {
                    BaseScanMode mLupeScanMode = new LupeScanMode(this, isS2iSdk, this);
                    mLupeScanMode.setNavigationView(navigationView);
                    scanModes.add(mLupeScanMode);
                    scanModesCache.add(mLupeScanMode);
                } else if (sm.getId() == 3L) {
                    QrScanMode mQrScanMode = new QrScanMode(this, isS2iSdk, this);
                    mQrScanMode.setNavigationView(navigationView);
                    scanModes.add(mQrScanMode);
                    scanModesCache.add(mQrScanMode);
                } else if (sm.getId() == 5L) {
                    DocScanMode mDocScanMode = new DocScanMode(this, isS2iSdk, this);
                    mDocScanMode.setNavigationView(navigationView);
                    scanModes.add(mDocScanMode);
                    scanModesCache.add(mDocScanMode);
                } else if (sm.getId() == 6L) {
                    HiddenQrScanMode mHiddenQrScanMode = new HiddenQrScanMode(this, isS2iSdk, this);
                    mHiddenQrScanMode.setNavigationView(navigationView);
                    scanModes.add(mHiddenQrScanMode);
                    scanModesCache.add(mHiddenQrScanMode);
                } else if (sm.getId() == 7L) {
                    S2iQrcodeScanMode mS2iQrcodeScanMode = new S2iQrcodeScanMode(this, isS2iSdk, this);
                    mS2iQrcodeScanMode.setNavigationView(navigationView);
                    scanModes.add(mS2iQrcodeScanMode);
                    scanModesCache.add(mS2iQrcodeScanMode);
                } else if (sm.getId() == 9L) {
                    BaseScanMode mSealCodeScanMode=new SealCodeScanMode(this,isS2iSdk,this);
                    mSealCodeScanMode.setNavigationView(navigationView);
                    scanModes.add(mSealCodeScanMode);
                    scanModesCache.add(mSealCodeScanMode);
                }
            }
            // If no id produced a mode, macro mode alone is offered so later code always has a
            // current mode.
            if (scanModes.size() == 0) {
                MacroScanMode mMacroScanMode = new MacroScanMode(this, isS2iSdk, this);
                mMacroScanMode.setNavigationView(navigationView);
                scanModes.add(mMacroScanMode);
                scanModesCache.add(mMacroScanMode);
            }
            //排序
            Collections.sort(scanModes, BaseS2iCameraActivity::compareScanModes);

            // The list was just sorted by compareScanModes, so indicator order follows ascending
            // camera state; each mode then has refreshLanguage called on it.
            for (BaseScanMode scanMode : scanModes) {
                scanMode.refreshLanguage();
            }
            // The indicator is hidden when there is only one mode or in trace_callback mode.
            // setModeIndicatorVisible applies the same rule to viewRoot.
            if (scanModes.size() == 1 || GlobInfo.getConfigValue("trace_callback", false)) {
                rootView.setVisibility(View.INVISIBLE);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
            RLog.i(LOG_TAG, "mScanModeArray.size() " + this.scanModes.size());
        } else {
            // Without client init (the screen came back before it loaded) macro mode alone is
            // offered, as when no id matched, so selectScanMode has a mode to choose.
            MacroScanMode mMacroScanMode = new MacroScanMode(this, isS2iSdk, this);
            mMacroScanMode.setNavigationView(navigationView);
            scanModes.add(mMacroScanMode);
            scanModesCache.add(mMacroScanMode);
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from selectScanMode and switchToFocusView, so every mode attachment first takes the
     * mode's flash and requesting state.
     */
    private void setupZoom() {
        RLog.i(LOG_TAG, "setUpZoom " + isRequesting);
        // prepareNavigation returns flashOn and isRequesting in that order; null leaves both
        // unchanged.
        boolean[] states = currentScanMode.prepareNavigation();
        if (states != null) {
            flashOn = states[0];
            isRequesting = states[1];
        }
    }

    /**
     * Picks currentScanMode, then syncs the indicator, navigation state and overlay. Priority: a
     * forced scan code from config, otherwise the mode remembered under ZOOM_MODE_KEY, otherwise
     * macro.
     */
    private void selectScanMode() {
        RLog.i(LOG_TAG, "setupScanMode mScanModeArray.size=" + this.scanModes.size() + "mParentView=" + rootLayout);

        // With no modes or no parent layout, macro is chosen and nothing is attached;
        // findScanModeByModel falls back to the first mode when macro is absent.
        if (this.scanModes.size() <= 0 || rootLayout == null) {
            RLog.e(LOG_TAG, "mScanModeArray invalid or mParentView invalid");
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO);
            return;
        }
        // Each check below compares the same config string, so at most one sets the mode; a forced
        // model absent from scanModes resolves to the first mode.
        boolean isFind = false;
        //模式为S2i二维码
        if (BaseScanMode.ScanModel.ENUM_SCAN_STATE_S2I_QRCODE.toString().equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            isFind = true;
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_S2I_QRCODE);
        }
        //模式为微距
        if (BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO.toString().equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            isFind = true;
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO);
        }
        //模式为二维码
        if (BaseScanMode.ScanModel.ENUM_SCAN_STATE_QRCODE.toString().equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            isFind = true;
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_QRCODE);
        }
        //模式为特定识别
        if (BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM.toString().equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            isFind = true;
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM);
        }

        // Example: with no forced code and ZOOM_MODE_KEY holding the QR model name, macro is
        // picked first and then replaced by the QR mode if scanModes has one.
        if (!isFind) {
            currentScanMode = findScanModeByModel(BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO);

            for (BaseScanMode mScanMode : this.scanModes) {
                if (GlobInfo.getConfigValue(Constants.ZOOM_MODE_KEY, "").equals(mScanMode.getScanModel().toString())) {
                    currentScanMode = mScanMode;
                    break;
                }
            }
        }

        // Order: the indicator moves first, then navigation state is read, then old views are
        // detached before the current mode attaches, provided no tip is up and the camera
        // permission is held.
        syncViewPager();
        setupZoom();
        updateModeParent();
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isLocationTipVisible() && PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            attachScanMode();
        }
        // Remembers the chosen mode only when no scan code was forced, so a forced mode never
        // replaces the last normally chosen one.
        saveScanModeConfig(null);

        if ("".equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, currentScanMode.getScanModel().toString());
        }
    }

    /**
     * The tip's tag holds the permission it asks for; returns true only while that permission is
     * still not granted. Example: tag CAMERA with the permission now granted returns false, and
     * onResume hides the tip.
     */
    private boolean isTipPermissionMissing() {
        String tag = (String) locationTipLayout.getTag();
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        return !PermissionUtils.hasSelfPermissions(this, tag);
    }

    /**
     * No dialog in parallel decoding or after a slow response, and none stacked on a dialog
     * already showing; cancelling it runs onProgressCancel.
     */
    private void showProcessingDialog() {
        if (Constants.isParallelDecoding() || slowDecode) {
            return;
        }
        if (progressDialog != null) {
            boolean shown = progressDialog.isShowing();
            if (shown) {
                return;
            }
        }
        progressDialog = viewHelper.createProgressDialog(getString(R.string.s2i_msg_image_processing),
                dialog -> onProgressCancel(dialog));
        progressDialog.show();
    }

    /**
     * Starts the 30 second idle countdown unless one already exists. cancelIdleTimer cancels and nulls
     * it, and that is the only way a new one can be started.
     */
    private void startIdleTimer() {
        // onSensorChanged and resetScanState both call this; the null check means a running
        // countdown is never restarted, only cancelled and then started anew.
        if (idleTimer == null) {
            long duration = 30000L;
            long interval = 1000L;
            idleTimer = new CountDownTimer(duration, interval) {

                @Override
                public void onFinish() {
                    // isRequesting is set before the power-saving screen opens so no frame is sent
                    // behind it. cancelIdleTimer(true) then clears the timer field so a new countdown
                    // can start later. The screen opens without a transition.
                    RLog.i(LOG_TAG, "startTimer onFinish");
                    isRequesting = true;
                    closeFlash();
                    stopPreviewCallback();
                    cancelIdleTimer(true);
                    Intent intent = new Intent(BaseS2iCameraActivity.this, S2iPowerSavingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        }
    }

    /**
     * Forced login outside SDK mode marks the launch as a first login.
     */
    private void startLoginActivity() {
        Intent mIntent = new Intent();
        if (Constants.isForceLogin() && !isS2iSdk) {
            mIntent.putExtra("firstLogin", true);
        }
        mIntent.setClass(this, S2iLoginActivity.class);
        startActivity(mIntent);
    }

    /**
     * Zeroing the start time restarts the 5 second settle period on the next registration, and
     * unregistering stops readings while paused.
     */
    private void resetSensorState() {
        sensorStartTime = 0;
        gravityValues[0] = gravityValues[1] = gravityValues[2] = 0;
        linearValues[0] = linearValues[1] = linearValues[2] = 0;
        sensorManager.unregisterListener(this);
    }

    private void cancelTimer() {
        if (overtimeTimer != null) {
            overtimeTimer.cancel();
            overtimeTimer = null;
        }
    }

    /**
     * Moves the indicator to the current mode's index, or to index 0 when it is not listed.
     */
    protected void syncViewPager() {
        modeViewPager.setCurrentItem(findCurrentModeIndex());
        RLog.i("DEVROOTVIEW", "configToScanModel=" + this.currentScanMode.getScanModel().toString());
    }

    /**
     * Double back press: the first press shows a toast and arms exitPending for 2 seconds; a
     * second press within that window exits the client manager and ends the process with
     * System.exit(0).
     */
    protected void handleExit() {
        if (exitPending) {
            S2iClientManager.exit();
            System.exit(0);
            finish();
        } else {
            exitPending = true;
            ToastUtil.showToast(getString(R.string.s2i_msg_exit));
            // The Timer is kept in exitTimer and its task in exitTask so onDestroy can cancel
            // both; the task cancels its own timer after resetting the flag.
            final Timer timer = new Timer();
            exitTimer = timer;
            exitTask = new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                    timer.cancel();
                }
            };
            timer.schedule(exitTask, 2000);
        }
    }

    /**
     * Records the grant time for background location and resets the retry counter; when no record
     * exists nothing is stored.
     */
    public void recordBackgroundLocationPermission() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (t != null) {
            t.setTime(System.currentTimeMillis());
            permissionRetryCount = 0;
            permissionDao.saveOrUpdatePermission(t);
        }
    }


    /**
     * Camera granted: the time is stored when a record exists, then preview restarts and client
     * init is requested.
     */
    public void onCameraPermissionGranted() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.CAMERA);
        if (t != null) {
            t.setTime(System.currentTimeMillis());
            permissionRetryCount = 0;
            permissionDao.saveOrUpdatePermission(t);
        }
        restartPreview();
        doClientInitRequest();
    }

    /**
     * Fine location granted: the chain moves on to storage. Example: storage last asked 10 hours
     * ago shows the in-app tip with its settings button; last asked 3 days ago, or never, makes
     * the system request again.
     */
    public void onFineLocationPermissionGranted() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_FINE_LOCATION);
        if (t != null) {
            t.setTime(System.currentTimeMillis());
            permissionRetryCount = 0;
            permissionDao.saveOrUpdatePermission(t);
        }

        PermissionTimeDto t1 = permissionDao.findPermissionByName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (t1 != null) {
            long deltaTime = System.currentTimeMillis() - t1.getTime();
            // asked within the last 48 hours
            if (deltaTime <= 172800000L) {
                requestStoragePermission();
            } else {
                CameraPermissions.requestStorage(this);
            }
        } else {
            CameraPermissions.requestStorage(this);
        }
    }

    /**
     * Records the grant time for phone state; unlike the other grant handlers it starts no further
     * request.
     */
    public void onPhoneStatePermissionGranted() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.READ_PHONE_STATE);
        if (t != null) {
            t.setTime(System.currentTimeMillis());
            permissionRetryCount = 0;
            permissionDao.saveOrUpdatePermission(t);
        }
    }

    /**
     * Acts as the storage-granted step: it records the storage time and then, by location SDK
     * type, moves on to phone state or, from API level Q, background location.
     */
    public void checkLocationPermissions() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (t != null) {
            t.setTime(System.currentTimeMillis());
            permissionRetryCount = 0;
            permissionDao.saveOrUpdatePermission(t);
        }

        // Any other SDK type ends the permission chain here.
        String type = GlobInfo.getLocationSDK(this);
        if (TextUtils.equals(type, "amap")) {
            PermissionTimeDto t2 = permissionDao.findPermissionByName(Manifest.permission.READ_PHONE_STATE);
            if (t2 != null) {
                long deltaT = System.currentTimeMillis() - t2.getTime();
                if (deltaT <= 172800000L) {
                    requestPhoneStatePermission();
                } else {
                    CameraPermissions.requestPhoneState(this);
                }
            } else {
                CameraPermissions.requestPhoneState(this);
            }
        } else if (TextUtils.equals(type, "huawei")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PermissionTimeDto t2 = permissionDao.findPermissionByName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (t2 != null) {
                    long deltaT = System.currentTimeMillis() - t2.getTime();
                    if (deltaT <= 172800000L) {
                        requestBackgroundLocationPermission();
                    } else {
                        CameraPermissions.requestBackgroundLocation(this);
                    }
                } else {
                    CameraPermissions.requestBackgroundLocation(this);
                }
            }
        }
    }

    /**
     * Rebuilds the mode indicator with one title per mode in list order, then re-adds rootView at
     * the bottom, 50 dp above the edge; removing it first keeps it from being added twice.
     */
    protected void updateModeIndicator() {
        rootLayout.removeView(rootView);
        modeViewPager.removeAllViews();

        String[] viewNames = new String[scanModes.size()];

        for (BaseScanMode scanMode : scanModes) {
            RLog.i("面向对象", "index=" + scanModes.indexOf(scanMode) + "scanMode.getFocusView(this).getButtonName()" + scanMode.getScanTitle());
            viewNames[scanModes.indexOf(scanMode)] = scanMode.getScanTitle();
        }

        modeViewPager.addIndicator(viewNames);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = DisplayUtil.dpToPx(this, 50.0F);
        rootLayout.addView(rootView, layoutParams);
    }

    /**
     * Called from onCreate after super.onCreate; looks up the views and builds the mode indicator
     * rootView, which is not attached yet.
     */
    protected void bindViews() {
        navigationView = findViewById(R.id.v_camera_navigation);
        gpsTipLayout = findViewById(R.id.ll_gps);
        if (gpsTipLayout != null) {
            gpsTipLayout.setVisibility(View.GONE);
        }
        gpsSettingButton = findViewById(R.id.btn_settinggps);
        // LightingColorFilter(0, color) multiplies the colour channels by 0 and adds the colour,
        // so the background becomes the theme colour while its alpha is kept.
        Drawable drawable = gpsSettingButton.getBackground();
        int sdkColor = Color.parseColor(GlobInfo.getThemeColor(S2iClientManager.ThisApplication));
        LightingColorFilter colorFilter = new LightingColorFilter(0, sdkColor);
        drawable.setColorFilter(colorFilter);
        lupeCoverView = findViewById(R.id.lupe);
        // The lupe cover is sized to the display width in pixels and the full parent height.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        lupeCoverView.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels,
                ViewGroup.LayoutParams.MATCH_PARENT));
        histogramView = findViewById(R.id.iv_show_preview);
        locationTipLayout = findViewById(R.id.camera_llayout_location_tip);
        locationTipLayout.bringToFront();
        hideLocationTip();
        locationTipTitle = findViewById(R.id.location_tip_tv_title);
        locationTipMessage = findViewById(R.id.location_tip_tv_msg);
        locationTipOkButton = findViewById(R.id.location_tip_btn_ok);
        // Inflated against a throwaway RelativeLayout so it gets RelativeLayout params without
        // being attached; updateModeIndicator attaches it to rootLayout.
        rootView = LayoutInflater.from(this).inflate(
                R.layout.s2i_camera_root_view,
                new RelativeLayout(this), false);
        modeViewPager = rootView.findViewById(R.id.mCustomView);
        viewRoot = rootView.findViewById(R.id.ViewRoot);

        if (viewRoot != null) {
            iconView = viewRoot.findViewById(R.id.iv_icon);
        }

        Drawable icon = ContextCompat.getDrawable(this, R.drawable.s2i_icon_select);
        int color = Color.parseColor(GlobInfo.getFrameLocalGreen(S2iClientManager.ThisApplication));
        colorFilter = new LightingColorFilter(0, color);

        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }

        // Touches on the indicator area go to GestureHandler, which turns swipes and taps into
        // mode switches.
        gestureDetector = new GestureDetector(this, new GestureHandler());
        viewRoot.setOnTouchListener((v, event) -> handleTouch(v, event));
        rootView.setVisibility(View.VISIBLE);
        rippleView = findViewById(R.id.ripple);
        countdownText = findViewById(R.id.tv_capture_countdown);
    }

    /**
     * Order matters: the indicator is built and the mode chosen before any currentScanMode call
     * below, and initZoomAndFlash runs only after the mode has its zoom listener.
     */
    protected void setupScanUi() {
        updateModeIndicator();
        selectScanMode();
        rippleView.setVisibility(
                GlobInfo.isAnimationBackground(this)
                        ? View.VISIBLE : View.GONE);
        lupeCoverView.setVisibility(currentScanMode.getScanModel() == BaseScanMode.ScanModel.ENUM_SCAN_STATE_LUPE ? View.VISIBLE : View.GONE);
        if (GlobInfo.getConfigValue(GlobInfo.STR_IMPROVE_HISTORGRAM, false)) {
            histogramView.setVisibility(View.VISIBLE);
        } else {
            if (histogramView != null) {
                histogramView.setVisibility(View.GONE);
            }
        }
        // The tip's OK button opens this app's system settings page so a permission refused there
        // can be granted.
        locationTipOkButton.setOnClickListener(v -> openAppSettings(v));
        currentScanMode.onCameraOpened();
        this.currentScanMode.setupZoomListener();
        this.currentScanMode.setSkipDetectEnabled(
                GlobInfo.getConfigValue("skipPreviewDetect", false));
        refreshSeekBar();
        refreshModeSettings();
        startCurrentMode();
        initZoomAndFlash();
        Constants.getFocusModuleCount();
        // The manual capture button is visible only in debug builds with the hand setting on; its
        // clicks start the 3 second countdown in onClick.
        ImageButton button = findViewById(R.id.ib_take_pic);
        button.setOnClickListener(this);
        if (GlobInfo.isDebug() && GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHAND, false)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores the zoom from the ZoomSize config, 0 by default, and lets the mode's camera event
     * result set isRequesting.
     */
    protected void initZoomAndFlash() {
        setZoomValue(GlobInfo.getConfigValue("ZoomSize", 0));
        RLog.i(LOG_TAG, "initZoomAndFlash " + zoomValue);
        isRequesting = this.currentScanMode.onCameraEvent(this.zoomValue);
    }

    /**
     * Shows the in-app tip rather than a system prompt, stores the request time (creating the
     * record when none exists), resets the retry counter and schedules a refresh. The four methods
     * below do the same for their permissions.
     */
    public void requestBackgroundLocationPermission() {
        showLocationTip(getString(R.string.s2i_permission_title_gps_android), getString(R.string.s2i_permission_location_android), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        permissionRetryCount = 0;
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }


    void requestCameraPermission() {
        showLocationTip(getString(R.string.s2i_permission_title_camera_android),
                getString(R.string.s2i_permission_camera_android), Manifest.permission.CAMERA);
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.CAMERA);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.CAMERA);
        }
        permissionRetryCount = 0;
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }


    public void requestPhoneStatePermission() {
        showLocationTip(getString(R.string.s2i_permission_title_phone_android), getString(R.string.s2i_permission_phone_state_android), Manifest.permission.READ_PHONE_STATE);
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.READ_PHONE_STATE);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.READ_PHONE_STATE);
        }
        permissionRetryCount = 0;
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }


    void requestFineLocationPermission() {
        showLocationTip(getString(R.string.s2i_permission_title_gps_android), getString(R.string.s2i_permission_location_android), Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_FINE_LOCATION);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        permissionRetryCount = 0;
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }


    void requestStoragePermission() {
        showLocationTip(getString(R.string.s2i_permission_title_storage_android), getString(R.string.s2i_permission_storage_android), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissionRetryCount = 0;
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }


    /**
     * Removes every listed mode's views from rootLayout, so only one mode's overlay is present
     * after the current one attaches.
     */
    protected void updateModeParent() {
        for (BaseScanMode mScanMode : scanModes) {
            if (mScanMode != null) {
                mScanMode.removeScanViews(rootLayout);
            }
        }

    }

    protected void refreshSeekBar() {
        RLog.i(LOG_TAG, "setSeekBarData");
        currentScanMode.setupZoomSeekBar();

    }

    protected void refreshModeSettings() {
        currentScanMode.hideZoomSeekBar();
    }

    /**
     * Sticky, so a location error posted before this screen registered is still delivered; a
     * resolvable exception starts the system resolution flow with request code 1231, whose result
     * returns to this activity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getLocationErrorCode(LocateErrorMessage message) {
        if (message != null) {
            message.getErrorCode();
            if (message.getE() != null) {
                try {
                    message.getE().startResolutionForResult(this, 1231);
                } catch (IntentSender.SendIntentException sendEx) {
                    sendEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Denial handling: with no record the request is repeated and the counter set to 1. With a
     * record the counter is bumped; below 2 the request repeats, otherwise the counter resets and
     * the tip is shown. Example: counter 0 and a record, first denial gives 1 and asks again,
     * second gives 2 and shows the tip. The time is stored in every case; the other denial
     * handlers follow the same steps.
     */
    public void onBackgroundLocationPermissionDenied() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permissionRetryCount = 1;
            CameraPermissions.requestBackgroundLocation(this);
        } else if (++permissionRetryCount < 2) {
            CameraPermissions.requestBackgroundLocation(this);
        } else {
            permissionRetryCount = 0;
            showLocationTip(getString(R.string.s2i_permission_title_gps_android), getString(R.string.s2i_permission_location_android), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }

    void onCameraPermissionDenied() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.CAMERA);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.CAMERA);
            permissionRetryCount = 1;
            CameraPermissions.requestCamera(this);
        } else if (++permissionRetryCount < 2) {
            CameraPermissions.requestCamera(this);
        } else {
            permissionRetryCount = 0;
            showLocationTip(getString(R.string.s2i_permission_title_camera_android),
                    getString(R.string.s2i_permission_camera_android), Manifest.permission.CAMERA);
        }
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }

    public void onPhoneStatePermissionDenied() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.READ_PHONE_STATE);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.READ_PHONE_STATE);
            permissionRetryCount = 1;
            CameraPermissions.requestPhoneState(this);
        } else if (++permissionRetryCount < 2) {
            CameraPermissions.requestPhoneState(this);
        } else {
            permissionRetryCount = 0;
            showLocationTip(getString(R.string.s2i_permission_title_phone_android),
                    getString(R.string.s2i_permission_phone_state_android), Manifest.permission.READ_PHONE_STATE);
        }
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }

    void onFineLocationPermissionDenied() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_FINE_LOCATION);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionRetryCount = 1;
            CameraPermissions.requestFineLocation(this);
        } else if (++permissionRetryCount < 2) {
            CameraPermissions.requestFineLocation(this);
        } else {
            permissionRetryCount = 0;
            showLocationTip(getString(R.string.s2i_permission_title_gps_android), getString(R.string.s2i_permission_location_android), Manifest.permission.ACCESS_FINE_LOCATION);
        }
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }

    void onStoragePermissionDenied() {
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (t == null) {
            t = new PermissionTimeDto();
            t.setPermissionName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionRetryCount = 1;
            CameraPermissions.requestStorage(this);
        } else if (++permissionRetryCount < 2) {
            CameraPermissions.requestStorage(this);
        } else {
            permissionRetryCount = 0;
            showLocationTip(getString(R.string.s2i_permission_title_storage_android),
                    getString(R.string.s2i_permission_storage_android), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        t.setTime(System.currentTimeMillis());
        permissionDao.saveOrUpdatePermission(t);
        scheduleRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        windowFeature = true;
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so sticky events such as
        // LocateErrorMessage reach this screen for its whole life.
        EventBus.getDefault().register(this);
        S2iClientManager.addActivity(this);
        bindViews();
        GlobInfo.setConfigValue("useLocalFocusBoxWidth", false);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        permissionDao = new PermissionDao();
        //判断权限
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            // With the camera permission already held the request goes straight through
            // CameraPermissions; without it, a request made less than 48 hours ago shows the
            // in-app tip instead of prompting again.
            CameraPermissions.requestCamera(this);
        } else {
            PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.CAMERA);
            if (t != null) {
                long deltaT = System.currentTimeMillis() - t.getTime();
                if (deltaT <= 172800000L) {
                    showLocationTip(getString(R.string.s2i_permission_title_camera_android), getString(R.string.s2i_permission_camera_android), Manifest.permission.CAMERA);
                    scheduleRefresh();
                } else {
                    CameraPermissions.requestCamera(this);
                }
            } else {
                CameraPermissions.requestCamera(this);
            }
        }
        historyStore = new HistoryDao();
        // Passed to every mode constructor and read by back-key handling and login; it defaults to
        // S2iClientManager.SDK.
        isS2iSdk = GlobInfo.getConfigValue("S2iSDK", S2iClientManager.SDK);
    }

    /**
     * Releases dialogs, bitmaps, timers and help timers, clears the forced scan code so the next
     * screen starts without it, and drops any sticky location error before unregistering.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (sharedBitmap != null) {
            sharedBitmap.recycle();
            sharedBitmap = null;
        }

        if (lastFrame != null) {
            lastFrame.recycle();
            lastFrame = null;
        }
        if (exitTask != null) {
            exitTask.cancel();
            exitTask = null;
            exitPending = false;
        }
        if (exitTimer != null) {
            exitTimer.cancel();
            exitTimer = null;
        }
        if (currentScanMode != null) {
            currentScanMode.cancelHelpTimer();
        }
        // Cached modes include ones no longer listed, so their help timers are cancelled here too.
        for (BaseScanMode mScanMode : scanModesCache) {
            mScanMode.cancelHelpTimer();
        }

        DebugKeyHelper.resetTapCount();
        stopCurrentMode();
        System.gc();
        GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_KEY, "");
        LocateErrorMessage stickyEvent = EventBus.getDefault().getStickyEvent(LocateErrorMessage.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 401: login data is wiped and tokenExpired set, so the dialog shown next carries the
     * token-expired text and a login button. Other codes go to the base handler.
     */
    @Override
    public void onFailure(int code, String message) {
        if (code == 401) {
            GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
            GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "");
            GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
            GlobInfo.setConfigValue("userId", "");
            tokenExpired = true;
            //弹窗提示
            runOnUiThread(() -> showGpsInvalidDialog());
        } else {
            super.onFailure(code, message);
        }
    }

    /**
     * Only the first key-down of a held back key acts; repeats return false. SDK mode leaves the
     * module right away, otherwise handleExit needs a second press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    if (isS2iSdk) {
                        S2iClientManager.exitModule();
                        finish();
                    } else {
                        handleExit();
                    }
                    return true;
                }
                return false;

            default:
                return false;
        }

    }

    /**
     * Stops everything tied to the visible screen: idle countdown, help counts, overtime timer,
     * flash, detection and the sensor; isActive goes false so showDecodeResult drops late results.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GlobInfo.NANOGRID_QR_MODE = false;
        ToastUtil.cancel();
        cancelIdleTimer(false);
        stopCurrentMode();
        cancelTimer();
        isActive = false;
        closeFlash();
        currentScanMode.cancelDetect();
        resetSensorState();
        if (lastFrame != null) {
            lastFrame.recycle();
            lastFrame = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GlobInfo.setLanguage(this);
    }

    /**
     * Rebuilds the whole scan UI each time the screen returns, so settings changed on other
     * screens take effect.
     */
    @Override
    protected void onResume() {
        RLog.i(LOG_TAG, "onResume");
        super.onResume();
        GlobInfo.IS_CHANGE_DPI = false;
        // Registered here and unregistered in resetSensorState, which onPause calls.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);
        isActive = true;
        activityContext = this;

        if (GlobInfo.isPro()) {
            GlobInfo.setConfigValue("DebugMode", true);
        }
        // A countdown left from before is cancelled and the failure count starts again from 0.
        cancelIdleTimer(false);
        failureCount = 0;
        startPreviewCallback();
        focusView = new FocusView(this);
        gpsSettingButton.setOnClickListener(v -> openLocationSettings(v));
        // setupScanModes must run before setupScanUi because mode selection and the indicator both
        // read scanModes.
        setupScanModes();
        setupScanUi();
        currentScanMode.onDpiLevelChanged(Constants.getDeviceState());
        currentScanMode.onPreviewStart();
        checkUpdateVersion();
        // A tip left from before is re-checked: if its permission is still not granted the overlay
        // refreshes; if it was granted meanwhile, the tip hides and the mode reattaches.
        if (isLocationTipVisible()) {
            if (isTipPermissionMissing()) {
                scheduleRefresh();
            } else {
                hideLocationTip();
                switchToFocusView();
            }
        }

        // Cleared last, after setup calls such as setupZoom and initZoomAndFlash that may have
        // raised isRequesting, so scanning starts unblocked.
        isRequesting = false;
        isSending = false;
        updateTakePicMode();
    }

    /**
     * Watches for a still device to start the idle countdown; readings are ignored while scanning,
     * while sending is locked, or while a GPS dialog or GPS tip is up.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isScanning || sendLocked || gpsInvalidShown || gpsTipLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (sensorStartTime == 0) {
            sensorStartTime = System.currentTimeMillis();
        }

        // alpha 0.8 keeps 80 percent of the old gravity estimate per reading. Example: from zero,
        // a first z reading of 9.8 gives gravity 1.96 and linear 7.84, so the estimate needs many
        // readings to settle, which the 5 second wait below allows.
        final float alpha = 0.8f;

        // low-pass filter isolates gravity, the remainder is the linear acceleration
        gravityValues[0] = alpha * gravityValues[0] + (1 - alpha) * event.values[0];
        gravityValues[1] = alpha * gravityValues[1] + (1 - alpha) * event.values[1];
        gravityValues[2] = alpha * gravityValues[2] + (1 - alpha) * event.values[2];
        linearValues[0] = event.values[0] - gravityValues[0];
        linearValues[1] = event.values[1] - gravityValues[1];
        linearValues[2] = event.values[2] - gravityValues[2];

        if (Math.abs(System.currentTimeMillis() - sensorStartTime) > 5000) {
            // This is the sum of squares, not the length: 0.05 here equals a length of about 0.22
            // m/s². Example: linear (0.1, 0.1, 0.1) gives 0.03, counted as still; (0.2, 0.1, 0.1)
            // gives 0.06, counted as moving.
            double magnitude = Math.pow(linearValues[0], 2) + Math.pow(linearValues[1], 2) + Math.pow(linearValues[2], 2);
            if (magnitude <= 0.05) {
                // Stillness starts the 30 second idle countdown only once. shakeTriggered stays
                // true until cancelIdleTimer cancels the timer, so further still readings do not
                // restart it. A reading above the limit calls cancelIdleTimer, which cancels the
                // countdown and lets the next still reading start it again.
                if (!shakeTriggered && isActive) {
                    shakeTriggered = true;
                    startIdleTimer();
                }
            } else {
                cancelIdleTimer(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The location observer lives between onStart and onStop; it is registered only when
        // location checks are on, while this always unregisters it.
        getContentResolver().unregisterContentObserver(locationObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isLocationCheckEnabled()) {
            getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), false,
                    locationObserver);
        }
    }

    /**
     * Client init success: the base class handles the result first, then applyCameraConfig runs on
     * the UI thread.
     */
    @Override
    public void onSuccess(Object object) {
        RLog.i(LOG_TAG, "第一次发送clientInit成功");
        super.onSuccess(object);
        runOnUiThread(this::applyCameraConfig);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to handleTouchEvent before the default handling.
        handleTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Flips the camera screen: a stored cameraVersion of true relaunches S2iCameraActivity and
     * stores false; false relaunches S2iCamera2Activity and stores true. cameraChangeByUser keeps
     * applyCameraConfig from overriding the choice.
     */
    @Override
    public void switchCameraVersion() {
        boolean isTheSameCameraVersion = true;
        GlobInfo.setConfigValue("cameraChangeByUser", true);
        Intent intent = new Intent();
        if (GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled())) {
            Constants.setCameraTag("Camera1");
            navigationView.setButtonImage(
                    NavigationSettingView.ButtonType.CAMERA, R.drawable.s2i_ic_camera1);
            isTheSameCameraVersion = false;
            intent.setClass(this, S2iCameraActivity.class);
        } else {
            RLog.i("DEVCamereaVersion", "Camera2");
            Constants.setCameraTag("Camera2");
            navigationView.setButtonImage(
                    NavigationSettingView.ButtonType.CAMERA, R.drawable.s2i_ic_camera2);
            intent.setClass(this, S2iCamera2Activity.class);
        }

        GlobInfo.previewSizes = null;
        GlobInfo.setConfigValue("cameraVersion", isTheSameCameraVersion);
        GlobInfo.setConfigValue("currentPreviewSize", null);
        GlobInfo.setConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
        startActivity(intent);
        finish();
    }

    /**
     * Updates only the focus button icon from the stored focusMode, 0 choosing one icon and every
     * other value the other.
     */
    @Override
    public void toggleFocusMode() {
        int count = GlobInfo.getConfigValue("focusMode", Constants.getFocusMode());

        if (count == 0) {
            navigationView.setButtonImage(
                    NavigationSettingView.ButtonType.FOCUS_MODE, R.drawable.s2i_ic_dsdj);
        } else {
            navigationView.setButtonImage(
                    NavigationSettingView.ButtonType.FOCUS_MODE, R.drawable.s2i_ic_cxdj);
        }
    }

    /**
     * Reads navigation state first, then reattaches the current mode unless a tip is showing.
     */
    protected void switchToFocusView() {
        RLog.i(LOG_TAG, "switchToFocusViewByScanMode");
        setupZoom();
        if (isLocationTipVisible()) {
            return;
        }
        updateModeParent();
        attachScanMode();
    }

    /**
     * Toggles flashOn and returns the new value. From false it opens the flash and returns true;
     * from true it closes it and returns false.
     */
    @Override
    public boolean toggleFlash() {
        if (!flashOn) {
            openFlash();
            flashOn = true;
        } else {
            closeFlash();
            flashOn = false;
        }

        return flashOn;
    }

    /**
     * Detection runs only while active, without the invalid-GPS dialog and with the GPS tip
     * hidden.
     */
    @Override
    public boolean isDetectionAllowed() {
        return isActive
                && !gpsInvalidShown
                && gpsTipLayout.getVisibility() != View.VISIBLE;
    }

    /**
     * Full rebuild after client data changes: modes, selection, indicator, then the current mode's
     * camera, zoom and DPI setup.
     */
    public void updateScanMode() {
        RLog.i(LOG_TAG, "updateScanMode");
        setupScanModes();
        selectScanMode();
        updateModeIndicator();
        currentScanMode.onCameraOpened();
        this.currentScanMode.setupZoomListener();
        this.currentScanMode.setSkipDetectEnabled(
                GlobInfo.getConfigValue("skipPreviewDetect", false));
        refreshSeekBar();
        currentScanMode.onDpiLevelChanged(Constants.getDeviceState());
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(this, S2iSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Adds the current mode's layout to rootLayout; callers remove the old views first through
     * updateModeParent.
     */
    protected void attachScanMode() {
        this.currentScanMode.initLayout(rootLayout);
    }

    /**
     * Shows a non-cancellable dialog. In token-expired mode its button opens login; otherwise the
     * button dismisses the dialog and clears gpsInvalidShown. The method always returns true,
     * which the caller stores in gpsInvalidShown. gpsDialog is cleared when the dialog is dismissed.
     */
    private boolean showGpsDialog(int layoutId) {
        View layout = LayoutInflater.from(this).inflate(layoutId, null);
        gpsDialog = new AlertDialog.Builder(this).create();
        gpsDialog.show();
        gpsDialog.setContentView(layout);
        gpsDialog.setCanceledOnTouchOutside(false);
        gpsDialog.setCancelable(false);
        Button confirmButton = layout.findViewById(R.id.location_tip_btn_ok);
        if (tokenExpired) {
            TextView messageView = layout.findViewById(R.id.location_tip_tv_msg);
            messageView.setText(R.string.s2i_login_token_expired);
            confirmButton.setOnClickListener(v -> onLoginClick(v));
        } else {
            confirmButton.setOnClickListener(v -> dismissGpsDialog(v));
        }
        return true;
    }

    /**
     * Opens the result for a nanogrid response, or reports it to the SDK interface when results
     * are not handled in-app. Nothing happens while the screen is inactive, so a response arriving
     * after onPause is dropped.
     */
    protected void showDecodeResult(NanogridDecodersResponseModel resp) {
        RLog.i(LOG_TAG, "showNewSendResult " + isRequesting);
        if (!isActive) {
            return;
        }
        closeFlash();
        Intent intent = new Intent();

        // S2iDecodeFailureActivity is the default target; the branches below replace it for web
        // orders and for most code-2 result types.
        if (Constants.shouldHandleResult()) {
            intent.setClass(this, S2iDecodeFailureActivity.class);
            // Two messages are built: detectResultMessage for the typed result screens and a
            // DecodeBaseMessage posted on every path that starts a screen here; the detect text
            // goes into the latter only in debug builds.
            detectResultMessage = new DetectResultMessage();
            if (!TextUtils.isEmpty(imageBase64String)) {
                detectResultMessage.setImageBase64String(imageBase64String);
            }

            if (!TextUtils.isEmpty(detectResultText)) {
                detectResultMessage.setDetectResult(detectResultText);
            }

            detectResultMessage.setDecodersResponseModel(resp);
            DecodeBaseMessage message = new DecodeBaseMessage();
            if (!TextUtils.isEmpty(imageBase64String)) {
                message.setImageBase64String(imageBase64String);
            }

            if (GlobInfo.isDebug() && !TextUtils.isEmpty(detectResultText)) {
                message.setDetectResult(detectResultText);
            }
            message.setDecodersResponseModel(resp);
            intent.putExtra("fromCapture", true);
            intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA,
                    S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
            intent.putExtra("scan_mode_name", this.currentScanMode.getScanModel().ordinal());
            // Web orders take priority over the result code: order 1 opens the decoded data when
            // it is a valid URL, order 2 the product's decode URL when valid.
            if (resp != null && resp.getNanogrid() != null) {
                if (resp.getNanogrid().getNanogridProduct() != null
                        && resp.getNanogrid().getNanogridProduct().getDecodeWebOrder() == 1 //识别完后，直接跳转到Decoder，打开应用内部网页
                        && StringUtils.isValidUrl(resp.getNanogrid().getData())) {
                    intent.putExtra("webSiteUrl", resp.getNanogrid().getData());
                    intent.setClass(this, S2iWebViewActivity.class);
                } else if (resp.getNanogrid().getNanogridProduct() != null
                        && resp.getNanogrid().getNanogridProduct().getDecodeWebOrder() == 2//为此码配置,进入商品营销页面
                        && StringUtils.isValidUrl(resp.getNanogrid().getNanogridProduct().getDecodeWebUrl())) {
                    intent.putExtra("webSiteUrl", resp.getNanogrid().getNanogridProduct().getDecodeWebUrl());
                    intent.setClass(this, S2iWebViewActivity.class);
                } else if (resp.getResultCode() == 2) {//ResultCode为2表示识别出的 NanoCode 完整
                    // Code 2: success sound, then the screen follows the product's decode result
                    // type, with a GuoMi certificate forcing type 6. Example: type 3 with null
                    // nanogrid data leaves the failure screen as target and posts no detect
                    // message.
                    currentScanMode.getSoundPlayer().playSuccessSound();
                    int type = 0;
                    if (resp.getNanogrid().getNanogridProduct() != null) {
                        type = resp.getNanogrid().getNanogridProduct().getDecodeResultType();
                    }
                    if (resp.getGuoMiCertificate() != null) {
                        type = 6;
                    }
                    switch (type) {
                        case 1:
                            intent.setClass(this, S2iNewDecIdentityCardActivity.class);
                            EventBus.getDefault().postSticky(detectResultMessage);
                            break;
                        case 3:
                            if (resp.getNanogrid().getData() != null) {
                                intent.setClass(this,
                                        S2iFaceValidateActivity.class);
                                EventBus.getDefault().postSticky(detectResultMessage);
                            }
                            break;
                        // Type 4 fetches document details first and returns; the contract screen
                        // opens from the callback, with isRequesting held until the call ends. The
                        // DecodeBaseMessage is not posted on this path.
                        case 4:
                            isRequesting = true;
                            DocumentDetailRequest request = new DocumentDetailRequest();
                            request.requestDocumentDetail(resp.getNanogrid().getClientId(), resp.getNanogrid().getSerialNumber().toString(), resp.getNanogrid().getProductId(), new HttpClientCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    isRequesting = false;
                                    DocumentDetail mDocumentDetail = (DocumentDetail) object;
                                    intent.setClass(BaseS2iCameraActivity.this, S2iContractDecActivity.class);
                                    intent.putExtra("pdfDetail", mDocumentDetail);
                                    EventBus.getDefault().postSticky(detectResultMessage);
                                    BaseS2iCameraActivity.this.startActivity(intent);
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    isRequesting = false;
                                    RLog.e(LOG_TAG, "票务接口失败");
                                }
                            });
                            return;
                        case 2:
                            intent.setClass(this, S2iNewNameCardActivity.class);
                            EventBus.getDefault().postSticky(detectResultMessage);
                            break;
                        case 5:
                            intent.setClass(this, S2iNewDecTraceAllActivity.class);
                            EventBus.getDefault().postSticky(detectResultMessage);
                            break;
                        // Type 6 builds a DocResultMessage in the same shape as the datagrid
                        // callback, filled from the nanogrid data and serial parts.
                        case 6:
                            DocResultMessage resultMessage = new DocResultMessage();
                            resultMessage.setCreateTime(resp.getCreateTime());
                            resultMessage.setProvince(resp.getProvince());
                            resultMessage.setCity(resp.getCity());
                            resultMessage.setDataText(resp.getNanogrid().getData());
                            resultMessage.setId(resp.getId());
                            resultMessage.setImageBase64String(imageBase64String);
                            resultMessage.setDetectResult(detectResultText);
                            resultMessage.setGuoMiCertificate(resp.getGuoMiCertificate());
                            resultMessage.setGlobalSerialNumber(Constants.joinEncodedIntegers(
                                    resp.getNanogrid().getClientId(), resp.getNanogrid().getSerialNumber(),
                                    resp.getNanogrid().getProductId()));
                            resultMessage.setBrandOwnerName(resp.getNanogrid().getBrandOwnerName());
                            resultMessage.setStrSubDate(new SimpleDateFormat(
                                    "yyyy-MM-dd", Locale.getDefault()).format(resp.getNanogrid().getTimestamp()));
                            String decodeInfo = resp.getImageQuality() + "_" + resp.getNanoCount();
                            resultMessage.setDecodeInfo(TextUtils.isEmpty(decodeInfo) ? "0_0" : decodeInfo);
                            intent.setClass(this, S2iGuomiSuccessActivity.class);
                            EventBus.getDefault().postSticky(resultMessage);
                            break;
                        default:
                            intent.setClass(this, S2iDecodeSuccessActivity.class);
                            break;
                    }
                }
            } else {
                EventBus.getDefault().postSticky(message);
            }
            // Posted sticky before the screen starts so it can read the message when it registers.
            EventBus.getDefault().postSticky(message);
            startActivity(intent);
        } else {
            // SDK path: only a non-null nanogrid produces a callback; serial number and timestamp
            // stay unset when null. An exception from the interface shows a toast.
            SelvaRaResult result = new SelvaRaResult();

            if (resp != null && resp.getNanogrid() != null) {

                Integer serialNumber = resp.getNanogrid().getSerialNumber();
                if (serialNumber != null) {
                    String globalSerialNumber = Constants.joinEncodedIntegers(
                            resp.getNanogrid().getClientId(), serialNumber,
                            resp.getNanogrid().getProductId());
                    result.serialNumber = globalSerialNumber;
                }

                result.data = resp.getNanogrid().getData();

                Timestamp timestamp = resp.getNanogrid().getTimestamp();

                if (timestamp != null) {
                    long time = timestamp.getTime();
                    result.timestamp = time;
                }

                if (resp.getNanogrid() != null && resp.getNanogrid().getNanogridProduct() != null) {
                    result.productName = resp.getNanogrid().getNanogridProduct().getName();
                    result.marketingUrl = resp.getNanogrid().getNanogridProduct().getMarketingUrl();

                }

                try {
                    SelvaRaModule.selvaRaResultInterface.onSelvaRaResult(result);
                } catch (Exception e) {
                    ToastUtil.showToast(getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
                    Log.i("S2iCodeModule", "ErrorCode:0005");
                }
            }
        }
    }

    /**
     * Cancels and nulls the countdown and re-arms the stillness trigger in onSensorChanged.
     */
    @Override
    public void cancelIdleTimer(boolean shouldCount) {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
            shakeTriggered = false;
        }
    }

    /**
     * The navigation button shows help; the capture button starts a 3 second countdown with 200 ms
     * ticks before takePicture.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navigation_text_right) {
            currentScanMode.showHelp();
        } else if (v.getId() == R.id.ib_take_pic) {
            countdownText.setText("3");
            countdownText.setVisibility(View.VISIBLE);
            CountDownTimer countDownTimer = new CountDownTimer(
                    3 * 1000, 200) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds rounded up: 2 800 ms left shows 3, 1 900 shows 2, 400
                    // shows 1.
                    String second = String.valueOf(millisUntilFinished / 1000 + 1);
                    countdownText.setText(second);
                }

                @Override
                public void onFinish() {
                    takePicture();
                    countdownText.setVisibility(View.GONE);
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Returns true when sending must wait: locked, sending, requesting, an exit, tip or GPS
     * dialog, no current mode or a visible tip. Debug hand mode returns false for type 8 before
     * any other check.
     */
    protected boolean canSendRequest(int type) {
        if (GlobInfo.isDebug() && GlobInfo.getConfigValue(GlobInfo.STR_REG_ISHAND, false) && type == 8) {
            return false;
        }
        if (this.sendLocked) {
            return true;
        }

        if (isSending) {
            return true;
        }

        if (isRequesting) {
            return true;
        }

        if (exitDialog != null) {
            return true;
        }
        if (GlobInfo.isTipDialogShow()) {
            return true;
        }
        if (gpsDialog != null) {
            return true;
        }
        if (this.currentScanMode == null) {
            return true;
        }

        if (isLocationTipVisible()) {
            return true;
        }

        // Final check: with every gate open, a null stored UUID still keeps sending blocked.
        return GlobInfo.getUUID(S2iClientManager.ThisApplication, false) == null;
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Clears the user's camera choice so applyCameraConfig may pick the camera screen again after
     * client init.
     */
    @Override
    public void reloadClientConfig() {
        GlobInfo.setConfigValue("cameraChangeByUser", false);
        doClientInitRequest();
    }

    /**
     * GPS off shows the GPS tip; with the permission held the request goes through
     * CameraPermissions; otherwise a request within 48 hours shows the in-app tip and an older or
     * absent one prompts again.
     */
    @Override
    public void checkLocationAccess() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsTipLayout.setVisibility(View.VISIBLE);
            scheduleRefresh();
            return;
        }
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            CameraPermissions.requestFineLocation(this);
            return;
        }
        PermissionTimeDto t = permissionDao.findPermissionByName(Manifest.permission.ACCESS_FINE_LOCATION);
        if (t != null && System.currentTimeMillis() - t.getTime() <= 172800000L) {
            showLocationTip(getString(R.string.s2i_permission_title_gps_android), getString(R.string.s2i_permission_location_android), Manifest.permission.ACCESS_FINE_LOCATION);
            scheduleRefresh();
        } else {
            CameraPermissions.requestFineLocation(this);
        }
    }

    @Override
    public void updateTakePicMode() {
        // takePicMode is 1 when the takePic setting is on and 2 otherwise; getTakePicMode reports it.
        takePicMode = 2;
        if (GlobInfo.getConfigValue("takePic", Constants.isTakePic())) {
            takePicMode = 1;
        }
    }

    private void openLocationSettings(View v) {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(viewIntent, 0);
    }

    /**
     * Plain message dialog whose confirm button only closes it; used for device config upload and
     * binding errors.
     */
    private void showMessageDialog(String mMessage) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_uvc);
        // 设置对话框消息内容
        builder.setMessage(mMessage)
                .setPositiveButton(R.string.s2i_btn_confirm, null);
        // 显示对话框
        builder.show();
    }

    /**
     * Reports a nanogrid response to the SDK interface with code type 2. A null nanogrid still
     * sends a result carrying only the code type and location.
     */
    private void reportSelvaRaResult(NanogridDecodersResponseModel resp) {
        SelvaRaResult result = new SelvaRaResult();
        result.codeType = 2;
        if (resp.getNanogrid() != null) {

            Integer serialNumber = resp.getNanogrid().getSerialNumber();
            if (serialNumber != null) {
                String globalSerialNumber = Constants.joinEncodedIntegers(
                        resp.getNanogrid().getClientId(), serialNumber,
                        resp.getNanogrid().getProductId());
                result.serialNumber = globalSerialNumber;
            } else {
                result.serialNumber = "";
            }

            result.nId = resp.getId();
            result.data = resp.getNanogrid().getData();
            Timestamp timestamp = resp.getNanogrid().getTimestamp();
            if (timestamp != null) {
                long time = timestamp.getTime();
                result.timestamp = time;
            }
            result.nanoCount = String.valueOf(resp.getNanoCount());
            result.imgQlt = String.valueOf(resp.getImageQuality());
            result.base64String = imageBase64String;
            result.epicPath = resp.getEpicPath();
            int resultCode = resp.getResultCode();
            // 2 maps to success, 1 to suspicion, and 0 or any other value to failure.
            switch (resultCode) {
                case 2:
                    result.resultCode = S2iDecodeResultType.ENUM_RESULT_SUCCESS;
                    break;
                case 1:
                    result.resultCode = S2iDecodeResultType.ENUM_RESULT_SUSPICION;
                    break;
                case 0:
                default:
                    result.resultCode = S2iDecodeResultType.ENUM_RESULT_FAILURE;
                    break;

            }
            if (resp.getNanogrid() != null && resp.getNanogrid().getNanogridProduct() != null) {
                result.productName = resp.getNanogrid().getNanogridProduct().getName();
                result.productCompanyName = resp.getNanogrid().getNanogridProduct()
                        .getBrandOwnerName();
                result.marketingUrl = resp.getNanogrid().getNanogridProduct().getMarketingUrl();

            }
        }

        result.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());

        try {
            SelvaRaModule.selvaRaResultInterface.onSelvaRaResult(result);
        } catch (Exception e) {
            ToastUtil.showToast(getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
            Log.i("S2iCodeModule", "ErrorCode:0005");
        }
    }

    /**
     * Closing the GPS dialog restarts preview callbacks and allows the dialog to appear again on
     * the next invalid GPS.
     */
    private void dismissGpsDialog(View v) {
        gpsDialog.dismiss();
        gpsDialog = null;
        startPreviewCallback();
        gpsInvalidShown = false;
    }

    /**
     * Opens the system app details page for this package.
     */
    private void openAppSettings(View v) {
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    @Override
    public int getTakePicMode() {
        return takePicMode;
    }

    /**
     * Always reactivates the screen and stores both flags for canSendRequest and
     * checkUpdateVersion.
     */
    @Override
    public void resumeSending(boolean sendLocked, boolean retry) {

        isActive = true;
        this.sendLocked = sendLocked;
        this.retryFlag = retry;
    }

    /**
     * Stores a history row marked code 2, dated from the response create time as yyyy-MM-dd
     * HH:mm:ss in Locale.CHINA; the decode record is linked to the response id first.
     */
    private void saveHistory(NanogridDecodersResponseModel response) {
        S2iShowHistoryDto dto = new S2iShowHistoryDto();
        dto.setResultCode(2);
        if (response.getNanogrid() != null) {
            dto.setBrandOwnerName(response.getNanogrid().getBrandOwnerName());
        } else {
            dto.setBrandOwnerName("");
        }
        dto.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA).format(new Date(response.getCreateTime())));
        dto.setNanoGridId(response.getId());
        dto.setPath(null);
        if (response.getDecodeRecord() != null) {
            RLog.i("DEVDecodeRecordDto", "mNanogridDecoderDto.getId()=" +
                    response.getId());
            response.getDecodeRecord().setNanogridDecoderId(response.getId());
        }
        historyStore.saveHistory(dto, response);
    }

    private boolean handleTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Ascending by camera state through subtraction: states 5 and 1 give 4, so the mode with state
     * 1 sorts first.
     */
    private static int compareScanModes(BaseScanMode a, BaseScanMode b) {
        return a.getCameraState() - b.getCameraState();
    }

    protected void setParentView(RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    /**
     * Runs the network send off the UI thread; the argument order differs from sendDetectRequest,
     * which takes shouldRetry before qrcodeText.
     */
    protected void startSendThread(String data, SlaviDetectResult slaviDetectResult, float scaleRatio, List<Float> corners, OpenCVDetectResult openCvResult, String codeType, boolean shouldRetry, String qrcodeText) {
        new Thread(() -> this.sendDetectRequest(data, slaviDetectResult, scaleRatio, corners, shouldRetry, qrcodeText,
                codeType, openCvResult)).start();
    }

    /**
     * isPoor true, outside parallel decoding, ends the attempt with a toast; preview callbacks
     * always restart. shouldRetry then raises isRequesting, as a retrying send from
     * onDetectionResult does.
     */
    private void handleImagePoor(boolean isPoor, boolean shouldRetry) {
        if (!Constants.isParallelDecoding() && isPoor) {
            isRequesting = false;
            isSending = false;
            ToastUtil.showToast(getString(R.string.s2i_msg_image_poor));
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        this.startPreviewCallback();

        if (shouldRetry) {
            isRequesting = true;
        }
    }

    /**
     * Runs on a worker thread. The request is queued and sent, then its image and detection text
     * are stored as one pending entry; shouldRetry is passed inverted to DecodeRequest.
     */
    private void sendDetectRequest(final String data, final SlaviDetectResult slaviDetectResult, final float scaleRatio, final List<Float> corners, final boolean shouldRetry, final String qrcodeText, final String codeType, final OpenCVDetectResult openCvResult) {

        DecodeRequest mDecodeRequest = new DecodeRequest(data,
                slaviDetectResult,
                this.currentScanMode.getCameraState(),
                scaleRatio,
                System.currentTimeMillis(),
                corners,
                "",
                Constants.getDeviceDefaultZoom(),
                Constants.getFocusBoxWidth(), !shouldRetry, qrcodeText);

        // A non-empty code type replaces the qrcodeText given to the constructor.
        if (!TextUtils.isEmpty(codeType)) {
            mDecodeRequest.setQrcodeText(codeType);
        }

        if (Constants.isDetectShape()) {
            mDecodeRequest.setOpenCvResult(openCvResult);
        }
        S2iClientManager.runningRequestQueue.add(mDecodeRequest);
        mDecodeRequest.decodeWithNanogrid(mDecodeRequest, nanogridCallback);
        try {
            // Same format the callbacks split; if buildDetectionText throws, no entry is stored
            // and the response's search finds nothing.
            String pendingRequest = data + SEPARATOR + mDecodeRequest.buildDetectionText();
            synchronized (pendingRequests) {
                pendingRequests.add(pendingRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hidden whenever there is one mode or trace_callback is on, whatever visible says.
     */
    @Override
    public void setModeIndicatorVisible(boolean visible) {
        if (viewRoot != null) {
            if (scanModes.size() == 1 || GlobInfo.getConfigValue("trace_callback", false)) {
                viewRoot.setVisibility(View.GONE);
            } else {
                viewRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Datagrid variant of startSendThread; mode and decodeSource are passed through to
     * DecodeRequest.
     */
    protected void startSendThreadWithMode(final String data, final SlaviDetectResult slaviDetectResult,
                                           final float scaleRatio, final List<Float> corners,
                                           final OpenCVDetectResult openCvResult, final String codeType,
                                           final int mode, final int decodeSource) {
        new Thread(() -> this.sendDetectRequestWithMode(data, slaviDetectResult, scaleRatio, corners, codeType,
                mode, decodeSource, openCvResult)).start();
    }

    @Override
    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public void setTakePicMode(int mode) {
        takePicMode = mode;
    }

    /**
     * Like sendDetectRequest but with code type, mode and decode source in the request, always
     * carrying the OpenCV result, and answered by decodeCallback.
     */
    private void sendDetectRequestWithMode(final String data,
                                           final SlaviDetectResult slaviDetectResult, final float scaleRatio,
                                           final List<Float> corners, final String codeType, final int mode,
                                           final int decodeSource, final OpenCVDetectResult openCvResult) {

        DecodeRequest mDecodeRequest = new DecodeRequest(data,
                slaviDetectResult,
                this.currentScanMode.getCameraState(),
                scaleRatio,
                System.currentTimeMillis(),
                corners,
                codeType,
                Constants.getDeviceDefaultZoom(),
                Constants.getFocusBoxWidth(), mode, decodeSource);

        mDecodeRequest.setOpenCvResult(openCvResult);
        S2iClientManager.runningRequestQueue.add(mDecodeRequest);
        mDecodeRequest.decodeWithDatagrid(mDecodeRequest, decodeCallback);
        try {
            String pendingRequest = data + SEPARATOR + mDecodeRequest.buildDetectionText();
            synchronized (pendingRequests) {
                pendingRequests.add(pendingRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when error results are ignored: only code 2 leads anywhere. It raises isRequesting and
     * closes the flash, then opens a web page, identity card or success screen, or reports to the
     * SDK; anything else resets the flags and restarts preview.
     */
    private void handleDecodeSuccess(NanogridDecodersResponseModel response) {
        if (response != null && response.getResultCode() == 2) {
            isRequesting = true;
            closeFlash();

            if (Constants.shouldHandleResult()) {
                Intent intent = new Intent();
                detectResultMessage = new DetectResultMessage();
                if (!TextUtils.isEmpty(imageBase64String)) {
                    detectResultMessage.setImageBase64String(imageBase64String);
                }

                if (!TextUtils.isEmpty(detectResultText)) {
                    detectResultMessage.setDetectResult(detectResultText);
                }

                detectResultMessage.setDecodersResponseModel(response);
                DecodeBaseMessage message = new DecodeBaseMessage();
                if (!TextUtils.isEmpty(imageBase64String)) {
                    message.setImageBase64String(imageBase64String);
                }

                if (GlobInfo.isDebug() && !TextUtils.isEmpty(detectResultText)) {
                    message.setDetectResult(detectResultText);
                }
                message.setDecodersResponseModel(response);
                // Any non-zero web order opens the marketing URL and saves history; no sticky
                // message is posted then.
                if (response.getNanogrid() != null && response.getNanogrid().getNanogridProduct() != null && response.getNanogrid().getNanogridProduct().getDecodeWebOrder() != 0) {
                    String webSiteUrl = response.getNanogrid().getNanogridProduct().getMarketingUrl();
                    saveHistory(response);
                    intent.putExtra("webSiteUrl", webSiteUrl);
                    intent.setClass(this, S2iWebViewActivity.class);
                } else {
                    currentScanMode.getSoundPlayer().playSuccessSound();
                    if (response.getNanogrid() != null && response.getNanogrid().getNanogridProduct() != null && response.getNanogrid().getNanogridProduct().getDecodeResultType() == 1) {
                        intent.setClass(this, S2iNewDecIdentityCardActivity.class);
                    } else {
                        intent.setClass(this, S2iDecodeSuccessActivity.class);
                    }
                    intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA,
                            S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
                    EventBus.getDefault().postSticky(detectResultMessage);
                    EventBus.getDefault().postSticky(message);
                }

                startActivity(intent);
            } else {
                reportSelvaRaResult(response);
            }
        } else {
            isRequesting = false;
            isSending = false;
            this.startPreviewCallback();
        }
    }

    /**
     * Example: in strict mode, falseEpicValue 0.35 with no earlier improvement turns on rotation
     * detection and size-ratio checks and returns true, so the caller drops the response. Once
     * GlobInfo.improveUploadImage is true, later calls return false, even for 0.9.
     */
    private boolean shouldImproveUpload(double falseEpicValue) {
        if (Constants.isBeStrict()
                && !GlobInfo.improveUploadImage
                && falseEpicValue > 0.3) {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null) {
                S2iClientManager.mClientInit.getSoftware().setDetectRotate(true);
                S2iClientManager.mClientInit.getSoftware().setValidateSizeRatio(true);
            }

            GlobInfo.improveUploadImage = true;
            return true;
        }

        return false;
    }

    /**
     * Entry for a detection from the current mode. Checks run in order: send already in flight,
     * GPS, network, invalid GPS; then the mode picks the datagrid path, a local QR report in trace
     * mode, or the nanogrid path.
     */
    @Override
    public void onDetectionResult(final String data,
                                  final SlaviDetectResult slaviDetectResult, final List<Float> corners,
                                  final OpenCVDetectResult openCvResult, final boolean shouldRetry,
                                  final String codeType, int mode, boolean keepGoing, String qrcodeText) {

        RLog.i(LOG_TAG, "onSendBtn");
        // Stored before the isSending check, so a skipped detection still updates it.
        keepCapturing = keepGoing;
        if (this.isSending) {
            return;
        }

        this.isSending = true;

        // && binds tighter than ||, so isForceUploadOfValidGps guards only the
        // latitude-below-minus-90 test; the other range tests and the 0,0-with-error-code test
        // apply to every non-special user.
        if (isLocationCheckEnabled()) {
            //gpsstaus判断当前GPS是否能够使用。
            if (!Constants.isSpecialUserRole()
                    && (Constants.isForceUploadOfValidGps()
                    && GlobInfo.getLatitude() < -90
                    || GlobInfo.getLatitude() > 90
                    || GlobInfo.getLongitude() < -180
                    || GlobInfo.getLongitude() > 180
                    || (GlobInfo.getLatitude() == 0
                    && GlobInfo.getLongitude() == 0
                    && GlobInfo.getErrorCode() != 0))) {
                GlobInfo.createLoupeTipDialog(this, getResources().getString(R.string.s2i_no_valid_gps_text),
                        getString(R.string.s2i_location_error_info_android) + GlobInfo.getErrorInfo()
                                + " (" + GlobInfo.getErrorCode() + ")");
                S2iClientManager instance = S2iClientManager.getInstance();
                instance.restartLocation(1000);
                isRequesting = false;
                isSending = false;
                return;
            }
        }

        // Restarts preview callbacks without ending the attempt; with shouldRetry it also raises
        // isRequesting.
        this.handleImagePoor(false, shouldRetry);
        float scaledRatio = getZoomRatio();
        // No network: a tip dialog, hint reset and preview restart, then the attempt ends with
        // both flags cleared.
        if (!NetUtil.checkNetworkState()) {
            GlobInfo.createLoupeTipDialog(this, getString(R.string.s2i_detect_permission_title), getString(R.string.s2i_net_error));
            currentScanMode.showHint(null, true);
            this.restartPreview();
            isRequesting = false;
            isSending = false;
            return;
        }

        // The invalid-GPS dialog appears at most once until dismissed; showGpsDialog returns true
        // to mark it shown.
        if (GlobInfo.isNotValidGps() && !gpsInvalidShown) {
            gpsInvalidShown = showGpsDialog(R.layout.s2i_dialog_gps_invalid);
            isRequesting = false;
            isSending = false;
            return;
        }

        // Modes 8, 25 and 27 use the datagrid decode; decodeSource is 1 for 8 and 27 and 4 for 25.
        if (mode == 8 || mode == 25 || mode == 27) {
            showProcessingDialog();
            startSendThreadWithMode(data, slaviDetectResult, scaledRatio, corners, openCvResult, codeType,
                    mode,
                    mode != 8 && mode != 27 ? 4 : 1);
        } else if (GlobInfo.getConfigValue("trace_callback", false) && BaseScanMode.ScanModel.ENUM_SCAN_STATE_QRCODE.toString().equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            reportScanResult(data, codeType);
            isRequesting = false;
            isSending = false;
        } else {
            // Without keepCapturing no dialog is shown and the flags clear at once, so sending
            // goes on while this response is pending.
            if (keepCapturing) {
                showProcessingDialog();
            }
            if (!keepCapturing) {
                isRequesting = false;
                isSending = false;
            }

            startSendThread(data, slaviDetectResult, scaledRatio, corners, openCvResult, codeType, keepCapturing,
                    qrcodeText);
        }
    }

    /**
     * Cancelling the processing dialog abandons the wait: the hint resets, removeRequest runs as
     * in the callbacks, and both flags clear.
     */
    private void onProgressCancel(DialogInterface dialog) {
        progressDialog.dismiss();
        progressDialog = null;
        currentScanMode.showHint(null, true);
        removeRequest();
        isRequesting = false;
        isSending = false;
    }

    /**
     * Trace-mode QR report with no server call: code type 1 for QR_CODE, 3 for any other format.
     */
    private void reportScanResult(String data, String codeType) {
        SelvaRaResult result = new SelvaRaResult();
        result.data = data;
        result.codeType = 1;
        if (!"QR_CODE".equals(codeType)) {
            result.codeType = 3;
        }

        try {
            SelvaRaModule.selvaRaResultInterface.onSelvaRaResult(result);
        } catch (Exception e) {
            ToastUtil.showToast(getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
            isRequesting = false;
            Log.i("S2iCodeModule", "ErrorCode:0005");
        }
    }

    /**
     * Saves currentScanMode's model under ZOOM_MODE_KEY only when no scan code is forced, so
     * selectScanMode restores it next time.
     */
    private void saveScanModeConfig(BaseScanMode nextMode) {
        if ("".equals(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_KEY, ""))) {
            GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, this.currentScanMode.getScanModel().toString());
        }
    }

    /**
     * First mode with the model, else the first listed one; scanModes must hold at least one mode.
     */
    private BaseScanMode findScanModeByModel(BaseScanMode.ScanModel model) {
        BaseScanMode foundMode = null;
        Iterator<BaseScanMode> iterator = this.scanModes.iterator();

        while (iterator.hasNext()) {
            BaseScanMode mode = iterator.next();
            if (mode.getScanModel() == model) {
                foundMode = mode;
                break;
            }
        }

        if (foundMode == null) {
            foundMode = this.scanModes.get(0);
        }

        return foundMode;
    }

    /**
     * Frame entry point for subclasses; the frame and the current zoom ratio go to the current
     * mode.
     */
    protected void processPreviewFrame(byte[] nv21, long timestamp, int width, int height, int flips, boolean enableDetect, List<Float> corners) {
        currentScanMode.startDetect(nv21, timestamp, width, height, flips, enableDetect, corners, getZoomRatio());
    }

    @Override
    public void notifyCameraClosed() {
        currentScanMode.onCameraClosed();
    }

    @Override
    public void setZoomValue(int zoomValue) {
        this.zoomValue = zoomValue;
    }

    @Override
    public void setSkipPreviewDetect(boolean enabled) {
        GlobInfo.setConfigValue("skipPreviewDetect", enabled);
    }

    @Override
    public List<Integer> getZoomRatios() {
        return null;
    }

    /**
     * Static so it can be shown from any context; the cancel group is hidden, leaving one confirm
     * button.
     */
    public static void showExitConfirmDialog(Context context, int messageResId) {
        RelativeLayout tipView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_s2i_exit_confirm, new RelativeLayout(context), false)
                .findViewById(R.id.rl_exit);
        exitDialog = new AlertDialog.Builder(context).create();
        exitDialog.show();
        exitDialog.setContentView(tipView);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setCancelable(false);
        Button confirmButton = tipView.findViewById(R.id.grain_tip_btn_ok);
        LinearLayout bandGroup = tipView.findViewById(R.id.btn_cancel_layout);
        bandGroup.setVisibility(View.GONE);
        TextView tipMsg = tipView.findViewById(R.id.location_tip_tv_msg);
        tipMsg.setText(messageResId);

        confirmButton.setText(R.string.s2i_btn_confirm);
        confirmButton.setOnClickListener(v -> onExitConfirm(v));
    }

    /**
     * Clears isRequesting as the dialog closes and nulls exitDialog so canSendRequest no longer
     * reports busy.
     */
    private static void onExitConfirm(View v) {
        exitDialog.dismiss();
        isRequesting = false;
        exitDialog = null;
    }

    /**
     * The tag stores the permission shown, which isTipPermissionMissing reads later.
     */
    private void showLocationTip(String title, String message, String permission) {
        locationTipTitle.setText(title);
        locationTipMessage.setText(message);
        locationTipLayout.setVisibility(View.VISIBLE);
        locationTipLayout.setTag(permission);
    }

    /**
     * Pressing holds isRequesting so nothing is sent during the touch; lifting releases it, and a
     * lift above the indicator also goes to onTouchUp.
     */
    protected void handleTouchEvent(MotionEvent event) {
        RLog.i(LOG_TAG, "onTouchEvent");
        focusOnTouch(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            RLog.i(LOG_TAG, "onTouchEvent ACTION_UP");
            focusView.setDoubleChangeColor(false);
            touchY = (int) event.getY();
            isRequesting = false;
            if (touchY < viewRoot.getTop()) {
                onTouchUp(event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RLog.i(LOG_TAG, "onTouchEvent ACTION_DOWN");
            isRequesting = true;
        }

        // The mode receives every touch together with the indicator and the zoom value.
        this.currentScanMode.onScanTouch(event, viewRoot, zoomValue);
    }

    /**
     * With forced login tokenExpired stays true, so later showGpsDialog calls keep offering login.
     */
    private void onLoginClick(View v) {
        if (!Constants.isForceLogin()) {
            tokenExpired = false;
        }

        startLoginActivity();
        gpsDialog.dismiss();
        gpsDialog = null;
    }

    /**
     * Relaunches the camera screen for the stored camera version with a camera_id extra and
     * finishes this one.
     */
    @Override
    public void relaunchWithCameraId(int cameraId) {
        Intent intent = null;
        boolean useCamera2 = GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled());
        if (useCamera2) {
            intent = new Intent(this, S2iCamera2Activity.class);
        } else {
            intent = new Intent(this, S2iCameraActivity.class);
        }
        intent.putExtra("camera_id", cameraId);
        startActivity(intent);
        finish();
    }

    /**
     * Flips takePic, mode 1 storing false and any other mode true, then restarts the current
     * camera screen so it reads the new value.
     */
    @Override
    public void toggleTakePicture() {
        GlobInfo.setConfigValue("takePic", takePicMode != 1);
        finish();
        boolean useCamera2 = GlobInfo.getConfigValue("cameraVersion", Constants.isDecodeDisabled());
        Class<?> cls = useCamera2 ? S2iCamera2Activity.class : S2iCameraActivity.class;
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    @Override
    public void applyFocusMode(int focusMode) {
    }

    /**
     * The ripple shows only when asked and the animated background setting is on.
     */
    @Override
    public void setRippleVisible(boolean visible) {
        rippleView.setVisibility(
                visible && GlobInfo.isAnimationBackground(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Gesture listener for the indicator: one horizontal swipe per touch, or a tap on an item,
     * switches modes.
     */
    class GestureHandler implements GestureDetector.OnGestureListener {
        private boolean hasScrolled = false;
        private long lastTapTime = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            hasScrolled = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * One switch per gesture: hasScrolled is set on a match and cleared only in onDown.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (hasScrolled) {
                return false;
            }

            final double alpha = 30.0;
            // Angle from horizontal in degrees. Example: dx 40, dy 10 gives atan(0.25), about 14,
            // under 30, and 40 is over 15, so the right branch fires. dx 0 gives 90; dx and dy
            // both 0 give NaN, which fails both tests.
            final double angle = Math.atan(Math.abs(e2.getY() - e1.getY()) / Math.abs(e2.getX() - e1.getX())) * 180 / Math.PI;
            final float minScrollDistance = 15.0f;
            // -1: neither direction matched, so no mode is chosen.
            int page = -1;
            if (e2.getX() - e1.getX() > minScrollDistance && angle < alpha) {
                hasScrolled = true;
                modeViewPager.scrollRight(1);
                page = 1;
            } else if (e2.getX() - e1.getX() < -minScrollDistance && angle < alpha) {
                hasScrolled = true;
                modeViewPager.scrollLeft(1);
                page = 0;
            }
            // Page 1 for a rightward swipe and 0 for leftward go to getScanModeByIndex with the
            // list; the indicator then moves to the returned mode's index.
            BaseScanMode scanMode = page == -1 ? null : currentScanMode.getScanModeByIndex(page, scanModes);
            for (int i = 0; i < scanModes.size(); ++i) {
                if (scanMode == scanModes.get(i)) {
                    modeViewPager.setCurrentItem(i);
                    break;
                }
            }

            // The old mode's views are removed before currentScanMode changes. The scan code is
            // cleared so saveScanModeConfig remembers the swiped-to mode. Lupe mode also calls
            // closeFlash.
            if (scanMode != null && scanMode != currentScanMode) {
                currentScanMode.removeScanViews(rootLayout);
                GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_KEY, "");
                currentScanMode = scanMode;
                if (scanMode.getScanModel() == BaseScanMode.ScanModel.ENUM_SCAN_STATE_LUPE) {
                    closeFlash();
                }
                refreshSeekBar();
                saveScanModeConfig(scanMode);
                currentScanMode.setupZoomListener();
                currentScanMode.setSkipDetectEnabled(
                        GlobInfo.getConfigValue("skipPreviewDetect", false));
                currentScanMode.onCameraOpened();
                resetScanState();
                refreshModeSettings();
                scheduleRefresh();
                switchToFocusView();
                currentScanMode.onDpiLevelChanged(Constants.getDeviceState());
                currentScanMode.onPreviewStart();
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Taps within 500 ms of the last accepted tap are ignored but still return true.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Calendar ca = Calendar.getInstance();
            long time = ca.getTimeInMillis();
            if (time - lastTapTime <= 500L) {
                return true;
            }

            lastTapTime = time;

            float child0Left = 0;
            float child0Right = 0;
            float child1Left = 0;
            float child1Right = 0;
            float child2Left = 0;
            float child2Right = 0;
            float child3Left = 0;
            float child3Right = 0;
            float child4Left = 0;
            float child4Right = 0;
            float child5Left = 0;
            float child5Right = 0;
            float child6Left = 0;
            float child6Right = 0;

            // bounds of up to seven indicator items; missing ones repeat the last item
            if (modeViewPager.getChildCount() == 1) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = child0Left;

                child1Right = child0Right;
                child2Left = child1Left;

                child2Right = child1Right;
                child3Left = child2Left;
                child3Right = child2Right;
                child4Left = child3Left;

                child4Right = child3Right;
                child5Left = child4Left;
                child5Right = child4Right;
                child6Left = child5Left;
                child6Right = child5Right;
            } else if (modeViewPager.getChildCount() == 2) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = child1Left;

                child2Right = child1Right;
                child3Left = child2Left;
                child3Right = child2Right;
                child4Left = child3Left;
                child4Right = child3Right;
                child5Left = child4Left;

                child5Right = child4Right;
                child6Left = child5Left;
                child6Right = child5Right;
            } else if (modeViewPager.getChildCount() == 3) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = modeViewPager.getChildAt(2).getLeft();
                child2Right = modeViewPager.getChildAt(2).getRight();
                child3Left = child2Left;
                child3Right = child2Right;
                child4Left = child3Left;
                child4Right = child3Right;
                child5Left = child4Left;
                child5Right = child4Right;

                child6Left = child5Left;
                child6Right = child5Right;
            } else if (modeViewPager.getChildCount() == 4) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = modeViewPager.getChildAt(2).getLeft();
                child2Right = modeViewPager.getChildAt(2).getRight();
                child3Left = modeViewPager.getChildAt(3).getLeft();
                child3Right = modeViewPager.getChildAt(3).getRight();
                child4Left = child3Left;
                child4Right = child3Right;
                child5Left = child4Left;

                child5Right = child4Right;
                child6Left = child5Left;
                child6Right = child5Right;
            } else if (modeViewPager.getChildCount() == 5) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = modeViewPager.getChildAt(2).getLeft();
                child2Right = modeViewPager.getChildAt(2).getRight();
                child3Left = modeViewPager.getChildAt(3).getLeft();
                child3Right = modeViewPager.getChildAt(3).getRight();
                child4Left = modeViewPager.getChildAt(4).getLeft();
                child4Right = modeViewPager.getChildAt(4).getRight();
                child5Left = child4Left;
                child5Right = child4Right;
                child6Left = child5Left;
                child6Right = child5Right;
            } else if (modeViewPager.getChildCount() == 6) {
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = modeViewPager.getChildAt(2).getLeft();
                child2Right = modeViewPager.getChildAt(2).getRight();
                child3Left = modeViewPager.getChildAt(3).getLeft();
                child3Right = modeViewPager.getChildAt(3).getRight();
                child4Left = modeViewPager.getChildAt(4).getLeft();
                child4Right = modeViewPager.getChildAt(4).getRight();
                child5Left = modeViewPager.getChildAt(5).getLeft();
                child5Right = modeViewPager.getChildAt(5).getRight();
                child6Left = child5Left;
                child6Right = child5Right;
            } else {
                // Counts other than 1 to 6 read children 0 to 6 directly.
                child0Left = modeViewPager.getChildAt(0).getLeft();
                child0Right = modeViewPager.getChildAt(0).getRight();
                child1Left = modeViewPager.getChildAt(1).getLeft();
                child1Right = modeViewPager.getChildAt(1).getRight();
                child2Left = modeViewPager.getChildAt(2).getLeft();
                child2Right = modeViewPager.getChildAt(2).getRight();
                child3Left = modeViewPager.getChildAt(3).getLeft();
                child3Right = modeViewPager.getChildAt(3).getRight();
                child4Left = modeViewPager.getChildAt(4).getLeft();
                child4Right = modeViewPager.getChildAt(4).getRight();
                child5Left = modeViewPager.getChildAt(5).getLeft();
                child5Right = modeViewPager.getChildAt(5).getRight();
                child6Left = modeViewPager.getChildAt(6).getLeft();
                child6Right = modeViewPager.getChildAt(6).getRight();
            }

            //相当于左右滑动
            BaseScanMode scanMode = currentScanMode.switchScanMode(e.getX(), iconView.getWidth() / 2,
                    modeViewPager, scanModes, child0Left, child0Right, child1Left, child1Right,
                    child2Left, child2Right, child3Left, child3Right,
                    child4Left, child4Right, child5Left,
                    child5Right, child6Left, child6Right);
            // The indicator follows the returned mode; a null result or one not in scanModes
            // leaves it in place.
            for (int i = 0; i < scanModes.size(); ++i) {
                if (scanMode == scanModes.get(i)) {
                    modeViewPager.setCurrentItem(i);
                    break;
                }
            }

            // Same switch steps as a swipe, plus the lupe cover following the new mode; this path
            // does not close the flash.
            if (scanMode != null && scanMode != currentScanMode) {
                currentScanMode.removeScanViews(rootLayout);
                GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_KEY, "");
                currentScanMode = scanMode;

                scanMode.setupZoomListener();
                currentScanMode.setSkipDetectEnabled(
                        GlobInfo.getConfigValue("skipPreviewDetect", false));
                currentScanMode.onCameraOpened();
                resetScanState();

                lupeCoverView.setVisibility(currentScanMode.getScanModel() == BaseScanMode.ScanModel.ENUM_SCAN_STATE_LUPE
                        ? View.VISIBLE : View.GONE);
                RLog.i("DEVROOTVIEW", "end:onsign" + Constants.getFocusModuleCount());
                saveScanModeConfig(scanMode);
                refreshModeSettings();
                refreshSeekBar();
                scheduleRefresh();
                switchToFocusView();
                currentScanMode.onDpiLevelChanged(Constants.getDeviceState());
                currentScanMode.onPreviewStart();
            }

            // Returns true, consuming the tap, even when no mode changed.
            return true;
        }
    }


}
