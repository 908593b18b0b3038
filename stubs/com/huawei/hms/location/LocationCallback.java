// Stand-in for the Huawei HMS LocationCallback (com.huawei.hms.location).
package com.huawei.hms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
