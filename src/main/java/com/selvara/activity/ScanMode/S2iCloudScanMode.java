/*
 * Holds the process-wide cloud decoding flow: client initialization, per-frame local detection,
 * and upload of a passing frame for decoding. initClient clears the init flag and starts a
 * client-init request with this object as its callback; onSuccess or onFailure then set the flag
 * and report to SelvaRaModule. detectCode refuses frames until that flag is set. When a frame
 * passes detection it is submitted, canDetect blocks further submissions, and nanogridCallback
 * turns the reply into a result or an error and reopens detection. Status codes returned to
 * callers are the values given to ENUM_DETECT_RESULT constants.
 */
package com.selvara.activity.ScanMode;

import com.S2i.s2i.R;
import com.selvara.callback.S2iClientInitBase;
import com.selvara.callback.S2iClientInitResult;
import com.selvara.callback.SelvaRaResult;
import com.selvara.callback.SelvaRaResultBase;
import com.selvara.callback.S2iParam;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.net.DecodeRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.MainHandler;
import com.selvara.util.RLog;
import com.selvara.util.ToastUtil;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * 掃描到啟動雲端解碼後的流程
 *
 */
public class S2iCloudScanMode implements HttpClientCallback {
    protected static final String TAG = "S2iCloudScanMode";

    // 客户端初始化是否已返回（成功或失败）
    private static boolean clientInitialized;

    /**
     * Static and shared by every detectCode call; it crops, runs detection and Base64-encodes the
     * output image.
     */
    static OpenCVUtils openCVUtils = new OpenCVUtils();

    //锐化检测
    private OpenCVDetectParam detectParam;

    /**
     * Created on the first detectCode call, reused for every later frame, and passed to
     * submitImage with the image.
     */
    private SlaviDetectResult detectResult;

    /**
     * 方便外部单例访问
     */
    private static final S2iCloudScanMode instance=new S2iCloudScanMode();

    public static S2iCloudScanMode getInstance(){
        return instance;
    }

    /**
     * Private, so the static instance is the only object; canDetect and the cached detection
     * objects live on it.
     */
    private S2iCloudScanMode(){
    }

    /**
     * Returns the cached parameters from Constants, or a full default set when none are cached or
     * the cached min_sharpness is 0. For example, a cached set with min_sharpness 0 is discarded
     * entirely, not just that field. Either way the five flags at the end are then set to 0.
     * detectCode calls this once and keeps the result.
     */
    public OpenCVDetectParam getDetectParam() {
        OpenCVDetectParam openCVDetectParam = Constants.buildOpenCvDetectParam();

        //如果缓存中没有openCVDetectParam参数、或者openCVDetectParam参数中的最小清晰度为0，那么将重置openCVDetectParam参数
        if (null == openCVDetectParam || openCVDetectParam.min_sharpness == 0) {
            openCVDetectParam = new OpenCVDetectParam();
            openCVDetectParam.border_size = Constants.getS2iPicBorderValue();
            openCVDetectParam.max_brightness = 240;
            openCVDetectParam.max_size_ratio = 1.5f;
            openCVDetectParam.min_brightness = 30;
            openCVDetectParam.max_reflection = 50;
            openCVDetectParam.min_size_ratio = 0.8f;
            openCVDetectParam.rescale_factor = 0.01f;
            //数值越大，越严格，越不容易过
            openCVDetectParam.min_sharpness = 350;
            openCVDetectParam.min_sharpness = 200;
            openCVDetectParam.resize_width = Constants.getS2iPicWidthValue();
            openCVDetectParam.resize_height = Constants.getS2iPicHeightValue();
            openCVDetectParam.auto_zoom = 0.8f;
            openCVDetectParam.focus_length = 0f;
            openCVDetectParam.is_auto_zoomed = 1;
        }

        openCVDetectParam.double_pixel = 0;
        openCVDetectParam.image_color = 0;
        openCVDetectParam.validate_size_ratio = 0;
        openCVDetectParam.detect_rotate = 0;
        openCVDetectParam.detect_block = 0;

        return openCVDetectParam;
    }

    /**
     * Cleared by submitImage when an upload starts and set back in both nanogridCallback paths, so
     * detectCode submits no new frame while a decode request is pending.
     */
    private boolean canDetect = true;

    /**
     * Client-init failure: marks init as returned so detectCode gets past UN_INIT, then forwards
     * the code and message with result 0 to the init listener.
     */
    @Override
    public void onFailure(int errorCode, String errorMessage) {
        clientInitialized = true;

        try {
            S2iClientInitBase s2iClientInitBase = new S2iClientInitBase();
            s2iClientInitBase.setResult(0);
            s2iClientInitBase.setCode(errorCode);
            s2iClientInitBase.setMessage(errorMessage);
            SelvaRaModule.s2iClientInitInterface.onS2iClientInitError(s2iClientInitBase);
        } catch (Exception e) {
            // Reached when the init listener is not set or throws; a toast is shown instead of the
            // callback.
            ToastUtil.showToast(S2iClientManager.ThisApplication.getResources().getString(R.string.s2i_client_callback_not_set_exception_android));
        }
    }

    /**
     * Client-init success: marks init as returned, records camera features, saves the response,
     * then reports camera and preview settings to the init listener with result 1.
     */
    @Override
    public void onSuccess(Object result) {
        clientInitialized = true;
        ClientinitResponseModel clientInitResult = (ClientinitResponseModel) result;

        Constants.markCameraFeatureUpload(clientInitResult.getUniqueDevice().getDevice().getCamera1Feature(),
                clientInitResult.getUniqueDevice().getDevice().getCamera2Feature());

        // 儲存clientInit回傳值
        ClientInitSaver saver = new ClientInitSaver();
        saver.saveClientInit(clientInitResult);

        try {
            S2iParam p = new S2iParam();
            p.setFocusFrameHeight(Constants.getScaledFocusWidth());
            p.setFocusFrameWidth(Constants.getFocusBoxWidth());
            p.setPreviewImageHeight(Constants.getPreviewHeight());
            p.setPreviewImageWidth(Constants.getPreviewWidth());
            p.setTakePic(Constants.isTakePic());
            p.setCameraId(Constants.getCameraIdValue());
            p.setCamera2Api(Constants.isDecodeDisabled());
            // Zoom is 1 when no OpenCV parameters are cached, otherwise the configured zoom ratio.
            p.setZoom(Constants.buildOpenCvDetectParam() == null ? 1 : Constants.getOpencvZoomRatio());

            S2iClientInitResult s2iClientInitResult = new S2iClientInitResult();
            s2iClientInitResult.setResult(1);
            s2iClientInitResult.setS2iParam(p);
            SelvaRaModule.s2iClientInitInterface.onS2iClientInit(s2iClientInitResult);
        } catch (Exception e) {
            ToastUtil.showToast(S2iClientManager.ThisApplication.getResources().getString(R.string.s2i_client_callback_not_set_exception_android));
            RLog.i("S2iCodeModule", "ErrorCode:0005");
        }
    }

    /**
     * Must complete before detectCode can pass ENUM_DETECT_UN_INIT; the flag is cleared first, so
     * frames are refused until the new response arrives.
     */
    public void initClient() {
        clientInitialized = false;
        //執行Client Initial流程
        new ClientInitNewRequest().doClientInit(this, false);
    }

    //-----------enter-------------slavi code--------------
    public int detectCode(byte[] data, int nV21Size, int nScreenWidth, int nFormat, boolean isImageRotated) {
        // Checks run in this order and the first hit is returned: not initialized (3), missing
        // client-init or software data (0), upload in progress (2), invalid GPS (4). The numbers
        // are those given to the enum constants.
        if (!clientInitialized) {
            return ENUM_DETECT_RESULT.ENUM_DETECT_UN_INIT.ordinal();
        }

        ClientinitResponseModel clientInitResult = S2iClientManager.mClientInit;
        // NOT_ALLOW is also returned when isSkipCamera() is false, even with a complete
        // client-init response.
        if (null == clientInitResult || null == clientInitResult.getSoftware() || !Constants.isSkipCamera()) {
            return ENUM_DETECT_RESULT.ENUM_DETECT_NOT_ALLOW.ordinal();
        }

        if (!canDetect) {
            return ENUM_DETECT_RESULT.ENUM_DETECT_NETWORKING.ordinal();
        }

        //NONE GPS 阻擋
        if (GlobInfo.isNotValidGps()) {
            return ENUM_DETECT_RESULT.ENUM_DETECT_NONE_GPS.ordinal();
        }

        if (null == detectResult) {
            detectResult = new SlaviDetectResult();
        }

        // Fetched once and never refreshed afterwards; focus_length is then forced to -1 on every
        // frame, replacing the 0 from the defaults.
        if (detectParam == null) {
            detectParam = getDetectParam();
        }
        // 检测清晰度和图像标定
        detectParam.focus_length = -1;
        OpenCVDetectResult openCVDetectResult = new OpenCVDetectResult();
        SlaviDetectParam slaviDetectParam = Constants.buildSlaviDetectParam(
                openCVUtils.getCropArea(nScreenWidth, nV21Size, GlobInfo.M_NSCREENHEIGHT, Constants.getFocusBoxWidth(),
                        Constants.getS2iPicBorderValue(), Constants.getS2iPicWidthValue(), new Rect()));
        if (isImageRotated) {
            slaviDetectParam.image_rotate = 1;
        } else {
            slaviDetectParam.image_rotate = 0;
        }

        int nDetectImageHeight = nV21Size;
        if (nFormat == 8) {
            nDetectImageHeight = data.length;
        }
        // Holds resize_width times resize_height bytes, for example 256 by 256 gives 65536. The
        // detect call fills it, and it is Base64-encoded for upload on success.
        byte[] detectImage = new byte[slaviDetectParam.resize_width * slaviDetectParam.resize_height];
        openCVUtils.s2iOpencvSlaviDetect(data, nDetectImageHeight, nScreenWidth, nFormat, slaviDetectParam, detectResult, detectParam, openCVDetectResult, detectImage, "");

        // 检测通过且有设备UUID时提交图像解码
        if (detectResult.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal() && GlobInfo.getUUID(S2iClientManager.ThisApplication, false) != null) {
            // Returns 1 as soon as the upload starts, while the decode result arrives later
            // through nanogridCallback. Any other detect state, or a missing UUID, falls through
            // to -1.
            submitImage(openCVUtils.convertImagePixelBase64(detectImage, slaviDetectParam.resize_width, slaviDetectParam.resize_height, Constants.getEffectiveJpegCompress(), 0), detectResult);
            return ENUM_DETECT_RESULT.ENUM_DETECT_SUCCESS.ordinal();
        }

        //----------------------------------------------------
        return ENUM_DETECT_RESULT.ENUM_DETECT_FAILURE.ordinal();
    }

    /**
     * A successful reply is posted to the main thread before the result is built and canDetect is
     * reset. A failure reports the error and resets canDetect directly on the thread that delivers
     * it.
     */
    HttpClientCallbackForAndroid nanogridCallback = new HttpClientCallbackForAndroid<NanogridDecodersResponseModel>() {
        @Override
        public void onSuccess(Object successContext, final NanogridDecodersResponseModel nanogridDecodersResult) {
            MainHandler.getHandler().post(() -> handleNanogridResponse(nanogridDecodersResult));
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            RLog.e(TAG, "onError=" + errorCode);
            GlobInfo.recordErrorMessage(errorCode, errorMessage);
            try {
                SelvaRaResultBase selvaRaResultBase = new SelvaRaResultBase();
                selvaRaResultBase.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
                selvaRaResultBase.statusCode = errorCode;
                SelvaRaModule.selvaRaResultInterface.onSelvaRaError(selvaRaResultBase);
            } catch (Exception e) {
                ToastUtil.showToast(S2iClientManager.ThisApplication.getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
            }
            // 允许再次检测
            canDetect = true;
        }

        //处理nanogridDecode回应
        private void handleNanogridResponse(NanogridDecodersResponseModel nanogridDecodersResult) {

            // A result code of 0 is reported as an error carrying only the location, with no
            // status code set.
            if (nanogridDecodersResult.getResultCode() == 0) {
                RLog.w(TAG, "nanogridDecode resultCode 0");
                try {
                    SelvaRaResultBase selvaRaResultBase = new SelvaRaResultBase();
                    selvaRaResultBase.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
                    SelvaRaModule.selvaRaResultInterface.onSelvaRaError(selvaRaResultBase);
                } catch (Exception e) {
                    ToastUtil.showToast(S2iClientManager.ThisApplication.getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
                }
            } else {
                notifyResult(nanogridDecodersResult);
            }
            // 允许再次检测
            canDetect = true;
        }
    };

    /**
     * Builds the result from the nanogrid block. When that block is absent, only the location is
     * set and every other field keeps its default. Serial number and timestamp are filled only
     * when present.
     */
    private void notifyResult(final NanogridDecodersResponseModel nanogridDecodersResponse) {
        final SelvaRaResult selvaRaOutParcelable = new SelvaRaResult();

        if (nanogridDecodersResponse.getNanogrid() != null) {
            Integer serialNumber = nanogridDecodersResponse.getNanogrid().getSerialNumber();
            if (serialNumber != null) {
                // Combined from client id, serial number and product id by
                // Constants.joinEncodedIntegers.
                selvaRaOutParcelable.serialNumber = Constants.joinEncodedIntegers(nanogridDecodersResponse.getNanogrid().getClientId(), serialNumber, nanogridDecodersResponse.getNanogrid().getProductId());
            }
            selvaRaOutParcelable.data = nanogridDecodersResponse.getNanogrid().getData();

            Timestamp timestamp = nanogridDecodersResponse.getNanogrid().getTimestamp();
            if (timestamp != null) {
                // Passed on as milliseconds since the epoch, which is what Timestamp.getTime
                // returns.
                selvaRaOutParcelable.timestamp = timestamp.getTime();
            }

            if (nanogridDecodersResponse.getNanogrid() != null && nanogridDecodersResponse.getNanogrid().getNanogridProduct() != null) {
                selvaRaOutParcelable.productName = nanogridDecodersResponse.getNanogrid().getNanogridProduct().getName();
                selvaRaOutParcelable.productCompanyName = nanogridDecodersResponse.getNanogrid().getNanogridProduct().getBrandOwnerName();
                selvaRaOutParcelable.marketingUrl = nanogridDecodersResponse.getNanogrid().getNanogridProduct().getMarketingUrl();
            }
        }

        selvaRaOutParcelable.setS2iLocation(S2iClientManager.getInstance().getS2iLocation());
        try {
            SelvaRaModule.selvaRaResultInterface.onSelvaRaResult(selvaRaOutParcelable);
        } catch (Exception e) {
            ToastUtil.showToast(S2iClientManager.ThisApplication.getResources().getString(R.string.s2i_uvc_callback_not_set_exception_android));
            RLog.i("S2iCodeModule", "ErrorCode:0005");
        }
    }

    /**
     * A null image does nothing and leaves canDetect true. Otherwise canDetect is cleared before
     * the request starts, so frames arriving meanwhile get ENUM_DETECT_NETWORKING.
     */
    protected void submitImage(String imageData, SlaviDetectResult detectResult) {
        if (imageData != null) {
            canDetect = false;
            DecodeRequest decodeRequest = new DecodeRequest(imageData, detectResult, 1);
            decodeRequest.decodeWithNanogrid(decodeRequest, this.nanogridCallback);
        }


    }

    //检测状态
    public enum ENUM_DETECT_RESULT {
        /**
         * The second argument becomes the value callers get from ordinal(): FAILURE gives -1 and
         * NONE_GPS gives 4. If a reflective write throws, the stack trace is printed and the
         * declaration index stays.
         */
        ENUM_DETECT_FAILURE("ENUM_DETECT_FAILURE", -1),
        ENUM_DETECT_NOT_ALLOW("ENUM_DETECT_NOT_ALLOW", 0),
        ENUM_DETECT_SUCCESS("ENUM_DETECT_SUCCESS", 1),
        ENUM_DETECT_NETWORKING("ENUM_DETECT_NETWORKING", 2),
        ENUM_DETECT_UN_INIT("ENUM_DETECT_UN_INIT", 3),
        ENUM_DETECT_NONE_GPS("ENUM_DETECT_NONE_GPS", 4);

        // 通过反射把 ordinal() 和 name() 改为给定的值
        private ENUM_DETECT_RESULT(String enumName, int enumOrdinal) {
            try {
                // For constants without a body the superclass is java.lang.Enum, which declares
                // the ordinal and name fields written below.
                Class superclass = this.getClass().getSuperclass();
                Objects.requireNonNull(superclass);
                Field fieldOrdinal = ((Class) superclass).getDeclaredField("ordinal");

                fieldOrdinal.setAccessible(true);

                fieldOrdinal.set(this, enumOrdinal);

                fieldOrdinal.setAccessible(false);

                Field fieldName = this.getClass().getSuperclass().getDeclaredField("name");

                fieldName.setAccessible(true);

                fieldName.set(this, enumName);

                fieldName.setAccessible(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
