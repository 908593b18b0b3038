package com.selvara.camera;

import android.os.Message;
import android.view.MotionEvent;

/**
 * Camera lifecycle, frame, touch and message callbacks for the scan screen.
 */
public interface CameraListener {
    void onResume3();

    void onPause2();

    void onFrameData(byte[] data);

    void onFrameDataScaled(byte[] data, int width, int height, float scale);

    void onTouchEvent2(MotionEvent event);

    void handleMessage2(Message msg);
}
