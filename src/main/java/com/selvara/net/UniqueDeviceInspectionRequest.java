/*
 * Sends a device inspection report with an image. buildInspection gathers location, device UUID,
 * focus frame width, zoom and, on newer Android versions, phone identifiers into an Inspection.
 * requestUniqueDeviceInspection then posts it through a new Nanogrid client. That client is not
 * stored, so the inherited getter stays null.
 */
package com.selvara.net;

import android.os.Build;
import android.util.ArrayMap;

import com.selvara.location.model.S2iLocation;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.Inspection;
import com.selvara.okhttp.nanogrid.model.InspectionUniqueDevice;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.JsonUtil;
import com.selvara.util.PhoneInfoUtil;
import com.selvara.util.RLog;

import java.util.Map;

import org.json.JSONObject;

public class UniqueDeviceInspectionRequest extends AbsVolleyNewPostRequest {

    private final String inspectionBase64String;

    public UniqueDeviceInspectionRequest(String inspectionBase64String){
        this.inspectionBase64String = inspectionBase64String;
    }

    public void requestUniqueDeviceInspection( HttpClientCallback listener){
        getNanogridHttpClient(listener).nanogridUniqueDeviceInspection(buildInspection());
    }

    /**
     * Any exception during building is logged, and null is returned in its place.
     */
    private Inspection buildInspection(){
        try {
            Inspection inspection = new Inspection();
            S2iLocation s2iLocation = S2iClientManager.getInstance().getS2iLocation();

            if(s2iLocation != null){
                inspection.setCountry(s2iLocation.getCountry());
                inspection.setProvince(s2iLocation.getProvince());
                inspection.setCity(s2iLocation.getCity());
                inspection.setAddress(s2iLocation.getAddress());
                inspection.setLatitude(s2iLocation.getLatitude());
                inspection.setLongitude(s2iLocation.getLongitude());
            }

            // The suspicious flag is always sent as 0.
            inspection.setSuspicious(0);

            InspectionUniqueDevice inspectionUniqueDevice = new InspectionUniqueDevice();
            inspectionUniqueDevice.setUdid(GlobInfo.getUUID(S2iClientManager.ThisApplication, false));
            inspection.setUniqueDevice(inspectionUniqueDevice);

            inspection.setInspectionImageBase64String(inspectionBase64String);

            //添加焦框尺寸
            inspection.setFrameWidth(Constants.getFocusBoxWidth());
            // With shape detection on, zoom is the OpenCV zoom ratio, or 0 when no detect
            // parameters are built; otherwise it is the device default zoom.
            inspection.setZoom(Constants.isDetectShape() ? (Constants.buildOpenCvDetectParam()==null?0:Constants.getOpencvZoomRatio()) : Constants.getDeviceDefaultZoom());

            // Phone number, IMSI and IMEI are gathered only on API 22 (LOLLIPOP_MR1) and above;
            // below that, no remark is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String tel = PhoneInfoUtil.getPhoneNumber(S2iClientManager.ThisApplication);
                String imsi = PhoneInfoUtil.getImsi(S2iClientManager.ThisApplication);
                String imei = PhoneInfoUtil.getImei(S2iClientManager.ThisApplication);
                Map<String, String> remark = new ArrayMap<>();
                remark.put("tel", tel);
                remark.put("imsi", imsi);
                remark.put("imei", imei);

                // The map is serialised with JsonUtil and parsed again into a JSONObject, so the
                // remark is sent as a JSON string with tel, imsi and imei keys.
                JSONObject jsonArray = new JSONObject(JsonUtil.toJson2(remark));

                inspection.setRemark(jsonArray.toString());
            }

            return inspection;

        } catch (Exception e) {
            RLog.e("LNet", "侦查接口e" + e);
        }
        return null;
    }
}
