// Stand-in for the USB camera library's frame callback (com.serenegiant.usb.IFrameCallback).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * Called on the camera's own thread with one frame, positioned at 0 and limited to its size.
     */
    void onFrame(ByteBuffer frame);
}
