// Stand-in for the Huawei HMS HWLocation (com.huawei.hms.location): a fix with its address.
package com.huawei.hms.location;

import android.location.Address;
import android.location.Location;

public class HWLocation {
    private final double latitude;
    private final double longitude;
    private final Address address;

    /**
     * address may be null when none was asked for or none was found; the address getters then
     * give null.
     */
    public HWLocation(Location location, Address address) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountryName() {
        return address == null ? null : address.getCountryName();
    }

    public String getState() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getCounty() {
        return address == null ? null : address.getSubLocality();
    }

    public String getFeatureName() {
        return address == null ? null : address.getFeatureName();
    }
}
