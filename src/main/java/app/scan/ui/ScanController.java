/*
 * Drives a camera scan: each frame handed to doDetect is cropped and analysed on a background
 * task, a successful detection keeps a base64 JPEG, and callPdt sends that image as a decode
 * request. The decode answer either becomes UI messages on the handler given to setDecodeHandler
 * or goes to the module-level result callback. pendingRequests is static and shared by every
 * controller, and both success callbacks empty it, cancelling each request's HTTP client.
 * Detection parameters are static and built lazily on the first frame. Per-frame results are
 * overwritten each time, so callPdt relies on an earlier successful detectImage. detectLogs pairs
 * each sent image with its detection text so that onSuccess can find the text for the answered
 * request.
 */
package app.scan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.database.HistoryDao;

import com.S2i.s2i.R;
import com.selvara.activity.S2iDecodeBaseActivity;
import com.selvara.activity.S2iDecodeFailureActivity;
import com.selvara.activity.S2iDecodeSuccessActivity;
import com.selvara.activity.S2iLoginActivity;
import com.selvara.activity.S2iNewDecIdentityCardActivity;
import com.selvara.activity.S2iSettingActivity;
import com.selvara.callback.SelvaRaResult;
import com.selvara.callback.SelvaRaResultBase;
import com.selvara.callback.S2iDecodeResultType;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.location.model.LocateStateChangeMessage;
import com.selvara.location.model.S2iLocation;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.net.AbsVolleyNewPostRequest;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.net.DecodeRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.SoftwareShootingMode;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.s2iuvc.model.S2iUvcModel;
import com.selvara.s2iuvc.uvccallback.UvcSDKInterface;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.LoadingHelper;
import com.selvara.util.MainHandler;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanController implements UvcSDKInterface, HttpClientCallbackForAndroid<NanogridDecodersResponseModel> {

    /**
     * Shared across all instances. Entries are added by callPdt and doClientRequest and removed
     * only from the front by cancelAllRequest or by either success callback.
     */
    public static ArrayDeque<AbsVolleyNewPostRequest> pendingRequests = new ArrayDeque<>();
    /**
     * Cached copy of the last list returned by getSupportDevices.
     */
    protected List<String> deviceNames;
    /**
     * Last decode answer passed to showResultUi; gotoDecodeDetail and sendDebugInfo read it
     * without a null check.
     */
    protected NanogridDecodersResponseModel decodeResult;
    private Context context;
    /**
     * Receives the numeric UI message codes; most senders use it without a null check, so it must
     * be set before detection or decoding starts.
     */
    private Handler decodeHandler;
    /**
     * Created on the first detectImage call, then refilled in place by every later detection.
     */
    private OpenCVDetectResult openCvResult;
    private SlaviDetectResult slaviResult;
    /**
     * Output buffer for the processed image, sized once from the first Slavi parameters and reused
     * for every frame after that.
     */
    private byte[] pixelBuffer;
    /**
     * At most one detection runs at a time; doDetect drops incoming frames while this task is
     * still running.
     */
    private DetectTask detectTask;
    /**
     * Static, so a new controller replaces the instance for all controllers.
     */
    private static OpenCVUtils openCVUtils;
    /**
     * Static and built only while null, so config read after the first detection does not reach an
     * existing value.
     */
    private static OpenCVDetectParam openCVDetectParam;
    private static SlaviDetectParam slaviDetectParam;
    /**
     * Base64 of the last frame whose detection succeeded; a failed frame leaves the previous image
     * in place.
     */
    private String imageBase64;
    /**
     * Each entry is the sent image, the separator " slaviDetectResult ", then the detection text;
     * callPdt appends and onSuccess trims.
     */
    private final List<String> detectLogs = new ArrayList<>();
    /**
     * Holds the image part of the log entry last examined in onSuccess, not an identifier;
     * showResultUi decodes it into a bitmap.
     */
    private String requestId;
    private S2iUvcModel uvcModel;
    /**
     * Detection text from the log entry whose image matched the answered request.
     */
    private String detectResultText;

    /**
     * 设置Handler
     */
    @Override
    public void setDecodeHandler(Handler h) {
        this.decodeHandler = h;
    }

    /**
     * The context is assigned before initUvcModel, which reads it. Registering with EventBus
     * delivers any sticky location event to setLocateState at once, while decodeHandler is still
     * null, so that first event is dropped.
     */
    public ScanController(Context context) {
        this.context = context;
        new HistoryDao();
        openCVUtils = new OpenCVUtils();
        initUvcModel();
        EventBus.getDefault().register(this);
    }

    /**
     * True only when GPS is enabled in config and its status is currently off.
     */
    private boolean needOpenGpsSetting() {
        return Constants.isGpsEnabled() && Constants.isGpsStatusOff();
    }


    /**
     * Rebuilds the model from current config. The login flag is set only when forced login is on
     * and auto-login is off, and getSupportDevices also refreshes deviceNames as a side effect.
     */
    private void initUvcModel() {
        uvcModel = new S2iUvcModel();
        uvcModel.setShowSettings(Constants.isScanSettings());
        uvcModel.setIntervalTime(GlobInfo.getIntervalTime(context));
        uvcModel.setToLogin(Constants.isForceLogin() && !GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false));
        uvcModel.setSupportDevices(this.getSupportDevices(context));
        uvcModel.setCheckNeedLogin(this.checkNeedLogin());
        uvcModel.setUuid(GlobInfo.getUUID(context, false));
        uvcModel.setOpenGpsSetting(needOpenGpsSetting());
        // Color.parseColor throws IllegalArgumentException if the stored theme string cannot be
        // parsed.
        uvcModel.setThemeColor(Color.parseColor(GlobInfo.getThemeColor(context)));
        uvcModel.setDebug(GlobInfo.isDebug());
        uvcModel.setMaxDecodeErrorNum(Constants.getMaxDecodeErrorNum());
    }
    @Override
    public void addActivityToSDKManager(Activity captureActivity) {
        S2iClientManager.addActivity(captureActivity);
    }

    /**
     * Uses the configured parameters unless they are missing or have zero min_sharpness, in which
     * case it builds a default set. Border and resize sizes still come from config. The local
     * variable hides the static field, which detectImage assigns from the return value.
     */
    public OpenCVDetectParam getOpenCvDetectParam() {
        OpenCVDetectParam openCVDetectParam = Constants.buildOpenCvDetectParam();
        if (null == openCVDetectParam || openCVDetectParam.min_sharpness == 0) {
            openCVDetectParam = new OpenCVDetectParam();
            openCVDetectParam.border_size = Constants.getS2iPicBorderValue();
            openCVDetectParam.max_brightness = 240;
            openCVDetectParam.max_size_ratio = 1.5f;
            openCVDetectParam.min_brightness = 30;
            openCVDetectParam.max_reflection = 50;
            openCVDetectParam.min_size_ratio = 0.8f;
            openCVDetectParam.rescale_factor = 0.01f;
            openCVDetectParam.min_sharpness = 350;
            openCVDetectParam.min_sharpness = 200;
            openCVDetectParam.resize_width = Constants.getS2iPicWidthValue();
            openCVDetectParam.resize_height = Constants.getS2iPicHeightValue();
            openCVDetectParam.auto_zoom = 0.8f;
            // detectImage overwrites focus_length with -1 before every detection, so this value is
            // never used there.
            openCVDetectParam.focus_length = 0f;
            openCVDetectParam.is_auto_zoomed = 0;
        }
        return openCVDetectParam;
    }

    @Override
    public void callPdt() {
        // When GPS settings are required and the stored coordinates fall outside the valid ranges,
        // location is restarted and no request is sent. For example, latitude 95 (limit ±90) or
        // longitude -200 (limit ±180) both return here.
        if (needOpenGpsSetting() && (GlobInfo.getLatitude() < -90 || GlobInfo.getLatitude() > 90 || GlobInfo.getLongitude() < -180 || GlobInfo.getLongitude() > 180)) {
            S2iClientManager.getInstance().restartLocation(1000);
            return;
        }

        // Built from the latest imageBase64 and slaviResult, so it reflects whichever frame
        // detected successfully last.
        DecodeRequest decodeRequest = new DecodeRequest(imageBase64, slaviResult, 4, 0.0f);

        // Queued before sending so that a success callback can find and cancel it.
        this.pendingRequests.add(decodeRequest);
        // The OpenCV result is attached only in shape-detection mode.
        if (Constants.isDetectShape()) {
            decodeRequest.setOpenCvResult(openCvResult);
        }
        // This controller is the callback, so the answer arrives in onSuccess or onFailure.
        decodeRequest.decodeWithNanogrid(decodeRequest, this);
        try {
            // The log entry must use the exact separator that onSuccess splits on. A failure to
            // build the text is only printed, and the request has already been sent by then.
            String slaviDetectResult = decodeRequest.buildDetectionText();
            String uuidHandle = (imageBase64 + " slaviDetectResult " + slaviDetectResult);
            detectLogs.add(uuidHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消所有网络请求
     */
    @Override
    public void cancelAllRequest() {
        // Drains the queue from the front, cancelling each client that exists; an empty queue does
        // nothing.
        while (pendingRequests.iterator().hasNext()) {
            if (pendingRequests.getFirst().getNanogridHttpClient() != null) {
                pendingRequests.getFirst().getNanogridHttpClient().cancelAll();
            }
            pendingRequests.removeFirst();
        }
    }


    @Override
    public void doClientRequest(final Context applicationContext) {
        // The init request shares the static queue with decode requests. Its success therefore
        // cancels and removes every pending decode request as well.
        ClientInitNewRequest clientInitRequest = new ClientInitNewRequest();
        pendingRequests.add(clientInitRequest);
        clientInitRequest.doClientInit(new HttpClientCallback<ClientinitResponseModel>() {

            @Override
            public void onSuccess(ClientinitResponseModel result) {

                while (pendingRequests.iterator().hasNext()) {
                    if (pendingRequests.getFirst().getNanogridHttpClient() != null) {
                        pendingRequests.getFirst().getNanogridHttpClient().cancelAll();
                    }
                    pendingRequests.removeFirst();
                }
                // Reads the camera features through a chain of getters, which assumes the response
                // contains a device.
                Constants.markCameraFeatureUpload(result.getUniqueDevice().getDevice().getCamera1Feature(), result.getUniqueDevice().getDevice().getCamera2Feature());
                ClientInitSaver clientInitSaver = new ClientInitSaver();
                clientInitSaver.saveClientInit(result);
            }
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // The error is recorded on the main thread through MainHandler.
                MainHandler.getHandler().post(() -> recordError(applicationContext, statusCode, errorMessage));
            }

            private static void recordError(Context applicationContext, int statusCode, String errorMessage) {
                GlobInfo.recordErrorMessage(applicationContext, statusCode, errorMessage);
            }
        }, false);
    }

    @Override
    public void doDetect(Context context, byte[] data, int width, int height, int viewWidth, int viewHeight) {
        // The crop rectangle is computed for every frame, even when a detection is still running
        // and the frame is dropped.
        final Rect cropRect = getCropArea(width, height, viewWidth, viewHeight);
        if (detectTask == null || detectTask.getStatus() == AsyncTask.Status.FINISHED) {
            detectTask = new DetectTask(this, data, cropRect, width, height, 0);
            detectTask.execute();
        }
    }

    /**
     * Joins debug fields with underscores: quality to 2 decimals, nano count, epic value to 3
     * decimals when an epic flag exists, then sample name and serial when non-empty, then a flag
     * token. For example, quality 0.856, count 12 and no epic flag give "0.86_12_no epic_". The
     * message is sent only in debug mode.
     */
    protected void sendDebugInfo() {

        String dstBase64 = "";

        DecimalFormat df = new DecimalFormat("#0.00");
        DecimalFormat df_epic = new DecimalFormat("#0.000");

        dstBase64 += ((df.format(decodeResult.getImageQuality()) + "_"));
        dstBase64 += (decodeResult.getNanoCount() + "_");
        if (decodeResult.getEpicSuccess()!=null)
            dstBase64 += (df_epic.format(decodeResult.getEpicValue()) + "_");
        if (!TextUtils.isEmpty(decodeResult.getDebugEpicSampleName()))
            dstBase64 += (decodeResult.getDebugEpicSampleName() + "_");
        if (!TextUtils.isEmpty(decodeResult.getDebugEpicSampleSerialNumber()))
            dstBase64 += (decodeResult.getDebugEpicSampleSerialNumber() + "_");


        // Flag token is W0 for 0, W1 for 1, "null" for any other number, and "no epic" when the
        // flag is absent.
        if (decodeResult.getEpicSuccess()!=null) {
            if (decodeResult.getEpicSuccess() == 0) {
                dstBase64 += ("W0_");
            } else if (decodeResult.getEpicSuccess() == 1) {
                dstBase64 += ("W1_");
            } else {
                dstBase64 += ("null_");
            }
        }else{
            dstBase64 += ("no epic_");
        }

        if(GlobInfo.isDebug()) {
            // The string always ends with an underscore at this point, so removing the last
            // character drops it: "0.86_12_no epic".
            RLog.i("DebugInfo~" + dstBase64.substring(0, dstBase64.length() - 1));
            Message msg = new Message();
            msg.obj = dstBase64.substring(0, dstBase64.length() - 1);
            msg.what=5;
            decodeHandler.sendMessage(msg);
        }
    }

    @Override
    public SpannableStringBuilder getDetectResultInfo() {
        // Returns null until a detection has filled all four values, and always returns null
        // outside debug mode.
        if (slaviResult == null || slaviDetectParam == null || openCvResult == null || openCVDetectParam == null) {
            return null;
        }
        if (!GlobInfo.isDebug()) {
            return null;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The result text depends on shape-detection mode, and the location label with its
        // address, or a fallback, is appended after it.
        CharSequence textResult = Constants.isDetectShape() ? Constants.buildOpenCvResultText(openCVDetectParam, openCvResult, slaviResult) : Constants.buildDetectResultText(slaviResult, slaviDetectParam);
        stringBuilder.append(textResult);
        String stringLoc = "当前位置:";
        stringBuilder.append(stringLoc);
        if (S2iClientManager.getInstance().getS2iLocation() != null) {
            stringBuilder.append(S2iClientManager.getInstance().getS2iLocation().getAddress());
        } else {
            stringBuilder.append("未知");
        }

        return stringBuilder;
    }

    @Override
    public S2iUvcModel getUvcModel() {
        // Built afresh from the config of now: this controller is made once, often before client init.
        initUvcModel();
        return this.uvcModel;
    }

    @Override
    public void gotoDecodeDetail() {
        Intent intent = new Intent();
        // Code 2 opens the success screen, or the identity-card screen when the product's decode
        // type is 1. Any other code opens the failure screen with scan_mode_name 2.
        if (decodeResult.getResultCode() == 2) {
            if (decodeResult.getNanogrid() != null && decodeResult.getNanogrid().getNanogridProduct() != null
                    && decodeResult.getNanogrid().getNanogridProduct().getDecodeResultType() == 1) {
                intent.setClass(context, S2iNewDecIdentityCardActivity.class);
            } else
                intent.setClass(context, S2iDecodeSuccessActivity.class);
        } else {
            intent.setClass(context, S2iDecodeFailureActivity.class);
            intent.putExtra("scan_mode_name", 2);
        }
        DecodeBaseMessage sMsg = new DecodeBaseMessage();
        // In debug mode the message also carries the matched image, through its image-string
        // setter, and the detection text.
        if (GlobInfo.isDebug()) {
            if (!TextUtils.isEmpty(requestId)) {
                sMsg.setImageBase64String(requestId);
            }
            if (!TextUtils.isEmpty(detectResultText)) {
                sMsg.setDetectResult(detectResultText);
            }
        }
        sMsg.setDecodersResponseModel(decodeResult);
        intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA, S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
        // Posted as sticky before the activity starts, so the new screen can still read it when it
        // registers.
        EventBus.getDefault().postSticky(sMsg);
        context.startActivity(intent);
    }

    @Override
    public void gotoSetting() {
        // The running detection is cancelled with interruption before leaving for settings.
        if (detectTask != null) detectTask.cancel(true);
        Intent intent = new Intent();
        intent.setClass(context, S2iSettingActivity.class);
        context.startActivity(intent);

    }

    /**
     * 处理HTTP请求返回超时/失败等
     */
    @Override
    public void onFailure(int statusCode, String errorMessage) {
        // If results are not handled here, the status code and any location go to the module
        // callback, followed by message 1. If that callback throws, for example because none is
        // set, a toast is shown and message 0 is sent instead. Otherwise an HTTP error dialog is
        // posted to the main thread and message 0 is sent.
        if (!Constants.shouldHandleResult()) {
            try {
                S2iLocation currentState = S2iClientManager.getInstance().getS2iLocation();
                SelvaRaResultBase base = new SelvaRaResult();
                if (currentState != null) {
                    base.setS2iLocation(currentState);
                }
                base.statusCode = statusCode;
                SelvaRaModule.selvaRaResultInterface.onSelvaRaError(base);
                decodeHandler.sendEmptyMessage(1);
            } catch (Exception e) {
                ToastUtil.showToast(context.getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
                decodeHandler.sendEmptyMessage(0);
            }
        } else {
            MainHandler.getHandler().post(() -> showHttpErrorDialog(statusCode));
            decodeHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 设置Activity的上下文
     */
    @Override
    public void setActivityContext(Context context) {
        // Replaces the context used later to start activities and load resources and drawables.
        this.context = context;
    }

    /**
     * Delivered on the main thread; the ordinal of the locate state goes in arg1 of message 6.
     * Events are ignored while no handler is set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void setLocateState(LocateStateChangeMessage message) {
        if (decodeHandler != null) {
            Message msg = new Message();
            msg.arg1 = message.getLocateState().ordinal();
            msg.what = 6;
            decodeHandler.sendMessage(msg);
        }
    }

    /**
     * 显示提示信息
     */
    @Override
    public void setToastUtilString(String message) {
        ToastUtil.showToast(message);
    }

    @Override
    public void toLogin(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, S2iLoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取支持的设备
     */
    public List<String> getSupportDevices(Context context) {
        // The configured device list is preferred; the stored names are used only when it is
        // empty.
        deviceNames = Constants.getDeviceNameList();
        if (deviceNames.size() == 0) {
            deviceNames = GlobInfo.getDeviceNames(context);
        }
        return deviceNames;
    }

    /**
     * 检查是否需要登录
     */
    public boolean checkNeedLogin() {
        return checkNeedLogin(context);
    }


    /**
     * Auto-login returns false. When client init has shooting modes, the result is false if any
     * mode name contains "OTG" and true otherwise. Without modes, it is true only when logged in
     * and in OTG-only mode. For example, modes ["Camera", "OTG"] give false.
     */
    private boolean checkNeedLogin(Context context) {
        //判断是否设定自动登录
        if (GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false))
            return false;
        //根据clientInit中的拍照模式判断, 支持OTG时无需登录
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null
                && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
            for (SoftwareShootingMode softwareShootingMode : S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode()) {
                RLog.i("shootMode", softwareShootingMode.getShootingMode().getName());
                if (softwareShootingMode.getShootingMode().getName().contains("OTG")) {
                    return false;
                }
            }
            return true;
        }
        if (Constants.isLogin() && Constants.getOtgMode() == Constants.otgMode.ONLY_OTG_MODE)
            return true;
        return false;
    }


    /**
     * Stores the new parameters in the static field and then fixes rescale to 1.0, detect rotation
     * on, image rotation off and histogram improvement off, whatever the config said.
     */
    private SlaviDetectParam createSlaviParam(Rect cropRect) {
        SlaviDetectParam slaviParam = Constants.buildSlaviDetectParam(cropRect);
        slaviDetectParam = slaviParam;
        slaviDetectParam.rescale_factor = 1.0f;
        slaviParam.detect_rotate = 1;
        slaviParam.image_rotate = 0;
        slaviParam.improve_histogram = 0;
        return slaviParam;
    }

    public Rect getCropArea(int width, int height, int viewWidth, int viewHeight) {

        // A fresh Rect is passed in each call, so no crop result is shared between frames.
        return openCVUtils.getCropArea(width, height, viewWidth, viewHeight, Constants.getS2iPicBorderValue(),
                Constants.getS2iPicWidthValue(), new Rect());
    }

    /**
     * Runs on the AsyncTask background thread. The parameter pixelBuffer is the camera frame,
     * while the field this.pixelBuffer is the output buffer. Missing results, utilities and
     * parameters are created on the first call. Returns true only when the detect state equals the
     * success ordinal.
     */
    public boolean detectImage(Rect cropRect, byte[] pixelBuffer, int pixelWidth, int pixelHeight,
                               int nMode) {

        if (this.slaviResult == null) {
            this.slaviResult = new SlaviDetectResult();
        }
        if (this.openCvResult == null) {
            this.openCvResult = new OpenCVDetectResult();
        }
        if (openCVUtils == null) {
            openCVUtils = new OpenCVUtils();
        }
        if (slaviDetectParam == null) {
            slaviDetectParam = createSlaviParam(cropRect);
        }
        if (openCVDetectParam == null) {
            openCVDetectParam = getOpenCvDetectParam();
        }
        openCVDetectParam.focus_length = (float) -1;
        if (this.pixelBuffer == null) {
            // One byte per output pixel; for example, a 400 by 300 resize gives a 120000-byte
            // buffer. Changing the resize size later does not resize this buffer.
            this.pixelBuffer = new byte[slaviDetectParam.resize_height * slaviDetectParam.resize_width];
        }
        byte[] dstPixel = this.pixelBuffer;
        // Fills slaviResult, openCvResult and dstPixel in place.
        openCVUtils.s2iOpencvSlaviDetect(pixelBuffer, pixelWidth, pixelHeight, nMode,
                slaviDetectParam, slaviResult, openCVDetectParam, openCvResult, dstPixel, "");
        boolean detectSuccess = false;
        if (this.slaviResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) {
            // Only a successful frame is JPEG-encoded with the configured compression and stored
            // for callPdt.
            String base64String = openCVUtils.convertImagePixelBase64(dstPixel,
                    slaviDetectParam.resize_width, slaviDetectParam.resize_height,
                    Constants.getEffectiveJpegCompress(), 0);
            imageBase64 = base64String;
        }
        if (this.slaviResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) {
            detectSuccess = true;
        }
        return detectSuccess;
    }

    @Override
    public void onSuccess(Object request, final NanogridDecodersResponseModel result) {
        while (pendingRequests.iterator().hasNext()) {
            if (pendingRequests.getFirst().getNanogridHttpClient() != null) {
                pendingRequests.getFirst().getNanogridHttpClient().cancelAll();
            }
            pendingRequests.removeFirst();
        }
        DecodeRequest decodeRequest = (DecodeRequest) request;
        if (result != null) {
            RLog.i("LResultPic", "onResult");
            MainHandler.getHandler().post(() -> {
                // Scans for the entry whose image equals the answered request's image. requestId
                // is overwritten at each step, so when nothing matches it holds the last entry's
                // image.
                for (int i = 0; i < detectLogs.size(); i++) {
                    String s = detectLogs.get(i);
                    requestId = s.split(" slaviDetectResult ")[0];
                    if (requestId.equals(decodeRequest.getBase64String())) {
                        detectResultText = s.split(" slaviDetectResult ")[1];
                        // Entries up to the matched one belong to requests already answered or
                        // cancelled by the drain above.
                        detectLogs.subList(0, i + 1).clear();
                        break;
                    }
                }
                if (Constants.shouldHandleResult()) {
                    // Code 2 shows the result, and code 1 sends message 8. Code 0 sends message 7
                    // unless the condition contains the success text, and shows the result if that
                    // text is present or if the handler refuses the message. Any other code also
                    // shows the result.
                    switch (result.getResultCode()) {
                        case 2:
                            showResultUi(context, result);
                            break;
                        case 1:
                            decodeHandler.sendEmptyMessage(8);
                            break;
                        case 0:
                            if (TextUtils.isEmpty(result.getResultCondition()) || !result.getResultCondition().contains("解码成功")) {
                                if (!decodeHandler.sendEmptyMessage(7)) {
                                    showResultUi(context, result);
                                }
                            } else
                                showResultUi(context, result);
                            break;
                        default:
                            showResultUi(context, result);
                    }
                } else {
                    // When the callback throws, an error with the current location is reported
                    // instead, message 0 restarts the flow and error code 0005 is logged.
                    try {
                        reportResultToCallback(result);
                    } catch (Exception e) {
                        SelvaRaResultBase base = new SelvaRaResultBase();
                        base.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
                        SelvaRaModule.selvaRaResultInterface.onSelvaRaError(base);
                        decodeHandler.sendEmptyMessage(0);
                        Log.i("S2iCodeModule", "ErrorCode:0005");
                    }
                }
                RLog.i("NEWS2I", "s2i_result=" + result.getResultCode());
            });
        }
    }

    /**
     * The prompt text is chosen from the HTTP status code.
     */
    private void showHttpErrorDialog(int statusCode) {
        GlobInfo.createLoupeTipDialog(context, context.getString(R.string.s2i_detect_permission_title), NetUtil.getHttpStatusCodePromptInfo(statusCode));
    }


    /**
     * Sends message 2 with the image decoded from requestId, then message 3 with the verified or
     * failed drawable and its resource id in arg1. After that it sends message 4 and the debug
     * info, plus message 0 when continuous decoding is on.
     */
    protected void showResultUi(Context context, NanogridDecodersResponseModel result) {

        decodeResult = result;
        Bitmap resultPic = ImageUtil.stringToBitmap(requestId);
        Message Hmsg = new Message();
        Hmsg.obj = resultPic;
        Hmsg.what = 2;
        decodeHandler.sendMessage(Hmsg);
        if (decodeResult.getResultCode() == 2) {
            // LightingColorFilter computes each RGB channel as source × 0 + add, so every colour
            // channel becomes the theme colour while alpha is kept; the icon turns into a solid
            // theme-coloured shape.
            LightingColorFilter lightingColorFilter = new LightingColorFilter(0x00000000,
                    Color.parseColor(GlobInfo.getThemeColor(S2iClientManager.ThisApplication)));
            Drawable seg_result = ContextCompat.getDrawable(context, R.drawable.s2i_seg_otg_verified);
            if (seg_result != null)
                seg_result.setColorFilter(lightingColorFilter);
            Message msg = new Message();
            msg.obj = seg_result;
            msg.arg1 = R.drawable.s2i_seg_otg_verified;
            msg.what = 3;
            decodeHandler.sendMessage(msg);
            LoadingHelper loadingHelper = new LoadingHelper(context);
            loadingHelper.notifySuccess();
        } else {
            Message msg = new Message();
            msg.obj = ContextCompat.getDrawable(context, R.drawable.s2i_seg_otg_failed);
            msg.arg1 = R.drawable.s2i_seg_otg_failed;
            msg.what = 3;
            decodeHandler.sendMessage(msg);
        }
        decodeHandler.sendEmptyMessage(4);
        sendDebugInfo();
        sendMessageIf(Constants.isContinueDecoding());
    }


    /**
     * Sends message 0 only when the flag is true.
     */
    private void sendMessageIf(Boolean b) {
        if (b)
            decodeHandler.sendEmptyMessage(0);
    }

    /**
     * Fields are filled only when the answer carries a nanogrid; otherwise only the code type and
     * location are set. The serial is the joined client id, serial and product id, or empty when
     * there is no serial. Result code 1 maps to suspicion, 2 to success and anything else to
     * failure. base64String is the most recently detected frame.
     */
    private void reportResultToCallback(NanogridDecodersResponseModel result) {
        SelvaRaResult S2IResult = new SelvaRaResult();
        S2IResult.codeType = 2;
        if (result.getNanogrid() != null) {
            Integer serialNumber = result.getNanogrid().getSerialNumber();
            if (serialNumber != null) {
                S2IResult.serialNumber = Constants.joinEncodedIntegers(result.getNanogrid().getClientId(), serialNumber, result.getNanogrid().getProductId());
            } else {
                S2IResult.serialNumber = "";
            }
            S2IResult.nId = result.getId();
            S2IResult.data = result.getNanogrid().getData();
            Timestamp timestamp = result.getNanogrid().getTimestamp();
            if (timestamp != null) {
                S2IResult.timestamp = timestamp.getTime();
            }
            S2IResult.nanoCount = String.valueOf(result.getNanoCount());
            S2IResult.imgQlt = String.valueOf(result.getImageQuality());
            S2IResult.base64String = imageBase64;
            S2IResult.epicPath = result.getEpicPath();

            switch (result.getResultCode()) {
                case 1:
                    S2IResult.resultCode = S2iDecodeResultType.ENUM_RESULT_SUSPICION;
                    break;
                case 2:
                    S2IResult.resultCode = S2iDecodeResultType.ENUM_RESULT_SUCCESS;
                    break;
                default:
                    S2IResult.resultCode = S2iDecodeResultType.ENUM_RESULT_FAILURE;
                    break;
            }
            if (result.getNanogrid() != null && result.getNanogrid().getNanogridProduct() != null) {
                S2IResult.productName = result.getNanogrid().getNanogridProduct().getName();
                S2IResult.productCompanyName =
                        result.getNanogrid().getNanogridProduct().getBrandOwnerName();
                S2IResult.marketingUrl = result.getNanogrid().getNanogridProduct().getMarketingUrl();
            }
        }
        S2IResult.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
        SelvaRaModule.selvaRaResultInterface.onSelvaRaResult(S2IResult);
    }

    /**
     * Runs detectImage off the main thread, then on the main thread sends message 9 with the debug
     * text in obj and 1 or 0 in arg1. Exceptions in that delivery, including a collected
     * controller, are only printed.
     */
    private static class DetectTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<ScanController> activityReference;
        private final byte[] data;
        private final Rect cropRect;
        private final int width;
        private final int height;
        private final int nMode;

        // only retain a weak reference to the controller
        DetectTask(ScanController context, byte[] data, Rect cropRect, int width, int height, int nMode) {
            activityReference = new WeakReference<>(context);
            this.data = data;
            this.cropRect = cropRect;
            this.width = width;
            this.height = height;
            this.nMode = nMode;
        }


        @Override
        protected Boolean doInBackground(String... strings) {
            return activityReference.get().detectImage(this.cropRect, this.data, this.width
                    , this.height, this.nMode);
        }

        @Override
        protected void onPostExecute(Boolean detectSuccess) {
            try {
                Message message = new Message();
                message.what = 9;
                message.obj = activityReference.get().getDetectResultInfo();
                message.arg1 = (detectSuccess ? 1 : 0);
                activityReference.get().decodeHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
