package com.selvara.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.selvara.activity.S2iCameraActivity;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import java.util.List;

/**
 * Camera preview view over android.hardware.Camera. The camera opens when the view is attached
 * and is released when it is detached or released. Preview frames (NV21) go to the listener's
 * onFrameDataScaled while preview callbacks are on, and a taken picture (JPEG) goes to
 * onFrameData. The view covers its frame with the preview, cut centred, so it may be wider than
 * the screen.
 */
public class CameraBase extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraBase";

    public enum CameraAction {
        ACTION_FOCUS
    }

    protected Camera camera;
    protected int cameraId = 0;
    protected CameraListener listener;
    private View frame;
    private Camera.Size previewSize;
    private boolean previewCallbackOn = true;
    private boolean previewing = false;
    private boolean surfaceReady = false;
    private int focusMode = Constants.FOCUSEMODE_TIMER;
    private float zoomScale = 1f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            autoFocus();
            handler.postDelayed(this, Constants.getAutoFocusTimeInterval());
        }
    };

    /**
     * Starts invisible: the camera opens once the view is made visible (after the camera
     * permission is granted) and attached.
     */
    public CameraBase(Context context) {
        super(context);
        getHolder().addCallback(this);
        setVisibility(INVISIBLE);
    }

    public void setCameraBaseInterface(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * The container the preview covers; null means the parent.
     */
    public void setFrame(DrawerLayout frame) {
        this.frame = frame;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            openCamera();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && isAttachedToWindow()) {
            openCamera();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Opens the camera stored under S2I_CAMERA_ID (the first one when that id does not exist) and
     * configures it.
     */
    protected void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            cameraId = chooseCameraId();
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            RLog.e(TAG, "open camera failed: " + e.getMessage());
            camera = null;
            return;
        }
        GlobInfo.setConfigValue("max_camera_number", Math.max(0, Camera.getNumberOfCameras() - 1));
        configure();
        startPreview();
    }

    protected int chooseCameraId() {
        int id = GlobInfo.getConfigValue(GlobInfo.S2I_CAMERA_ID, 0);
        return id >= 0 && id < Camera.getNumberOfCameras() ? id : 0;
    }

    /**
     * Preview size, picture size, orientation, focus mode and zoom range; tells the listener the
     * settings are done.
     */
    private void configure() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            Size[] previewSizes = new Size[sizes.size()];
            for (int i = 0; i < sizes.size(); i++) {
                previewSizes[i] = new Size(sizes.get(i).width, sizes.get(i).height);
            }
            GlobInfo.previewSizes = previewSizes;
        }
        Camera.Size size = choosePreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            GlobInfo.setConfigValue("currentPreviewSize", size.width + "x" + size.height);
        }
        Camera.Size picture = choosePictureSize(parameters);
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        if (parameters.isZoomSupported()) {
            GlobInfo.MAX_ZOOM = parameters.getMaxZoom();
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            RLog.e(TAG, "setParameters failed: " + e.getMessage());
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(displayOrientation());
        setFocusMode(GlobInfo.getConfigValue("focusMode", Constants.getFocusMode()));
        requestLayout();
        if (listener != null) {
            listener.onCameraConfigured();
        }
    }

    /**
     * The stored "WxH" size, else the configured preview size, else the size closest to 1920
     * pixels wide with the frame's shape.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        String stored = GlobInfo.getConfigValue("currentPreviewSize", "");
        int wantWidth = Constants.getPreviewWidth();
        int wantHeight = Constants.getPreviewHeight();
        if (stored != null && stored.matches("\\d+x\\d+")) {
            String[] values = stored.split("x");
            wantWidth = Integer.parseInt(values[0]);
            wantHeight = Integer.parseInt(values[1]);
        }
        for (Camera.Size size : sizes) {
            if (size.width == wantWidth && size.height == wantHeight) {
                return size;
            }
        }
        View container = frame != null ? frame : (View) getParent();
        float aspect = container != null && container.getWidth() > 0
                ? (float) container.getHeight() / container.getWidth() : 16f / 9f;
        Camera.Size best = sizes.get(0);
        float bestCost = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float cost = Math.abs((float) size.width / size.height - aspect) * 1000 + Math.abs(size.width - 1920);
            if (cost < bestCost) {
                bestCost = cost;
                best = size;
            }
        }
        return best;
    }

    /**
     * The smallest picture size of the preview's shape that is at least as wide as the preview.
     */
    protected Camera.Size choosePictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size preview = parameters.getPreviewSize();
        if (sizes == null || sizes.isEmpty() || preview == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean sameShape = size.width * preview.height == size.height * preview.width;
            if (sameShape && size.width >= preview.width && (best == null || size.width < best.width)) {
                best = size;
            }
        }
        return best != null ? best : parameters.getPictureSize();
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            RLog.e(TAG, "getCameraInfo failed: " + e.getMessage());
        }
        int rotation = getContext() instanceof Activity
                ? ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            if (surfaceReady) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            RLog.e(TAG, "startPreview failed: " + e.getMessage());
            return;
        }
        if (listener != null) {
            listener.onPreviewStarted();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!previewCallbackOn || listener == null || previewSize == null || data == null) {
            return;
        }
        listener.onFrameDataScaled(data, previewSize.width, previewSize.height, zoomScale);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera == null) {
            if (getVisibility() == VISIBLE) {
                openCamera();
            }
            return;
        }
        try {
            camera.stopPreview();
            previewing = false;
        } catch (Exception ignored) {
        }
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The camera is given back while the screen is away (e.g. paused) and opened again with the
     * next surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        release();
    }

    /**
     * Covers the given area with the preview's shape (portrait: the preview's height is the
     * view's width) and centres it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (previewSize == null || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        float scale = Math.max((float) width / previewSize.height, (float) height / previewSize.width);
        int w = Math.round(previewSize.height * scale);
        int h = Math.round(previewSize.width * scale);
        setMeasuredDimension(w, h);
        setTranslationX((width - w) / 2f);
        setTranslationY((height - h) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null && previewSize != null) {
            Message message = Message.obtain();
            message.obj = S2iCameraActivity.nanoMsgKey;
            listener.onPreviewResized(message);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onPreviewTouch(event);
        }
        return true;
    }

    /**
     * zoom is a percentage of the camera's zoom range.
     */
    public void setZoom(int zoom) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int max = parameters.getMaxZoom();
            int index = Math.max(0, Math.min(max, Math.round(max * zoom / 100f)));
            parameters.setZoom(index);
            camera.setParameters(parameters);
            List<Integer> ratios = parameters.getZoomRatios();
            if (ratios != null && index < ratios.size()) {
                zoomScale = ratios.get(index) / 100f;
                GlobInfo.setConfigValue("zoom_ratio", zoomScale);
            }
        } catch (RuntimeException e) {
            RLog.e(TAG, "setZoom failed: " + e.getMessage());
        }
    }

    /**
     * Zoom ratios times 100, one per zoom step; null without a camera or zoom.
     */
    public List<Integer> getZoomRatios() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
    }

    /**
     * FOCUSEMODE_TIMER: an auto focus every getAutoFocusTimeInterval ms; FOCUSEMODE_CONTINUOUS:
     * the camera's continuous focus where it has one.
     */
    public void setFocusMode(int mode) {
        focusMode = mode;
        handler.removeCallbacks(focusTask);
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (mode == Constants.FOCUSEMODE_CONTINUOUS && modes != null
                    && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            } else {
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                }
                handler.postDelayed(focusTask, Constants.getAutoFocusTimeInterval());
            }
        } catch (RuntimeException e) {
            RLog.e(TAG, "setFocusMode failed: " + e.getMessage());
        }
    }

    private void autoFocus() {
        if (camera == null || !previewing) {
            return;
        }
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            RLog.e(TAG, "autoFocus failed: " + e.getMessage());
        }
    }

    public void setCameraAction(CameraAction action) {
        if (action == CameraAction.ACTION_FOCUS && focusMode == Constants.FOCUSEMODE_TIMER) {
            autoFocus();
        }
    }

    /**
     * Preview frames are handed on again; restarts the preview if a picture stopped it. A view
     * still hidden for want of the camera permission shows (and opens the camera) once the
     * permission is held, e.g. granted in the system settings while the screen was away.
     */
    public void setPreviewCallStart() {
        previewCallbackOn = true;
        if (getVisibility() != VISIBLE && getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setVisibility(VISIBLE);
        }
        startPreview();
    }

    public void setPreviewCallStop() {
        previewCallbackOn = false;
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Torch on.
     */
    public void openFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Torch off.
     */
    public void closeFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    protected void setFlashMode(String flashMode) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            RLog.e(TAG, "setFlashMode failed: " + e.getMessage());
        }
    }

    /**
     * Re-reads the preview size (the stored "WxH" choice or the configured one) and restarts the
     * preview with it.
     */
    public void setPreviewSize() {
        if (camera == null) {
            return;
        }
        stopPreview();
        configure();
        startPreview();
    }

    /**
     * The JPEG goes to the listener's onFrameData; the preview stays stopped until
     * setPreviewCallStart.
     */
    public void takePicture() {
        if (camera == null || !previewing) {
            return;
        }
        try {
            camera.takePicture(null, null, (data, cam) -> {
                previewing = false;
                if (listener != null) {
                    listener.onFrameData(data);
                }
            });
        } catch (RuntimeException e) {
            RLog.e(TAG, "takePicture failed: " + e.getMessage());
        }
    }

    public Camera.Size getPictureSize() {
        return camera == null ? null : camera.getParameters().getPictureSize();
    }

    public void release() {
        handler.removeCallbacks(focusTask);
        if (camera != null) {
            camera.setPreviewCallback(null);
            stopPreview();
            camera.release();
            camera = null;
        }
    }
}
