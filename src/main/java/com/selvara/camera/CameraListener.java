/*
 * Callback contract for camera events: preview start, configuration, raw and scaled frame bytes,
 * preview touches and resize messages.
 */
package com.selvara.camera;

import android.os.Message;
import android.view.MotionEvent;

public interface CameraListener {
    void onPreviewStarted();

    void onCameraConfigured();

    void onFrameData(byte[] data);

    void onFrameDataScaled(byte[] data, int width, int height, float scale);

    void onPreviewTouch(MotionEvent event);

    void onPreviewResized(Message msg);
}
