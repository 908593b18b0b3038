/*
 * Obtains device locations through the HMS fused location service and copies each fix into the
 * inherited location object and into GlobInfo. startLocating builds the client, request and
 * callback once, then checks the device location settings. Only if that check succeeds does it
 * request updates every 5 seconds on the main looper, and the callback updates the location on
 * each result. Settings or request failures call onLocatingStopped, and resolvable settings errors
 * are posted as sticky LocateErrorMessage events. stopLocating removes the updates and clears the
 * client, so the next start builds everything again.
 */
package app.location;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.S2i.s2i.R;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.HWLocation;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;
import com.selvara.eventbus.message.LocateErrorMessage;
import com.selvara.location.model.S2iLocation;
import com.selvara.main.SelvaRaModule;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import org.greenrobot.eventbus.EventBus;

public class HuaweiLocator extends BaseLocator {

    private final static String TAG = "e";

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    public HuaweiLocator(Context context, int locatingType,
                         SelvaRaModule.Language language) {
        this(context, null, locatingType, language);
    }

    private HuaweiLocator(Context context, String callbackPkg, int locatingType,
                          SelvaRaModule.Language language) {
        super(context, callbackPkg, locatingType, language);
    }

    @Override
    public void startLocating() {
        super.startLocating();

        // Because of this null check, a repeated start while running does nothing beyond the
        // superclass call. stopLocating resets locationClient to null to allow a fresh setup.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);

            SettingsClient settingsClient = LocationServices.getSettingsClient(context);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

            locationRequest = new LocationRequest();
            // Balanced power accuracy with a 5000 ms interval. setNeedAddress asks for the address
            // fields that updateLocation reads from HWLocation.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(5000);

            locationRequest.setNeedAddress(true);
            // Addresses come back in Chinese only when the language name equals
            // GlobInfo.SDK_LANGUAGE_CH; every other language gets English.
            locationRequest.setLanguage(TextUtils.equals(GlobInfo.SDK_LANGUAGE_CH, language.name()) ? "zh" : "en");

            builder.addLocationRequest(locationRequest);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    RLog.i(TAG, locationAvailability.getWifiStatus() + "");
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A null result returns before onLocationAcquired is called.
                    if (locationResult == null) {
                        return;
                    }

                    onLocationAcquired();

                    updateLocation(locationResult);
                }
            };

            // Location updates are requested only once the device settings check passes
            settingsClient.checkLocationSettings(builder.build())
                    .addOnSuccessListener(this::requestUpdates)
                    .addOnFailureListener(this::onSettingsError);

            // The timeout starts right after the asynchronous settings check is issued, so it runs
            // while the check and the first fix are still pending.
            startTimeout();
        }
    }

    /**
     * Runs only after the settings check succeeds. Updates are delivered on the main looper, so
     * updateLocation runs on that thread.
     */
    private void requestUpdates(LocationSettingsResponse response) {
        onLocationAcquired();

        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                .addOnSuccessListener(this::onRequestSuccess)
                .addOnFailureListener(this::onRequestFailure);
    }

    private void onRequestSuccess(Void result) {
        onLocationAcquired();
        RLog.i(TAG, "位置请求成功");
    }

    /**
     * Reads the status code through ApiException. Only a ResolvableApiException is posted as a
     * sticky event, so a subscriber registered later still receives it along with the exception
     * needed to resolve the settings; other errors are only logged.
     */
    private void onSettingsError(Exception exception) {
        onLocatingStopped();
        ApiException apiException = (ApiException) exception;
        int errorKey = apiException.getStatusCode();
        if (exception instanceof ResolvableApiException) {
            ResolvableApiException rae = (ResolvableApiException) exception;
            EventBus.getDefault().postSticky(new LocateErrorMessage(errorKey, rae));
        }

        RLog.e(TAG, apiException.getStatusCode() + "");
    }

    private void onRequestFailure(Exception exception) {
        onLocatingStopped();
        RLog.e(TAG, "位置请求失败：" + exception.getMessage());
    }

    /**
     * Creates the location object on first use and reuses it afterwards. A result with no last
     * HWLocation leaves the previous values in place. Province comes from the state, district from
     * the county and address from the feature name.
     */
    private void updateLocation(LocationResult locationResult) {
        if (location == null) {
            location = new S2iLocation();
        }

        HWLocation huaweiLocation = locationResult.getLastHWLocation();

        if (huaweiLocation != null) {

            RLog.i(TAG, "huaweiLocation: " + locationResult.getLastHWLocation().getLatitude()
                    + locationResult.getLastHWLocation().getLongitude() + locationResult.getLastHWLocation().getFeatureName());
            location.setCountry(huaweiLocation.getCountryName());
            location.setProvince(huaweiLocation.getState());

            location.setCity(huaweiLocation.getCity());
            location.setDistrict(huaweiLocation.getCounty());

            location.setAddress(huaweiLocation.getFeatureName());

            location.setLatitude(huaweiLocation.getLatitude());
            location.setLongitude(huaweiLocation.getLongitude());
            // Error code -1 and the poor network or GPS message are written with every fix, both
            // here and in GlobInfo.
            location.setErrorCode(-1);
            location.setErrorInfo(context.getString(R.string.s2i_location_poor_network_or_gps_android));

            GlobInfo.setLatitude(huaweiLocation.getLatitude());
            GlobInfo.setLongitude(huaweiLocation.getLongitude());
            GlobInfo.setAddress(huaweiLocation.getFeatureName());

            GlobInfo.setErrorCode(-1);
            GlobInfo.setErrorInfo(context.getString(R.string.s2i_location_poor_network_or_gps_android));

        }
    }

    @Override
    public void stopLocating() {
        super.stopLocating();
        RLog.i(TAG, "stopListener");

        // removeLocationUpdates runs asynchronously; the field is cleared at once without waiting,
        // and onLocatingStopped runs later from either result listener.
        if (locationClient != null) {
            RLog.i(TAG, "stopListener");
            locationClient.removeLocationUpdates(locationCallback)
                    .addOnSuccessListener(this::onStopSuccess)
                    .addOnFailureListener(this::onStopFailure);

            locationClient = null;
        }
    }

    private void onStopSuccess(Void result) {
        onLocatingStopped();
        RLog.i(TAG, "停止位置更新成功");
    }

    private void onStopFailure(Exception exception) {
        onLocatingStopped();
        RLog.e(TAG, "停止位置更新失败：" + exception.getMessage());
    }
}
