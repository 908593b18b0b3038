package com.selvara.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Host-side stand-in for the camera sensor when a picture is taken (Robolectric's camera hands
 * over an empty picture): the JPEG shows the scene a test puts in front of the camera, turned as
 * the sensor of the last opened camera is mounted. Registered by the tests that take pictures.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    /** What is in front of the camera, upright. */
    public static Bitmap scene;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getLastOpenedCameraId(), info);
            Matrix sensor = new Matrix();
            sensor.postRotate(-info.orientation);
            Bitmap picture = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), sensor, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
