// Stand-in for the Huawei HMS LocationAvailability (com.huawei.hms.location).
package com.huawei.hms.location;

public class LocationAvailability {
    private final int wifiStatus;

    public LocationAvailability(int wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }
}
