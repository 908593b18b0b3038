/*
 * Carries one captured image with its detection results and sends them to the decode service. A
 * caller builds it with the image and whichever optional values a constructor takes, may add an
 * OpenCV result and QR text through the setters, and then calls one of the two decode methods.
 * Both decode methods build the same request model from these fields plus device, location and
 * init data held in GlobInfo and S2iClientManager. The Datagrid path converts that model into the
 * Datagrid type and adds codeType and oversampling. buildDetectionText formats the same results as
 * a one-line text summary and sends nothing.
 */
package com.selvara.net;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.datagrid.model.DatagridDecodersRequestModel;
import com.selvara.okhttp.nanogrid.NanogridHttpClient;
import com.selvara.okhttp.nanogrid.model.NanoGridQRRequestModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersRequestModel;
import com.selvara.okhttp.nanogrid.model.ShootingMode;
import com.selvara.okhttp.nanogrid.model.SoftwareVersion;
import com.selvara.okhttp.nanogrid.model.UniqueDevice;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.util.BinarySearchUtil;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import java.util.List;

public class DecodeRequest extends AbsVolleyNewPostRequest {
    /**
     * Image payload, placed unchanged in the model's base64 field.
     */
    private final String base64String;
    private final SlaviDetectResult slaviResult;
    /**
     * Set after construction through setOpenCvResult. When it is null, the OpenCV fields are
     * skipped and the low-percent flag is sent as false.
     */
    private OpenCVDetectResult openCvResult;
    private final int shootingModeId;
    /**
     * Raw focus value: it is sent divided by 10 as focusLength and unchanged as the OpenCV focus
     * length.
     */
    private float focusLength;
    private long timeMillis;
    /**
     * When present, index 0 is shown as Light and index 1 as EVLevel in buildDetectionText.
     */
    private List<Float> lightValues;
    /**
     * A non-empty value adds a QR decode sub-object that carries it as id.
     */
    private String qrCodeId;

    private String qrcodeText;

    private int zoom;
    private int frameWidth;

    private String thumbnailBase64;
    /**
     * Set only by the last constructor and sent only on the Datagrid path; 0 otherwise.
     */
    private int codeType;
    private int oversampling;

    public DecodeRequest(String base64String, SlaviDetectResult slaviResult, int shootingModeId){
        this.base64String = base64String;
        this.slaviResult = slaviResult;
        this.shootingModeId = shootingModeId;
    }

    public DecodeRequest(String base64String, SlaviDetectResult slaviResult, int shootingModeId, float focusLength){
        this.base64String = base64String;
        this.slaviResult = slaviResult;
        this.shootingModeId = shootingModeId;
        this.focusLength = focusLength;
    }

    public DecodeRequest(String base64String, SlaviDetectResult slaviResult, int shootingModeId, float focusLength, long timeMillis, List<Float> lightValues, String qrCodeId, int zoom, int frameWidth) {
        this.base64String = base64String;
        this.slaviResult = slaviResult;
        this.shootingModeId = shootingModeId;
        this.focusLength = focusLength;
        this.timeMillis = timeMillis;
        this.lightValues = lightValues;
        this.qrCodeId = qrCodeId;
        this.zoom = zoom;
        this.frameWidth = frameWidth;
    }

    /**
     * Adds a thumbnail image over the nine-argument form; it is sent as the model's thumbnail
     * field.
     */
    public DecodeRequest(String base64String, SlaviDetectResult slaviResult, int shootingModeId, float focusLength, long timeMillis, List<Float> lightValues, String qrCodeId, int zoom, int frameWidth,boolean flag,String thumbnailBase64) {
        this.base64String = base64String;
        this.slaviResult = slaviResult;
        this.shootingModeId = shootingModeId;
        this.focusLength = focusLength;
        this.timeMillis = timeMillis;
        this.lightValues = lightValues;
        this.qrCodeId = qrCodeId;
        this.zoom = zoom;
        this.frameWidth = frameWidth;
        this.thumbnailBase64 = thumbnailBase64;
    }

    /**
     * The only constructor that sets codeType and oversampling, which decodeWithDatagrid applies
     * to its model.
     */
    public DecodeRequest(String base64String, SlaviDetectResult slaviResult, int shootingModeId, float focusLength, long timeMillis, List<Float> lightValues, String qrCodeId, int zoom, int frameWidth, int codeType, int oversampling) {
        this.base64String = base64String;
        this.slaviResult = slaviResult;
        this.shootingModeId = shootingModeId;
        this.focusLength = focusLength;
        this.timeMillis = timeMillis;
        this.lightValues = lightValues;
        this.qrCodeId = qrCodeId;
        this.zoom = zoom;
        this.frameWidth = frameWidth;
        this.codeType = codeType;
        this.oversampling = oversampling;
    }

    public String getBase64String(){
        return base64String;
    }

    /**
     * The model comes from this object's own fields; the request argument is only handed to the
     * client with it. Jackson converts the Nanogrid model into the Datagrid model by matching
     * property names. Turning FAIL_ON_UNKNOWN_PROPERTIES off lets fields that exist only in the
     * Nanogrid model be dropped instead of failing the conversion.
     */
    public void decodeWithDatagrid(DecodeRequest request, HttpClientCallbackForAndroid listener){
        nanogridHttpClient = getNanogridHttpClient(listener);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DatagridDecodersRequestModel model1 = mapper.convertValue(buildDecodeModel(),DatagridDecodersRequestModel.class);
        // No model could be built (logged there): the decode fails without a request.
        if (model1 == null) {
            listener.onFailure(-1, "解码接口e");
            return;
        }

        model1.setCodeType(codeType);
        model1.setOversampling(oversampling);
        nanogridHttpClient.datagridDecode(model1, request);
    }

    /**
     * Sends the Nanogrid model as is; with no model, it reports failure code -1 to the listener
     * and sends nothing.
     */
    public void decodeWithNanogrid(DecodeRequest request, HttpClientCallbackForAndroid listener){
        nanogridHttpClient = getNanogridHttpClient(listener);
        NanogridDecodersRequestModel model = buildDecodeModel();
        if (model == null) {
            listener.onFailure(-1, "解码接口e");
            return;
        }
        nanogridHttpClient.nanoGridDecodersForAndroid(request,model);
    }
    /**
     * Builds a text summary of detection values. With shape detection on, it reads openCvResult,
     * so setOpenCvResult must have been called first. Both branches read slaviResult, which must
     * be non-null. Rescale factors are rounded to 2 places by BinarySearchUtil.round.
     */
    public String buildDetectionText(){
        StringBuilder msg = new StringBuilder();

        if (Constants.isDetectShape()){
            msg.append("sharp : ").append(openCvResult.sharpness).append(" ").append("symbol_size").append(" : ").append(openCvResult.symbol_size)
                   .append(" ").append("reflection").append(": ").append(openCvResult.reflection_diff).append("\n")
                    .append(" ").append("brightness").append(" : ").append(openCvResult.brightness).append(" ").append("valid_size").append(" : ").append(openCvResult.valid_size)
                    .append(" ").append("rescale").append(": ").append(BinarySearchUtil.round(openCvResult.rescale_factor,2)).append("\n");

            // M-sequence positions and strengths are added only when OpenCV M-sequence detection
            // is also enabled.
            if (Constants.isOpencvDetectMseq()){
                msg.append(" ").append("m1_x").append(": ").append(slaviResult.mseq_x1).append(" ").append("m2_x").append(": ").append(slaviResult.mseq_x2);

                msg.append(" ").append("m1").append(": ").append(slaviResult.mseq_x1_intensitive).append(" ").append("m2").append(": ").append(slaviResult.mseq_x2_intensitive)
                        .append(" ").append("snr1").append(": ").append(slaviResult.mseq_x1_snr).append(" ").append("snr2").append(": ").append(slaviResult.mseq_x2_snr);
            }
        }
        else {
            msg.append("dist_bw: ").append(slaviResult.dist_bw)
                    .append(" ").append("brightness").append(": ").append(slaviResult.brightness).append(" ").append("sharpness")
                    .append(": ").append(slaviResult.sharpness);

            msg.append(" ").append("m1").append(": ").append(slaviResult.mseq_x1_intensitive).append(" ").append("m2").append(": ").append(slaviResult.mseq_x2_intensitive)
                    .append(" ").append("snr1").append(": ").append(slaviResult.mseq_x1_snr).append(" ").append("snr2").append(": ").append(slaviResult.mseq_x2_snr);
            msg.append(" ").append("rescale_factor").append(": ").append(BinarySearchUtil.round(slaviResult.rescale_factor,2));
        }

        // The raw field is shown here, not the value divided by 10 that goes into the model.
        msg.append(" ").append("focusLength").append(": ").append(focusLength);
        msg.append(" ").append("color channel").append(": ").append(slaviResult.detected_color_channel);
        // When lightValues is present, it needs at least two entries.
        if (lightValues != null) {
            msg.append(" ").append("Light").append(": ").append(lightValues.get(0)).append(" ").append("EVLevel").append(": ").append(lightValues.get(1));
        }

        return msg.toString();
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setOpenCvResult(OpenCVDetectResult openCvResult) {
        this.openCvResult = openCvResult;
    }

    public void setQrcodeText(String qrcodeText) {
        this.qrcodeText = qrcodeText;
    }

    @Override
    public NanogridHttpClient getNanogridHttpClient() {
        return nanogridHttpClient;
    }

    /**
     * Requires S2iClientManager.mClientInit and its unique device to be set already, which
     * ClientInitSaver does. Any exception, including a missing init or a non-numeric DPI config,
     * is logged and null is returned; the decode then fails with code -1 and sends nothing.
     */
    private NanogridDecodersRequestModel buildDecodeModel(){
        try {
            NanogridDecodersRequestModel model = new NanogridDecodersRequestModel();

            model.setLatitude(GlobInfo.getLatitude());
            model.setLongitude(GlobInfo.getLongitude());
            model.setErrorCode(GlobInfo.getErrorCode());
            // The error text is cut at a fixed marker, and only the part before the marker is
            // kept.
            if(!TextUtils.isEmpty(GlobInfo.getErrorInfo()))
                model.setErrorInfo(GlobInfo.getErrorInfo().split(" 请到http://lbs")[0]);
            // This length check runs on the full error text, not the cut one. When that text is
            // 255 characters or more, its first 100 characters replace the cut value; for example,
            // a 300-character message is sent as its first 100 characters even if the marker
            // appeared earlier.
            if(GlobInfo.getErrorInfo().length()>=255){
                model.setErrorInfo(GlobInfo.getErrorInfo().substring(0,100));
            }
            if(!TextUtils.isEmpty(qrCodeId)){
                NanoGridQRRequestModel qrRequestModel = new NanoGridQRRequestModel();
                qrRequestModel.setId(qrCodeId);
                model.setQrCodeDecode(qrRequestModel);
            }

            // Address fields are filled only when a location has been obtained; latitude and
            // longitude come from GlobInfo either way.
            if(S2iClientManager.getInstance().getS2iLocation() != null){
                model.setCity(S2iClientManager.getInstance().getS2iLocation().getCity());
                model.setCountry(S2iClientManager.getInstance().getS2iLocation().getCountry());
                model.setProvince(S2iClientManager.getInstance().getS2iLocation().getProvince());
                model.setAddress(S2iClientManager.getInstance().getS2iLocation().getAddress());
                model.setDistrict(S2iClientManager.getInstance().getS2iLocation().getDistrict());
            }
            // The module version is a fixed string, set here and again further down; the software
            // block comes from the saved init response.
            SoftwareVersion softwareVersion = new SoftwareVersion();
            softwareVersion.setSelvaraModuleVersion("4.14.0");
            softwareVersion.setVersion(GlobInfo.getNativeVersionName(S2iClientManager.ThisApplication));
            softwareVersion.setVersionCode(GlobInfo.getNativeVersionCode(S2iClientManager.ThisApplication));
            softwareVersion.setSoftware(S2iClientManager.mClientInit.getSoftware());
            model.setSoftwareVersion(softwareVersion);
            ShootingMode shootingMode = new ShootingMode();
            shootingMode.setId(shootingModeId);
            model.setShootingMode(shootingMode);

            // The UUID is read with false, so it is never deleted here, unlike client init, which
            // may pass true.
            UniqueDevice uniqueDevice = new UniqueDevice();
            uniqueDevice.setUdid(GlobInfo.getUUID(S2iClientManager.ThisApplication, false));
            uniqueDevice.setDevice(S2iClientManager.mClientInit.getUniqueDevice().getDevice());
            model.setUniqueDevice(uniqueDevice);

            // Example: a raw focus value of 35 is sent as 3.5.
            model.setFocusLength(focusLength/10F);

            model.setZoom(zoom);

            //添加焦框尺寸
            model.setFrameWidth(frameWidth);

            // Slavi fields are sent only if a detect result was given. The version string joins
            // major, minor and revision with dots, so 1, 2 and 3 become 1.2.3.
            if (slaviResult != null) {
                model.setSlaviDetectedColorChannel(slaviResult.detected_color_channel);
                model.setSlaviX1(slaviResult.x1);
                model.setSlaviY1(slaviResult.y1);
                model.setSlaviX2(slaviResult.x2);
                model.setSlaviY2(slaviResult.y2);
                model.setDistanceBlackWhite(slaviResult.dist_bw);
                model.setBrightness(slaviResult.brightness);
                model.setSharpness(slaviResult.sharpness);
                model.setLeftIntensitive(slaviResult.mseq_x1_intensitive);
                model.setRightIntensitive(slaviResult.mseq_x2_intensitive);
                model.setLeftSignalNoiseRate(slaviResult.mseq_x1_snr);
                model.setRightSignalNoiseRate(slaviResult.mseq_x2_snr);

                model.setFirstRescaleFactor(slaviResult.rescale_factor_first);
                model.setS2iSymbolSize(slaviResult.symbol_size);
                model.setS2iDetectVersion(slaviResult.major_version + "." + slaviResult.minor_version + "." + slaviResult.revision_number);
                model.setDetectedState(slaviResult.detectState);
            }

            if (openCvResult != null) {
                model.setOpencvX(openCvResult.x);
                model.setOpencvY(openCvResult.y);
                model.setOpencvWidth(openCvResult.width);
                model.setOpencvHeight(openCvResult.height);

                model.setOpencvValidSize(openCvResult.valid_size);
                model.setOpencvSharpness(openCvResult.sharpness);
                model.setOpencvDar(openCvResult.dar);
                model.setOpencvSymbolSize(openCvResult.symbol_size);
                model.setOpencvReflectionDiff(openCvResult.reflection_diff);
                model.setOpencvBrightness(openCvResult.brightness);
                model.setOpencvRescaleFactor(openCvResult.rescale_factor);
                model.setOpencvFocusLength(focusLength);
                // Frame width and zoom come from the current OpenCV detect parameters, or 0 when
                // none are built; buildOpenCvDetectParam is called again for each read.
                model.setOpencvFrameWidth(Constants.buildOpenCvDetectParam()==null?0:Constants.buildOpenCvDetectParam().frame_width);
                model.setOpencvZoom(Constants.buildOpenCvDetectParam()==null?0:Constants.getOpencvZoomRatio());
                model.setRotateDegree(openCvResult.rotate_degree);

                model.setS2iOpencvVersion(openCvResult.major_version + "." + openCvResult.minor_version +"." + openCvResult.revision_number);
            }

            model.setBase64String(base64String);
            model.setDebug(GlobInfo.isDebug());
            model.setQrcodeText(qrcodeText);
            // The camera id falls back to 0 when none is stored.
            model.setCameraId(GlobInfo.getConfigValue("camera_id", 0));
            // The stored DPI setting is a string that is parsed to an int, with the Nanogrid
            // default DPI as fallback. A non-numeric value throws, which ends in a null model.
            model.setClientShootingDpi(Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue()))));
            // True only if an OpenCV result exists and its is_90_upload equals 1.
            model.setLowPercentUpload(openCvResult==null?false:openCvResult.is_90_upload==1);
            model.setSelvaraModuleVersion("4.14.0");

            model.setThumbnailImageBase64(thumbnailBase64);

            return model;

        } catch (Exception e) {
            RLog.e("LNet", "解码接口e" + e);
        }
        return null;
    }
}
