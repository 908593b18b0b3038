package com.selvara.activity;

import android.view.MotionEvent;

import java.util.List;

/**
 * Operations a camera scan screen offers its scan modes: zoom, flash, preview callbacks, still
 * pictures and the take-picture mode, focus mode, camera version and id, preview size, idle timer,
 * sending state and touch focus. Only getZoomRatios returns a value.
 */
public interface ViewCallback {

    void setZoom(int zoom);

    void setActive(boolean active);

    void setSkipPreviewDetect(boolean enabled);

    void setRippleVisible(boolean visible);

    void closeFlash();

    void notifyCameraClosed();

    void toggleTakePicture();

    void setTakePicMode(int mode);

    List<Integer> getZoomRatios();

    void startPreviewCallback();

    void switchCameraVersion();

    void cancelIdleTimer(boolean shouldCount);

    void relaunchWithCameraId(int cameraId);

    void takePicture();

    void applyPreviewSize(String size);

    void updateTakePicMode();

    void resumeSending(boolean sendLocked, boolean retry);

    void toggleFocusMode();

    void takePictureIfTakePicMode();

    void stopPreviewCallback();

    void reloadClientConfig();

    void openFlash();

    void restartPreview();

    void focusOnTouch(MotionEvent event);

    void onTouchUp(MotionEvent event);
}
