package com.selvara.activity.ScanMode;

import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;

import java.util.List;

public interface ScanHost {
    float getZoomRatio();

    void restartDetection();
    void setAutoFocusEnabled(boolean autoFocusEnabled);


    void setDisplayDensity(int displayDensity);

    boolean isDetecting();

    boolean isFlashOn();

    void setCurrentIndex(int currentIndex);


    /**
     * SealCodeScanMode calls this with dpm 25 and isFromCrop true, and only when the result has
     * noCheck set.
     */
    void onDetectionResult(String originImageString, SlaviDetectResult detectResult, List<Float> rl,
                                  OpenCVDetectResult codeReg, boolean noCheck, String errInfo, int dpm, boolean isFromCrop, String publicData);

    void clearResults();

    void stopPreview();

    int getModeType();

}
