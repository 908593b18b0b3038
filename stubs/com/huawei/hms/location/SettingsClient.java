// Stand-in for the Huawei HMS SettingsClient (com.huawei.hms.location), over the platform
// LocationManager.
package com.huawei.hms.location;

import android.content.Context;
import android.location.LocationManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ResolvableApiException;

public class SettingsClient {
    /**
     * The status code of a failure the user can resolve in the settings.
     */
    public static final int RESOLUTION_REQUIRED = 6;

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes when the provider each request would use is switched on; otherwise fails with a
     * resolvable exception that opens the location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.requests) {
            if (!locationManager.isProviderEnabled(FusedLocationProviderClient.providerFor(locationRequest))) {
                return new Task<>(null, new ResolvableApiException(RESOLUTION_REQUIRED, "location is switched off"));
            }
        }
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
