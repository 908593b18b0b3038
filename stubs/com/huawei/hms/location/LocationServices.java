// Stand-in for the Huawei HMS LocationServices (com.huawei.hms.location).
package com.huawei.hms.location;

import android.content.Context;

/**
 * Each call builds a new client over the context.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
