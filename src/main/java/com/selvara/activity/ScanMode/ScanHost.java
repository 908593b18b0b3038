/*
 * Callback contract a scan mode uses to reach its hosting screen. It covers reading zoom and
 * capture mode, and driving focus, flash, zoom, location checks and settings. It also covers
 * closing the screen and handing back detection results together with the encoded image.
 */
package com.selvara.activity.ScanMode;

import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;

import java.util.List;

public interface ScanHost {
    float getZoomRatio();

    void closeScreen();
    void setModeIndicatorVisible(boolean visible);


    void applyFocusMode(int focusMode);

    boolean isDetectionAllowed();

    boolean toggleFlash();

    void setZoomValue(int zoomValue);


    void onDetectionResult(String originImageString, SlaviDetectResult detectResult, List<Float> rl,
                                  OpenCVDetectResult codeReg, boolean noCheck, String errInfo, int dpm, boolean isFromCrop, String publicData);

    void checkLocationAccess();

    void openSettings();

    int getTakePicMode();

}
