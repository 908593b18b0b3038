// Stand-in for the Huawei HMS LocationRequest (com.huawei.hms.location).
package com.huawei.hms.location;

/**
 * What a location client is asked for: how often, how accurately, and whether each fix carries
 * an address in the given language.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval;
    boolean needAddress;
    String language;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public LocationRequest setLanguage(String language) {
        this.language = language;
        return this;
    }
}
