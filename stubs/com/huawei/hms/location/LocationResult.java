// Stand-in for the Huawei HMS LocationResult (com.huawei.hms.location): one delivered fix.
package com.huawei.hms.location;

public class LocationResult {
    private final HWLocation location;

    public LocationResult(HWLocation location) {
        this.location = location;
    }

    public HWLocation getLastHWLocation() {
        return location;
    }
}
