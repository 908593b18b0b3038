/*
 * Runs a Camera2 back-camera preview on a TextureView and passes both YUV preview frames and JPEG
 * stills to the base activity's processPreviewFrame. onResume starts a background handler thread
 * and waits for the texture. setUpCameraOutputs then picks the camera and sizes and creates two
 * ImageReaders, openCamera opens the device, and onOpened builds a session whose repeating request
 * feeds the screen and the YUV reader. A one-permit semaphore pairs each open with closeCamera,
 * which onPause and onDestroy call. Zoom, torch, stabilization and tap-to-focus all change the
 * shared previewRequestBuilder and reissue it as the repeating request, while captureState and
 * takePicMode track still-capture and frame-handling progress.
 */
package com.selvara.camera2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;

import com.S2i.s2i.R;
import com.selvara.activity.BaseS2iCameraActivity;
import com.selvara.main.S2iClientManager;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;
import com.selvara.util.notch.NotchManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class S2iCamera2Activity extends BaseS2iCameraActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Because this is true, the surface-texture null check in createCameraPreviewSession never
     * throws; a null texture fails at setDefaultBufferSize instead and is caught there.
     */
    private static final boolean assertionsDisabled = true;
    private static final String TAG = S2iCamera2Activity.class.getSimpleName();
    /**
     * Id of the camera chosen in setUpCameraOutputs; openCamera opens this id.
     */
    private String cameraId;
    private AutoFitTextureView textureView;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader previewImageReader;
    private ImageReader stillImageReader;
    private CaptureRequest previewRequest;
    /**
     * Still-capture progress read by captureCallback: 1 waits for the AF lock, 2 waits for AE
     * precapture to start, 3 waits for it to end, 4 means the picture was requested, and 0, set by
     * unlockFocus, is plain preview.
     */
    private int captureState = 0;
    /**
     * One permit: openCamera takes it before opening and cameraStateCallback gives it back, so
     * closeCamera blocks until a pending open has finished or failed.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);
    private CameraCharacteristics cameraCharacteristics;
    private StringBuilder camera2FeatureBuilder;
    /**
     * Maximum digital zoom truncated to an int, so a device value of 4.8 becomes 4;
     * applyZoomToRequest treats 0 as 1.
     */
    private int maxZoom;
    private int selectedCameraId;
    /**
     * Placeholder 1x1 rectangle until setUpCameraOutputs stores the real active array;
     * focusOnTouch falls back to it when the preview request has no crop region.
     */
    private Rect sensorActiveArraySize = new Rect(0, 0, 1, 1);
    /**
     * Set after the first insets pass so the notch or fullscreen setup in onCreate runs only once.
     */
    private boolean insetsApplied = false;
    /**
     * Active only while a tap-to-focus trigger is pending: focusOnTouch installs it as the
     * repeating callback, and handleAfState puts captureCallback back once focus settles.
     */
    private final CameraCaptureSession.CaptureCallback focusCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Waits for AF to lock, focused or not, then sends one request that cancels the trigger
        // and returns to continuous focus. It finally reissues the repeating preview with an idle
        // trigger so the cancel is not repeated on every frame.
        private void handleAfState(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) {
                return;
            }
            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                // 将对焦模式改回连续模式
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                previewRequest = previewRequestBuilder.build();
                try {
                    captureSession.capture(previewRequest, null, backgroundHandler);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    previewRequest = previewRequestBuilder.build();
                    // Restoring captureCallback sends later frames to the still-capture state
                    // machine and focus-distance tracking instead of this handler.
                    captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Partial results are checked as well, so the lock is seen as soon as the device
            // reports it.
            handleAfState(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            handleAfState(partialResult);
        }
    };
    /**
     * Lens focus distance from the latest completed preview result; getZoomRatio derives its value
     * from it.
     */
    public float focusDistance = 0;
    /**
     * Limits takePictureIfTakePicMode to one still; startPreviewCallback, runPrecaptureSequence
     * and unlockFocus clear it.
     */
    boolean preCaptureTriggered = false;

    /**
     * Frame handling depends on takePicMode. Mode 0 drops one frame and then picks mode 1 or 2
     * from Constants.isTakePic(). Modes 1 and 2 convert every frame, and any other value only
     * releases the image. acquireLatestImage discards older queued frames, so a slow consumer
     * skips frames instead of stalling the reader.
     */
    private final ImageReader.OnImageAvailableListener previewImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            RLog.w(TAG, "previewImage onImageAvailable:skipDetect =" + isRequesting);
            Image image = null;
            try {
                // acquireLatestImage returns null when no new frame is queued, and each case
                // checks for that before using the image.
                image = reader.acquireLatestImage();
                RLog.i("Camera2", "mCamera2State： " + takePicMode);
                switch (takePicMode) {
                    // The first frame after onCreate is dropped, and then the mode is fixed from
                    // Constants.isTakePic(): both 1 and 2 forward frames, but only 1 lets
                    // takePictureIfTakePicMode request stills.
                    case 0:
                        if (image != null) {
                            image.close();
                            if (Constants.isTakePic()) {
                                takePicMode = 1;
                            } else {
                                takePicMode = 2;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (image == null) return;
                        RLog.i(TAG, "get preview image： " + image.getWidth() + "-" + image.getHeight());
                        RLog.i(TAG, "get image format： " + image.getFormat());
                        if (backgroundThread == null) return;
                        if (stillImageReader == null) return;
                        // When canSendRequest reports true for type 3, the frame is closed and
                        // dropped without conversion.
                        if (canSendRequest(3)) {
                            image.close();
                            return;
                        }
                        RLog.i(TAG, "getDataFromImage start imageFormat: " + image.getFormat());
                        int nv21FormatType = ImageUtil.getImageDataType(image);
                        int width = image.getWidth();
                        int height = image.getHeight();

                        byte[] data;
                        try {
                            // Type 7 from ImageUtil.getImageDataType keeps the raw plane bytes;
                            // every other type is converted to an NV21 byte array. The type is
                            // then passed on to processPreviewFrame.
                            if (nv21FormatType == 7) {
                                data = ImageUtil.getRawData(image);
                            } else {
                                data = ImageUtil.getDataFromImage(image, ImageFormat.NV21);
                            }

                        } catch (OutOfMemoryError e) {
                            // A frame that cannot be converted, even for lack of memory, is
                            // released and skipped so the two-buffer reader does not run out.
                            image.close();
                            return;
                        } catch (Exception e) {
                            image.close();
                            return;
                        }

                        // The image is closed before processing so its buffer returns to the
                        // reader while processPreviewFrame works on the copied bytes.
                        image.close();
                        image = null;

                        RLog.i(TAG, "getDataFromImage end " + width + " " + height);
                        if (!isRequesting) isRequesting = true;
                        // false marks a preview frame rather than a still, so no extra data list
                        // is passed.
                        processPreviewFrame(data, data.length, width, height, nv21FormatType, false, null);
                        break;
                    default:
                        // Any other mode only returns the buffer.
                        if (image != null) image.close();
                        break;
                }
            } catch (IllegalStateException e) {
                // Acquiring more images than the reader's maximum, or using a closed reader,
                // throws this; the image is logged and released.
                RLog.e(TAG, "onImageAvailable:IllegalStateException=" + e.toString());
                if (image != null) image.close();
            } catch (Exception e) {
                RLog.e(TAG, "onImageAvailable:Exception=" + e.toString());
                if (image != null) image.close();
            }
        }
    };
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Runs when the texture was not ready in onResume; the view's current size feeds
            // preview size selection.
            openCamera(width, height);
            RLog.i("Camera2", "onSurfaceTextureAvailable " + width + "-" + height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the view release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            RLog.i(TAG, "StateCallback onOpened");
            // The lock is released once the device is stored, so a waiting closeCamera can close it.
            cameraDevice = camera;
            // The session is built before the permit is freed, so closeCamera cannot close the
            // device in the middle of session creation.
            createCameraPreviewSession();
            cameraOpenCloseLock.release();
        }


        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnect also ends the pending open, so the permit is returned and the device
            // dropped.
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
            // An error also closes the activity.
            finish();
        }

    };
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Moves a still capture through AF lock and AE precapture using captureState.
        // captureStillPicture is reached from state 1 when AF reports nothing or AE has already
        // converged, and from state 3 once precapture is over.
        private void handleCaptureState(CaptureResult result) {
            switch (captureState) {
                case 1:
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        // No AF state means the device does not report focus, so the picture is
                        // taken at once.
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = 4;
                            captureStillPicture();
                        } else {
                            // Focus is locked but exposure has not converged, so precapture
                            // metering starts and the state moves to 2.
                            runPrecaptureSequence();
                        }
                    }
                    break;
                case 2:
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // PRECAPTURE or FLASH_REQUIRED shows the trigger was taken up; null is treated
                    // the same way so a device without AE state does not stall here.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = 3;
                    }
                    break;
                case 3:
                    Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Leaving PRECAPTURE, or having no AE state, means metering is done.
                    if (aeState2 == null || aeState2 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = 4;
                        captureStillPicture();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            handleCaptureState(result);
            try {
                // If the result lacks LENS_FOCUS_DISTANCE, unboxing the null throws and the catch
                // stores 10, which makes getZoomRatio return 0.
                focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                RLog.i(TAG, "onCaptureCompleted focusDistance: " + focusDistance);
            } catch (Exception e) {
                focusDistance = 10;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            handleCaptureState(partialResult);
        }
    };

    /**
     * Options below GlobInfo.M_MIN_PREVIEW_PIX pixels are dropped. Of the rest, those whose
     * height/width is within 0.15 of the view's width/height form the preferred list; 1920x1080 on
     * a 1080x1920 view gives 0.5625 against 0.5625, distortion 0, so it qualifies. The preferred
     * list is sorted with AreaDistanceComparator and its last entry taken. Failing that, the
     * large-enough list is sorted with AspectRatioComparator and its first entry taken, and with
     * neither list 1440x1080 is returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> ratioEnough = new ArrayList<>();
        List<Size> size2 = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        RLog.i(TAG, "chooseOptimalSize w=" + w + " h=" + h + " w/h" + w * 1.0 / h + " textureViewWidth=" + textureViewWidth + " textureViewHeight=" + textureViewHeight + " choices size: " + choices.length);

        for (Size option : choices) {
            RLog.i(TAG, "chooseOptimalSize ------------------step1--option.width=" + option.getWidth() + " height=" + option.getHeight() + " w/h" + option.getWidth() * 1.0 / option.getHeight() + " h" + GlobInfo.M_NSCREENHEIGHT + "w" + GlobInfo.M_NSCREENWIDTH);
            if (option.getWidth() * option.getHeight() >= GlobInfo.M_MIN_PREVIEW_PIX) {
                size2.add(option);
                double previewRatio = ((double) option.getHeight()) / ((double) option.getWidth());
                // Output sizes are listed landscape, so an option's height/width lines up with the
                // width/height of a portrait view.
                double distortion = Math.abs(previewRatio - ((double) textureViewWidth / (double) textureViewHeight));
                RLog.i(TAG, "chooseOptimalSize ------------------step2---" + ((double) textureViewWidth / (double) textureViewHeight) + "    option.width" + option.getWidth() + " height=" + option.getHeight() + "  distortion=" + distortion + " aspectPreviewRatio=" + previewRatio + " scratio=" + ((double) textureViewWidth / (double) textureViewHeight));
                if (distortion < 0.15) {
                    ratioEnough.add(option);
                    RLog.i(TAG, "chooseOptimalSize ------------------step3--option.width=" + option.getWidth() + " height=" + option.getHeight() + " distortion=" + distortion);
                }
            }
        }
        Size bestPreviewSizE;
        RLog.i(TAG, "chooseOptimalSize ratioEnough=" + ratioEnough.size() + " size2=" + size2.size());
        if (ratioEnough.size() > 0) {
            for (Size option : ratioEnough) {
                RLog.i(TAG, "chooseOptimalSize ratioEnough=" + option.getWidth() + "-" + option.getHeight());
            }

            Collections.sort(ratioEnough, new AreaDistanceComparator(textureViewHeight, textureViewWidth));
            for (Size option : ratioEnough) {
                RLog.i(TAG, "chooseOptimalSize ratioEnough=" + option.getWidth() + "-" + option.getHeight());
            }
            bestPreviewSizE = ratioEnough.get(ratioEnough.size() - 1);
        } else if (size2.size() > 0) {
            Collections.sort(size2, new AspectRatioComparator(textureViewHeight, textureViewWidth));
            bestPreviewSizE = size2.get(0);
        } else {
            bestPreviewSizE = new Size(1440, 1080);
        }
        RLog.i(TAG, "chooseOptimalSize bestPreviewSizE:" + bestPreviewSizE.getWidth() + "-" + bestPreviewSizE.getHeight());

        return bestPreviewSizE;
    }


    @Override
    public void bindViews() {
        // The layout is set first so the views looked up below exist.
        setContentView(R.layout.activity_s2i_camera);
        super.bindViews();
        textureView = findViewById(R.id.textureview);
        setParentView(findViewById(R.id.rl_camera2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置全屏
        Window window = getWindow();

        // Content is laid out behind the transparent status and navigation bars set next.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // After the first pass, insets are passed on unchanged.
                if (insetsApplied) return v.onApplyWindowInsets(insets);
                NotchManager notchManager = NotchManager.INSTANCE;
                // Devices with a notch draw into the cutout through NotchManager; other devices
                // switch to the fullscreen window flag.
                if (notchManager.hasNotch(getWindow())) {
                    RLog.i("NotchCompat", "有刘海");
                    notchManager.extendIntoNotch(getWindow());
                } else {
                    RLog.i("NotchCompat", "没刘海");
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                insetsApplied = true;
                return v.onApplyWindowInsets(insets);
            }
        });
        // Mode 0 makes previewImageListener drop its first frame before choosing mode 1 or 2.
        takePicMode = 0;
    }

    @Override
    protected void onDestroy() {
        RLog.i(TAG, "onDestroy ");
        super.onDestroy();
        // closeCamera also runs in onPause; a second call finds the session, device and thread
        // already null and only cycles the lock.
        closeCamera();
    }

    @Override
    public void onPause() {
        RLog.i(TAG, "onPause @@@@@@@@@");
        // isRequesting is raised before the listeners are detached; startPreviewCallback lowers it
        // again on resume.
        isRequesting = true;
        super.onPause();
        if (previewImageReader != null) {
            // Detaching the listeners stops frame delivery before closeCamera tears down the
            // device and the thread the listeners run on.
            previewImageReader.setOnImageAvailableListener(null, backgroundHandler);
        }
        if (stillImageReader != null) {
            stillImageReader.setOnImageAvailableListener(null, backgroundHandler);
        }
        closeCamera();
    }

    @Override
    protected void onResume() {
        // The thread must exist before openCamera, because camera, session and reader callbacks
        // are posted to backgroundHandler.
        startBackgroundThread();
        openWhenTextureReady();
        // Re-attaches the preview listener when a reader from an earlier open still exists, and
        // resets isRequesting and preCaptureTriggered.
        startPreviewCallback();
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The intent's camera_id replaces the configured camera in setUpCameraOutputs only
            // when GlobInfo reports both debug and pro.
            selectedCameraId = extras.getInt("camera_id");
        }
        RLog.i(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Blocks on the open/close lock so any open in progress completes first. It then closes the
     * session before the device and stops the background thread last, and the lock is released in
     * finally even when a step throws.
     */
    public void closeCamera() {
        RLog.i(TAG, "closeCamera");
        try {
            cameraOpenCloseLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            // Stopping the thread last lets close callbacks already due on backgroundHandler run
            // before the looper quits.
            stopBackgroundThread();
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Maps a 0–100 zoom level onto 1..maxZoom and crops the sensor active array around its centre.
     * With maxZoom 4 and level 50, z is 2, and a 4000x3000 array gives a 2000x1500 crop at (1000,
     * 750, 3000, 2250). The crop is written to previewRequestBuilder and, when a session exists,
     * reissued as the repeating request.
     */
    private void applyZoomToRequest(int zoom_level) {
        if (this.maxZoom == 0) maxZoom = 1;
        float z = (float) zoom_level / 100.0F * (float) maxZoom;
        // The ratio is stored before clamping, so level 0 stores 0 even though the crop uses 1.
        GlobInfo.setConfigValue("zoom_ratio", z);
        if (z > (float) maxZoom) z = (float) maxZoom;
        if (z < 1) z = 1;

        RLog.i(TAG, "changeZoom zoom_level " + z + "maxZoom " + maxZoom);
        try {
            Rect sensorActiveArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            RLog.i(TAG, "z " + z + " sensor active array size zoom " + sensorActiveArraySize.flattenToString());
            // Dividing both sides by the same z keeps the crop's aspect ratio equal to the active
            // array's.
            int cropWidth = (int) (sensorActiveArraySize.width() * 1.0f / z); //1:z = mRect.width():cropWidth
            int cropHeight = (int) (sensorActiveArraySize.height() * 1.0f / z);
            Rect mRect = new Rect((sensorActiveArraySize.width() - cropWidth) / 2, (sensorActiveArraySize.height() - cropHeight) / 2,
                    (sensorActiveArraySize.width() - cropWidth) / 2 + cropWidth, (sensorActiveArraySize.height() - cropHeight) / 2 + cropHeight);
            RLog.i(TAG, "z " + z + " sensor active array size zoom " + mRect.flattenToString());
            if (previewRequestBuilder != null)
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mRect);
            if (previewRequestBuilder == null || captureSession == null) {
                return;
            }
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            RLog.e(TAG, "changeZoom exception " + e.getMessage());
        }
    }

    /**
     * Does nothing until setUpCameraOutputs has read camera characteristics. The level is kept in
     * zoomScale so captureStillPicture can restore it after a still, and the crop is applied on
     * the UI thread.
     */
    public void setZoomLevel(int zoom_level) {
        RLog.i(TAG, "changeZoom " + zoom_level + " maxZoom " + maxZoom);
        if (this.cameraCharacteristics == null) return;
        this.zoomScale = zoom_level;
        runOnUiThread(() -> applyZoomToRequest(zoom_level));
    }

    @Override
    public void setZoom(int zoom) {
        try {
            setZoomLevel(zoom);
        } catch (Exception e) {
            RLog.e(TAG, "setZoom exception: " + e.getMessage());
        }
    }

    @Override
    public float getZoomRatio() {
        // The value comes from focusDistance: 2.5 gives 7.5, 10 gives 0, and anything above 10
        // also gives 0.
        if (focusDistance > 10) return 0;
        else return 10 - focusDistance;
    }

    @Override
    public void openFlash() {
        try {
            RLog.i("Camera2Flash", "打开闪光灯Flash@@@@@@@@@");
            // Torch needs a live session, because the mode only takes effect through the repeating
            // request.
            if (previewRequestBuilder == null || captureSession == null) return;
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeFlash() {
        try {
            RLog.i("Camera2Flash", "关闭闪光灯closeFlash@@@@@@@@@");
            if (previewRequestBuilder == null) return;
            // The builder is updated even without a session, so the next request built from it
            // starts with the flash off.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            if (captureSession == null || cameraDevice == null) return;
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPreviewCallback() {
        RLog.i(TAG, "startPreviewCallBack");
        // Clearing both flags allows processPreviewFrame calls again and one more still from
        // takePictureIfTakePicMode.
        isRequesting = false;
        preCaptureTriggered = false;
        try {
            if (previewImageReader != null) {
                // Listener callbacks run on backgroundHandler, so this must follow
                // startBackgroundThread, as it does in onResume. When no reader exists yet,
                // setUpCameraOutputs attaches the listener itself.
                previewImageReader.setOnImageAvailableListener(previewImageListener, backgroundHandler);
            } else {
                RLog.e(TAG, "mPreviewImageReader invalid");
            }
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());

        }


    }

    @Override
    public void takePictureIfTakePicMode() {
        RLog.w(TAG, "findCanSendS2i skipDetect: " + isRequesting);
        // Only mode 1 takes stills; preCaptureTriggered limits this to one until a reset, and
        // isRequesting is raised at the same time.
        if (takePicMode == 1) {
            if (!preCaptureTriggered) {
                preCaptureTriggered = true;
                isRequesting = true;
                takePicture();
            }
        }
    }

    @Override
    public void takePicture() {
        // Skips the AF/AE state machine and issues the still request directly.
        captureStillPicture();
    }

    /**
     * Chooses the camera, photo size and preview size, creates both ImageReaders and records
     * camera features. The first camera that is not front facing is used, unless a configured id
     * names an existing back camera, in which case only that id is accepted. Any exception ends
     * setup with a log and leaves earlier field values in place.
     */
    private void setUpCameraOutputs(int width, int height) {
        RLog.i(TAG, "setUpCameraOutputs " + width + "-" + height);
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        CameraCharacteristics characteristics;
        try {
            // 0 means no configured camera, which skips the search below.
            int choosePriorityFront = Constants.getCameraIdValue();

            boolean isUseLocalCamera = false;//记录配置文件给定的摄像头是否存在
            if (GlobInfo.isDebug() && GlobInfo.isPro()) {
                choosePriorityFront = selectedCameraId;
            }
            if (choosePriorityFront != 0) {
                // Stored count of all cameras, front ones included.
                GlobInfo.setConfigValue("max_camera_number", manager.getCameraIdList().length);
                for (String cameraId : manager.getCameraIdList()) {
                    characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (integer != null && CameraCharacteristics.LENS_FACING_BACK == integer && cameraId.equals(String.valueOf(choosePriorityFront))) {
                        isUseLocalCamera = true;
                        break;
                    }
                }
            }
            for (String cameraId : manager.getCameraIdList()) {
                RLog.i(TAG, "cameraId " + cameraId);
                characteristics = manager.getCameraCharacteristics(cameraId);
                // Set for every examined camera. The loop breaks right after the chosen one, so
                // when a camera is chosen this ends as that camera's characteristics.
                this.cameraCharacteristics = characteristics;
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // 配置的摄像头存在时只用它，否则跳过前置摄像头
                if (isUseLocalCamera) {
                    // Reads as (known facing that is not back) or (id differs), so only the
                    // configured id passes.
                    if (facing != null && facing != CameraCharacteristics.LENS_FACING_BACK || !cameraId.equals(String.valueOf(choosePriorityFront)))
                        continue;
                } else {
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                }
                // The id is also stored as an int; Integer.parseInt throws for a non-numeric id,
                // which ends setup in the outer catch.
                this.cameraId = cameraId;
                //将cameraId存放全局
                GlobInfo.setConfigValue("camera_id", Integer.parseInt(cameraId));

                // 提前配置
                this.sensorActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                Size assignedPhotoSize = new Size(0, 0);
                try {
                    // Photo size comes from the device configuration; a null anywhere in the chain
                    // leaves it 0x0.
                    assignedPhotoSize = new Size(S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getPhotoSizeWidth(),
                            S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getPhotoSizeHeight());
                } catch (NullPointerException e) {
                    RLog.e(TAG, "mClientInit get PhotoSizeWidth/Height exception " + e.getMessage());
                }
                // A zero or negative size falls back to the largest JPEG output by area, ranked by
                // SizeAreaComparator.
                if (assignedPhotoSize.getHeight() <= 0 || assignedPhotoSize.getWidth() <= 0) {
                    if (map != null) {
                        assignedPhotoSize = Collections.max(
                                Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                                new SizeAreaComparator());
                        RLog.i("Camera2", "largest=" + assignedPhotoSize.getWidth() + " height=" + assignedPhotoSize.getHeight());
                    }
                }
                RLog.i("Camera2", "imageFormat " + ImageFormat.JPEG + " lastSize=" + assignedPhotoSize.getWidth() + " height=" + assignedPhotoSize.getHeight());

                int displayWidth;
                int displayHeight;

                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);

                displayWidth = displaySize.x;
                displayHeight = displaySize.y;

                String currentSize = GlobInfo.getConfigValue("currentPreviewSize", null);
                boolean hasSaveSize;
                // Only debug pro builds reuse a saved preview size and publish the list of texture
                // output sizes.
                if (GlobInfo.isPro() && GlobInfo.isDebug()) {
                    hasSaveSize = !TextUtils.isEmpty(currentSize);
                    GlobInfo.previewSizes = null;
                    GlobInfo.previewSizes = map.getOutputSizes(SurfaceTexture.class);
                } else {
                    hasSaveSize = false;
                }
                if (hasSaveSize) {
                    // Size.toString writes WIDTHxHEIGHT, so "1920x1080" gives w 1920 and h 1080; a
                    // zero in either keeps the previous previewSize.
                    String[] sizeValues = currentSize.split("x");
                    int w = Integer.parseInt(sizeValues[0]);
                    int h = Integer.parseInt(sizeValues[1]);
                    if (w != 0 && h != 0) {
                        previewSize = new Size(w, h);
                    }
                } else {
                    // A fixed preview width in Constants overrides automatic selection.
                    if (Constants.getPreviewWidth() != 0) {
                        previewSize = new Size(Constants.getPreviewWidth(), Constants.getPreviewHeight());
                    } else {
                        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, displayWidth, displayHeight, assignedPhotoSize);
                    }
                }
                // Saved so a later debug pro session can start from the same size.
                GlobInfo.setConfigValue("currentPreviewSize", previewSize.toString());

                RLog.i("LJLCamera2", "mPreviewSize= " + Constants.getPreviewWidth() + "-" + Constants.getPreviewHeight());
                RLog.i("LJLCamera2", "mPreviewSize= " + previewSize.getWidth() + "-" + previewSize.getHeight());
                // Portrait swaps width and height; integer division by 5 and multiplying back
                // rounds the value down to a multiple of 5, so 1082 becomes 1080.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth() / 5 * 5);
                }

                // Two buffers let one frame be held for conversion while the next one arrives.
                int maxPreviewBufferSize = 2;

                // Readers from an earlier open are closed before being replaced.
                if (previewImageReader != null) previewImageReader.close();
                previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, maxPreviewBufferSize);
                previewImageReader.setOnImageAvailableListener(previewImageListener, backgroundHandler);

                if (stillImageReader != null) stillImageReader.close();
                // One JPEG buffer at the photo size; each still is copied out and released at
                // once.
                stillImageReader = ImageReader.newInstance(assignedPhotoSize.getWidth(), assignedPhotoSize.getHeight(), ImageFormat.JPEG, 1);
                stillImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireLatestImage();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        if (image.getPlanes() == null) return;
                        // JPEG data is in plane 0, and its remaining bytes are the whole encoded
                        // image.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        int jpegLength = bytes.length;

                        // Closed before processing so the single buffer is free for the next
                        // still.
                        image.close();
                        List<Float> singleOtherData = ImageUtil.getOtherData(bytes);
                        // ImageUtil.getOtherData runs before the canSendRequest(8) check, and a
                        // true result drops the still.
                        if (canSendRequest(8)) return;
                        if (!isRequesting) isRequesting = true;
                        // 8 tags the data as JPEG and true marks a still, with the extra data list
                        // attached.
                        processPreviewFrame(bytes, jpegLength, width, height, 8, true, singleOtherData);
                    }
                }, backgroundHandler);

                // The maximum digital zoom is a float, and intValue drops its fraction.
                maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
                GlobInfo.MAX_ZOOM = maxZoom;
                RLog.i("Camera2", "maxZoom: " + maxZoom);
                refreshSeekBar();
                setStabilization();
                // Only one camera is configured per call.
                break;
            }
            // Builds one feature string over every camera whose facing is known and not front,
            // then compares it with the stored copy.
            camera2FeatureBuilder = new StringBuilder();
            String[] cameraIds = manager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics camera2Characteristics = manager.getCameraCharacteristics(cameraId);
                Integer cameraDirection = camera2Characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraDirection == null || cameraDirection == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;
                recordCameraFeature(camera2Characteristics, cameraId);
            }
            // The string is stored and marked for upload again only when it is new or differs from
            // the saved one; TextUtils.equals compares the builder by its characters.
            if (!(GlobInfo.getConfigValue(GlobInfo.STR_CAMERA2_FEATURE, null) != null
                    && TextUtils.equals(GlobInfo.getConfigValue(GlobInfo.STR_CAMERA2_FEATURE, null), camera2FeatureBuilder))) {
                RLog.i(TAG, "save camera2Feature");
                GlobInfo.setConfigValue(GlobInfo.CAMERA2_FEATURE_UPLOAD, false);
                GlobInfo.setConfigValue(GlobInfo.STR_CAMERA2_FEATURE, camera2FeatureBuilder.toString());
            }
        } catch (Exception e) {
            RLog.i("Camera2", "openCamera Exception=");
            e.printStackTrace();
        }
    }

    /**
     * Logs each output size for one format; a null map or an unsupported format throws, and the
     * exception is only printed.
     */
    private void logOutputSizes(StreamConfigurationMap map, int imageFormat) {
        try {
            Size[] yuvSizes = map.getOutputSizes(imageFormat);
            for (Size size : yuvSizes) {
                RLog.i("Camera2", "imageFormat " + imageFormat + " ~~~width=" + size.getWidth() + "  height=" + size.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts AE precapture metering with one capture and moves to state 2, where captureCallback
     * waits for the AE state to enter precapture.
     */
    private void runPrecaptureSequence() {
        try {
            preCaptureTriggered = false;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = 2;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For stills, the zoom level comes from the current scan mode's scan state rather than from
     * zoomScale.
     */
    private void applyZoom(CaptureRequest.Builder builder) {
        int zoom_level = (currentScanMode.getScanState());
        applyZoomOnUiThread(builder, zoom_level);
    }

    private void applyZoomOnUiThread(CaptureRequest.Builder builder, int zoom_level) {
        runOnUiThread(() -> applyZoomCrop(zoom_level, builder));
    }

    /**
     * Maps the level to z = maxZoom × level/100 / 1.45, clamped to 1..maxZoom; maxZoom 8 and level
     * 50 give about 2.76. The crop is anchored at the array's top-left corner, so z 2 with right
     * 4000 and bottom 3000 gives (0, 0, 2000, 1500).
     */
    private void applyZoomCrop(int zoom_level, CaptureRequest.Builder builder) {
        float z = (float) maxZoom * ((float) zoom_level / 100.0F) / 1.45F;
        if (z > (float) maxZoom) z = (float) maxZoom;
        if (z < 1) z = 1;

        try {
            Rect sensorActiveArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            RLog.i(TAG, "z " + z + " sensor active array size zoom ");
            if (sensorActiveArraySize != null) {
                Rect mRect = new Rect(0, 0, (int) ((float) sensorActiveArraySize.right / z), (int) ((float) sensorActiveArraySize.bottom / z));
                RLog.i(TAG, "z " + z + " sensor active array size zoom " + mRect.flattenToString());
                builder.set(CaptureRequest.SCALER_CROP_REGION, mRect);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyPreviewSize(String size) {
        // Parses "WxH" and sets the view's aspect ratio; null is ignored.
        if (size != null) {
            String[] sizeValues = size.split("x");
            textureView.setAspectRatio(Integer.parseInt(sizeValues[0]), Integer.parseInt(sizeValues[1]));
        }
    }


    /**
     * Orders sizes by pixel area, multiplied as long so large products cannot overflow int.
     */
    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Converts a tap into a sensor-space AF region and runs one AF scan there.
     */
    @Override
    public void focusOnTouch(MotionEvent event) {
        // A true STR_REG_FOCUSLENGTH setting turns tap focus off.
        if (GlobInfo.getConfigValue(GlobInfo.STR_REG_FOCUSLENGTH, false)) {
            return;
        }

        // All three exist only after the session has been configured.
        if (previewRequestBuilder == null || captureSession == null || previewRequest == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            double x = event.getX();
            double y = event.getY();
            double touchHRatio = 0.0;
            double touchWRatio = 0.0;
            // 计算压缩比例，如1280*720的预览在1080*1920的屏幕上等比例压缩后，宽度充满全屏，高度小于屏幕
            int vW = textureView.getWidth();
            int vH = textureView.getHeight();
            // The preview size is landscape and the view portrait, so w and h are swapped here.
            int w = previewSize.getHeight();
            int h = previewSize.getWidth();
            double ratio;
            // With a 1920x1080 preview on a 1080x1920 view, both products are 2,073,600, so the
            // else branch runs with ratio 1 and no offset; a tap at (540, 960) gives pW 540 and pH
            // 960.
            if (h * vW > w * vH) {
                // 竖直方向有黑边，以宽为准
                ratio = vW * 1.0 / w;
                touchWRatio = (h - vH / ratio) / 2.0;
            } else {
                // 水平方向有黑边，以高为准
                ratio = vH * 1.0 / h;
                touchHRatio = (w - vW / ratio) / 2.0;
            }
            // 获取点击坐标相对图像的坐标
            double pW = x / ratio + touchHRatio;
            double pH = y / ratio + touchWRatio;
            // Y方向相反，且是互为镜像的，翻转之
            double mirPW = previewSize.getHeight() - pW;
            // In the example, mirPW is 1080 − 540 = 540 and mirPH stays 960; mirPH later feeds the
            // sensor x and mirPW the sensor y.
            double mirPH = pH;

            // The crop region is read from the last built request so the current zoom is
            // respected.
            CaptureRequest previewRequestTem = previewRequest;

            Rect rect = previewRequestTem.get(CaptureRequest.SCALER_CROP_REGION);
            if (rect == null) {
                Log.e(TAG, "can't get crop region");
                rect = sensorActiveArraySize;
            }

            int fWidth = rect.width();
            int fHeight = rect.height();
            double fX = 0.0;
            double fY = 0.0;
            // Continuing the example with a 4000x3000 crop at the origin: 1080×4000 is less than
            // 1920×3000, so the else branch gives ratio 4000/1920 ≈ 2.083 and fY = (3000 −
            // 1080×2.083)/2 = 375.
            if (previewSize.getHeight() * fWidth > previewSize.getWidth() * fHeight) {
                // 竖直方向有黑边，以宽为准
                ratio = fHeight * 1.0 / previewSize.getHeight();
                fX = (fWidth - previewSize.getWidth() * ratio) / 2;
            } else {
                // 水平方向有黑边，以高为准
                ratio = fWidth * 1.0 / previewSize.getWidth();
                fY = (fHeight - previewSize.getHeight() * ratio) / 2;
            }
            // 通过换算，我们可以算出点击坐标相对于裁切区域的位置
            double cX = mirPH * ratio + fX;
            // The example gives cX 960×2.083 = 2000 and cY 540×2.083 + 375 = 1500, the centre of
            // the array.
            double cY = mirPW * ratio + fY;
            // 裁切区域是相对于这个最大的，所以上述坐标还要加上相对最大区域的位置，裁切区域中心点的位置
            double finalX = cX + rect.left;
            double finalY = cY + rect.top;

            Rect afRect = new Rect();

            // Each edge is the point ± 5% of the crop size, limited to 0..crop size; on a
            // 4000x3000 crop that is ±200 and ±150, giving (1800, 1350, 2200, 1650) for the
            // centre.
            afRect.left = Math.max(clampValue((int) (finalX - rect.width() * 0.05), rect.width()), 0);
            afRect.right = Math.max(clampValue((int) (finalX + rect.width() * 0.05), rect.width()), 0);
            afRect.top = Math.max(clampValue((int) (finalY - rect.height() * 0.05), rect.height()), 0);
            afRect.bottom = Math.max(clampValue((int) (finalY + rect.height() * 0.05), rect.height()), 0);
            RLog.i("Camera2PointFocus", "rect" + afRect.width() + "height=" + afRect.height());
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(afRect, MeteringRectangle.METERING_WEIGHT_MAX)});
            // AUTO mode lets the START trigger run a single focus scan on the chosen region.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            previewRequest = previewRequestBuilder.build();
            try {
                // START goes out in one capture. The repeating request then carries IDLE so the
                // scan is not restarted on every frame, and focusCaptureCallback watches for the
                // lock.
                captureSession.capture(previewRequest, focusCaptureCallback, backgroundHandler);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                previewRequest = previewRequestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest, focusCaptureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns value limited to 0..max. Called with the edge as max and the crop size as value, it
     * returns the smaller of the two, and the caller's Math.max raises negatives to 0.
     */
    private int clampValue(int max, int value) {
        if (value >= 0 && value <= max) {
            return value;
        } else if (value > max) {
            return max;
        } else {
            return 0;
        }
    }

    @Override
    public void onTouchUp(MotionEvent event) {

    }

    @Override
    public void stopPreviewCallback() {

    }

    @Override
    public void restartPreview() {

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * setUpCameraOutputs runs first so cameraId and both readers exist before the device opens.
     * Without camera permission, it returns silently after that setup.
     */
    private void openCamera(int width, int height) {
        setUpCameraOutputs(width, height);
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // This lock is released by cameraStateCallback on open, disconnect or error, or here if
            // the open call itself throws.
            cameraOpenCloseLock.acquire();
            try {
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (Exception e) {
                cameraOpenCloseLock.release();
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera callbacks and both reader listeners run on this thread's looper.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    //暂停后关闭线程
    private void stopBackgroundThread() {
        try {
            if (backgroundThread != null) {
                // quitSafely lets messages already due finish, and join waits for the thread to
                // exit before the fields are cleared.
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
        }
    }

    private void openWhenTextureReady() {
        // When the texture already exists, as after a pause, the camera opens now; otherwise
        // surfaceTextureListener opens it once the texture is ready.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
            RLog.i("Camera2", "myTextureView available " + textureView.getWidth() + "-" + textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Cancels the AF trigger, resets captureState to 0 and clears preCaptureTriggered, then
     * restarts the last built previewRequest as the repeating request.
     */
    private void unlockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            captureState = 0;
            preCaptureTriggered = false;
            captureSession.setRepeatingRequest(previewRequest, this.captureCallback, this.backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a still request aimed only at the JPEG reader, with continuous AF, auto exposure, the
     * scan-mode zoom and the torch state copied from the preview builder. When it completes, focus
     * is unlocked and zoomScale is applied to the preview again.
     */
    private void captureStillPicture() {
        RLog.w(TAG, "captureStillPicture");
        try {
            if (cameraDevice == null) {
                return;
            }
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(stillImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            applyZoom(builder);
            // Reads the flash mode set on the preview builder in onConfigured or by openFlash and
            // closeFlash.
            int isOpenFlash = previewRequestBuilder.get(CaptureRequest.FLASH_MODE);
            if (isOpenFlash == CameraMetadata.FLASH_MODE_TORCH) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    unlockFocus();
                    int zoom = (int) zoomScale;
                    setZoom(zoom);
                }
            };
            RLog.w(TAG, "mCaptureSession.capture");
            captureSession.capture(builder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the session over three outputs: the texture, the YUV reader and the JPEG reader. The
     * preview request targets only the first two, so stills reach the JPEG reader only through
     * captureStillPicture.
     */
    private void createCameraPreviewSession() {
        RLog.i(TAG, "createCameraPreviewSession");

        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (!assertionsDisabled && surfaceTexture == null) {
                throw new AssertionError();
            }
            // The buffer size matches previewSize so the texture receives frames at the chosen
            // resolution.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            RLog.i(TAG, "create Surface");
            Surface previewSurface = new Surface(surfaceTexture);
            RLog.i(TAG, "createCaptureRequest");
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(previewImageReader.getSurface());
            // A null handler delivers session callbacks on the calling thread's looper, which is
            // the background thread when this runs from onOpened.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, previewImageReader.getSurface(), stillImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed before configuration finished.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;

                    try {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        setStabilization();
                        Range<Integer> exposure = (Range) cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                        if (exposure != null) {
                            // The compensation value comes from Constants.clampThumbnailWidth
                            // applied to the range's upper and lower bounds.
                            int value = Constants.clampThumbnailWidth(exposure.getUpper(), exposure.getLower());
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                        }
                        previewRequest = previewRequestBuilder.build();
                        captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                        // initZoomAndFlash runs once the first repeating request is live.
                        initZoomAndFlash();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            RLog.e(TAG, "createCameraPreviewSession " + e.getMessage());
        }
    }

    /**
     * Turns optical stabilization on in previewRequestBuilder when the camera lists the ON mode,
     * and reissues the repeating request when a session exists; failures are only printed.
     */
    private void setStabilization() {
        RLog.i(TAG, "setStabilization true");
        try {
            int[] OIS = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            boolean result = false;
            if (OIS != null && OIS.length != 0) {
                for (int item : OIS) {
                    if (item == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                } else RLog.i(TAG, "不支持防抖");
            } else RLog.i(TAG, "不支持防抖");
            if (captureSession != null) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a CameraInfo with this camera's flash, exposure range, output sizes, sensitivity, mode
     * lists, focus, hardware level, sensor and zoom data, and appends its text to
     * camera2FeatureBuilder. An exception stops the filling, but the partly filled entry is still
     * appended.
     */
    private void recordCameraFeature(CameraCharacteristics camera2Characteristics, String cameraId) {
        CameraInfo camera2Feature = new CameraInfo();
        // Marks whether this is the camera chosen in setUpCameraOutputs.
        camera2Feature.setCurrentCamera(TextUtils.equals(this.cameraId, cameraId));
        camera2Feature.setCameraId(cameraId);
        try {
            StreamConfigurationMap map = camera2Characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Boolean isFlashAvai = camera2Characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            boolean available = isFlashAvai == null ? false : isFlashAvai;
            RLog.i(TAG, "mFlashSupported " + available);
            camera2Feature.setFlash(available);
            Range<Integer> range = camera2Characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (range != null) {
                RLog.i("Camera2ExposureCompensationRange", range.toString());
                camera2Feature.setExposureCompensationRange(range.toString());
            }
            if (map != null) {
                camera2Feature.setJpegImageSizes(map.getOutputSizes(ImageFormat.JPEG));
                camera2Feature.setYuvImageSizes(map.getOutputSizes(ImageFormat.YUV_420_888));
            }
            Range<Integer> sensorRange = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensorRange != null) {
                camera2Feature.setSensitivityLow(sensorRange.getLower());
                camera2Feature.setSensitivityUp(sensorRange.getUpper());
            }
            camera2Feature.setEffects(camera2Characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS));
            camera2Feature.setSceneModes(camera2Characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES));
            camera2Feature.setAutoFocusModes(camera2Characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
            camera2Feature.setAutoExposureModes(camera2Characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
            camera2Feature.setCapabilities(camera2Characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));
            camera2Feature.setVideoStabilizationModes(camera2Characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES));
            camera2Feature.setOpticalStabilizationModes(camera2Characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
            // A missing minimum focus distance is recorded as 0.
            if (camera2Characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) != null)
                camera2Feature.setMinFocusDistance(camera2Characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
            else
                camera2Feature.setMinFocusDistance(0);
            camera2Feature.setHardwareLevel(camera2Characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
            camera2Feature.setSensorSize(camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
            camera2Feature.setDigitalZoom(camera2Characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
            RLog.i("Camera2", "focus distance " + camera2Characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION));
            // The maximum picture size is taken from the active array's dimensions.
            Rect activeRect = camera2Characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (activeRect != null)
                camera2Feature.setMaxPictureSize(new Size(activeRect.width(), activeRect.height()));
            int[] imageFormats = new int[]{ImageFormat.JPEG, ImageFormat.YUV_420_888};
            int formatCount = imageFormats.length;

            for (int i = 0; i < formatCount; ++i) {
                int imageFormat = imageFormats[i];
                this.logOutputSizes(map, imageFormat);
            }
            CameraManager camera2Manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Counts all cameras, front ones included.
            camera2Feature.setCameraNumber(camera2Manager.getCameraIdList().length);
        } catch (Exception e) {
            e.printStackTrace();
            RLog.e(TAG, "checkCameraFeature " + e.getMessage());
        }
        RLog.i(TAG, "camera2Feature " + camera2Feature.toString());
        camera2FeatureBuilder.append(camera2Feature.toString());
    }

}
