/*
 * Settings bag for the UVC screen, written through setters and read through getters, with no
 * defaults beyond Java's, so each value is false, 0 or null until set. The USB side depends on
 * supportDevices: S2iUVCModule.isSupportedDevice calls contains on it, so it must be set before
 * any camera is checked.
 */
package com.selvara.s2iuvc.model;

import java.util.List;

/**
 * The UVC screen's settings, filled by the SDK side (ScanController) from the client config.
 */
public class S2iUvcModel {
    private boolean showSettings;
    /**
     * Seconds of the countdown before scanning goes on after a result.
     */
    private int intervalTime;
    private boolean toLogin;
    /**
     * Product names of the USB cameras the screen opens.
     */
    private List<String> supportDevices;
    /**
     * checkNeedLogin and toLogin are separate flags; setting one does not change the other.
     */
    private boolean checkNeedLogin;
    private String uuid;
    private boolean openGpsSetting;
    private int themeColor;
    private boolean debug;
    /**
     * An int with no range check here; 0 is what an unset model holds.
     */
    private int maxDecodeErrorNum;

    public int getIntervalTime() {
        return intervalTime;
    }

    public int getMaxDecodeErrorNum() {
        return maxDecodeErrorNum;
    }

    public List<String> getSupportDevices() {
        return supportDevices;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isCheckNeedLogin() {
        return checkNeedLogin;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isOpenGpsSetting() {
        return openGpsSetting;
    }

    public boolean isShowSettings() {
        return showSettings;
    }

    public boolean isToLogin() {
        return toLogin;
    }

    public void setCheckNeedLogin(boolean checkNeedLogin) {
        this.checkNeedLogin = checkNeedLogin;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Stored as given; a zero or negative count is not rejected here.
     */
    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setMaxDecodeErrorNum(int maxDecodeErrorNum) {
        this.maxDecodeErrorNum = maxDecodeErrorNum;
    }

    public void setOpenGpsSetting(boolean openGpsSetting) {
        this.openGpsSetting = openGpsSetting;
    }

    public void setShowSettings(boolean showSettings) {
        this.showSettings = showSettings;
    }

    public void setSupportDevices(List<String> supportDevices) {
        // Keeps the caller's list itself, not a copy, so later changes to that list change which
        // cameras match.
        this.supportDevices = supportDevices;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public void setToLogin(boolean toLogin) {
        this.toLogin = toLogin;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
