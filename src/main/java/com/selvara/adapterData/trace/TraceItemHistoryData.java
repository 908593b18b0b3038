/*
 * Describes a history row for a multi-type adapter. It holds a time and a location, each paired
 * with its own title string, plus a flag read through isShowRecords. getItemType always returns 3.
 */
package com.selvara.adapterData.trace;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TraceItemHistoryData implements MultiItemEntity {

    private String time;
    private String timeTitle;
    private String location;
    private String locationTitle;
    /**
     * Because the field itself is named isShowRecords, its setter is setShowRecords, and the
     * setter assigns the field without using "this." since the parameter name differs.
     */
    private boolean isShowRecords;

    public String getLocation() {
        return location;
    }
    public String getLocationTitle() {
        return locationTitle;
    }

    public String getTime() {
        return time;
    }
    public String getTimeTitle() {
        return timeTitle;
    }

    public boolean isShowRecords() {
        return isShowRecords;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationTitle(String locationTitle) {
        this.locationTitle = locationTitle;
    }

    public void setShowRecords(boolean showRecords) {
        isShowRecords = showRecords;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeTitle(String timeTitle) {
        this.timeTitle = timeTitle;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
