// Stand-in for the USB camera library's camera (com.serenegiant.usb.UVCCamera). The device it
// stands for sees one picture: the image file named by the system property
// com.serenegiant.picture, or a plain grey field when none is named.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Gives 640 x 480 RGBX frames (four bytes a pixel) of the picture, ten a second, while previewing.
 */
public class UVCCamera {
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int PIXEL_FORMAT_RGBX = 3;
    private static final long FRAME_INTERVAL_MILLIS = 100L;
    private static final long STARTUP_MILLIS = 500L;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private SurfaceTexture previewTexture;
    private IFrameCallback frameCallback;
    private volatile Thread previewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (!ctrlBlock.isOpen()) {
            throw new IllegalStateException("device is closed: " + ctrlBlock.getDevice().getDeviceName());
        }
        this.ctrlBlock = ctrlBlock;
    }

    /**
     * The preview shows the picture. A null texture (a view not yet on screen) shows nothing.
     */
    public void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    /**
     * Only PIXEL_FORMAT_RGBX is given.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewThread != null) {
            return;
        }
        Bitmap picture = loadPicture();
        if (previewTexture != null) {
            Surface surface = new Surface(previewTexture);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
            surface.release();
        }
        ByteBuffer frame = ByteBuffer.allocateDirect(FRAME_WIDTH * FRAME_HEIGHT * 4);
        byte[] pixels = new byte[frame.capacity()];
        picture.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
        Thread thread = new Thread(() -> deliverFrames(frame, pixels), "UVCCamera");
        previewThread = thread;
        thread.start();
    }

    public synchronized void stopPreview() {
        Thread thread = previewThread;
        previewThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void destroy() {
        stopPreview();
        ctrlBlock = null;
    }

    /**
     * Like a device, the camera takes a moment (STARTUP_MILLIS) to send its first frame.
     */
    private void deliverFrames(ByteBuffer frame, byte[] pixels) {
        long wait = STARTUP_MILLIS;
        while (previewThread == Thread.currentThread()) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
            wait = FRAME_INTERVAL_MILLIS;
            IFrameCallback callback = frameCallback;
            if (callback != null && previewThread == Thread.currentThread()) {
                frame.clear();
                frame.put(pixels);
                frame.flip();
                callback.onFrame(frame);
            }
        }
    }

    private static Bitmap loadPicture() {
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        String path = System.getProperty("com.serenegiant.picture");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            frame.eraseColor(Color.GRAY);
        } else {
            new Canvas(frame).drawBitmap(picture, null, new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT), null);
        }
        return frame;
    }
}
