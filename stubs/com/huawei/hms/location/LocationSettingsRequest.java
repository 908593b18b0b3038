// Stand-in for the Huawei HMS LocationSettingsRequest (com.huawei.hms.location).
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests whose needs the settings check weighs.
 */
public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
