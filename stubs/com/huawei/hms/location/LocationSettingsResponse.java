// Stand-in for the Huawei HMS LocationSettingsResponse (com.huawei.hms.location): the settings
// check passed.
package com.huawei.hms.location;

public class LocationSettingsResponse {
}
