package com.selvara.activity;

import android.view.MotionEvent;

import java.util.List;

/**
 * Operations a camera scan view accepts: zoom, focus, flash and torch, scan control, orientation
 * locks, progress and messages, album, camera switching, lifecycle hooks and touch events. Only
 * getCodes returns a value.
 */
public interface ViewCallback {

    void setZoom(int zoom);

    void setAutoFocus(boolean enabled);

    void setFlashEnabled(boolean enabled);

    void setTorch(boolean on);

    void startScan();

    void stopScan();

    void resetScan();

    void setOrientation(int orientation);

    List<Integer> getCodes();

    void lockOrientation();

    void unlockOrientation();

    void setVisible(boolean visible);

    void setProgress2(int progress);

    void dismissDialog();

    void showMessage(String message);

    void captureFrame();

    void setScanMode(boolean first, boolean second);

    void openAlbum();

    void switchCamera();

    void onResume2();

    void onStop2();

    void clearCache();

    void onDestroyView();

    void onTouchDown(MotionEvent event);

    void onTouchUp(MotionEvent event);
}
