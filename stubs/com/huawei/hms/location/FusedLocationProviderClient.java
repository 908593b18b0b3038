// Stand-in for the Huawei HMS FusedLocationProviderClient (com.huawei.hms.location), over the
// platform LocationManager and Geocoder.
package com.huawei.hms.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns HMS-style location requests into platform LocationManager updates: each callback is
 * wrapped in a LocationListener kept in a map by callback, so removeLocationUpdates can find and
 * unregister it. Tasks come back already complete, a SecurityException becomes a failed task with
 * NO_PERMISSION, and addresses come from the Geocoder's first match.
 */
public class FusedLocationProviderClient {
    private static final int NO_PERMISSION = 10803;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * High accuracy asks the GPS; every other priority the network provider.
     */
    static String providerFor(LocationRequest request) {
        return request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Each fix reaches the callback on the looper given, with its address looked up first when
     * the request asks for one.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(new HWLocation(location, request.needAddress ? lookUpAddress(location, request.language) : null)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(providerFor(request), request.interval, 0, listener, looper);
        } catch (SecurityException e) {
            return new Task<>(null, new ApiException(NO_PERMISSION, e.getMessage()));
        }
        listeners.put(callback, listener);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }

    private Address lookUpAddress(Location location, String language) {
        try {
            Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language);
            List<Address> addresses = new Geocoder(context, locale).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
