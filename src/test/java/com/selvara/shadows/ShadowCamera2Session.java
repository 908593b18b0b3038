package com.selvara.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side stand-in for the camera sensor behind a camera2 capture session (Robolectric's
 * session takes requests and delivers nothing): while a repeating request runs, each ImageReader
 * it targets gets a picture of the scene a test puts in front of the camera every 50 ms; a single
 * capture gets one. The scene is turned as the sensor is mounted (SENSOR_ORIENTATION); the reader
 * (ShadowCamera2ImageReader) writes it in its size and format. Registered in robolectric.properties.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCamera2Session extends ShadowCameraCaptureSessionImpl {
    /** What is in front of the camera, upright; none, no pictures. */
    public static Bitmap scene;

    @RealObject
    private CameraCaptureSessionImpl session;
    private volatile CaptureRequest repeating;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeating = request;
        Thread sensor = new Thread(() -> {
            while (repeating == request) {
                expose(request);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera2 sensor");
        sensor.setDaemon(true);
        sensor.start();
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        expose(request);
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    @Implementation
    @Override
    protected void close() {
        repeating = null;
        super.close();
    }

    private void expose(CaptureRequest request) {
        Bitmap picture = scene;
        if (picture == null) {
            return;
        }
        Object device = ReflectionHelpers.getField(session, "mDeviceImpl");
        CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Matrix sensor = new Matrix();
        sensor.postRotate(orientation == null ? 0 : -orientation);
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), sensor, true);
        for (Surface target : request.getTargets()) {
            ImageReader reader = ReflectionHelpers.callInstanceMethod(Shadow.extract(target), "getContainerImageReader");
            if (reader != null) {
                ((ShadowCamera2ImageReader) Shadow.extract(reader)).deliver(picture);
            }
        }
    }
}
