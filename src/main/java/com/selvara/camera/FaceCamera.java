package com.selvara.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera view of the face check: the back camera, or the front one after changeCamera(true); a
 * flash that is switched by hand; pictures near 1280 pixels wide.
 */
public class FaceCamera extends CameraBase {
    private boolean front = false;

    public FaceCamera(Context context) {
        super(context);
    }

    @Override
    protected int chooseCameraId() {
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reopens the preview on the front camera (true) or the back camera (false).
     */
    public void changeCamera(boolean front) {
        this.front = front;
        release();
        openCamera();
    }

    /**
     * Sets the supported picture size closest to 1280 pixels wide.
     */
    public void setPictureSize() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - 1280) < Math.abs(best.width - 1280)) {
                best = size;
            }
        }
        parameters.setPictureSize(best.width, best.height);
        camera.setParameters(parameters);
    }
}
