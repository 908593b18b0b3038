/*
 * Shows a picture passed in for loading, runs the native detection on it in the background, and
 * lets the user send the detected image for decoding. onCreate reads the screen size and finds the
 * capture view; when the intent's view state is FROMLOAD, it decodes the image from the intent
 * URI, PNG-encodes it and starts SlaviDetectTask. That task writes detectRect, slaviResult,
 * openCvResult and imageBytes into the activity, and its UI-thread completion places the capture
 * rectangle and sets scorePassed. The capture button checks the network, shows a loading dialog
 * and sends imageBytes as Base64 with the detection results. decodeCallback then opens a success
 * or failure screen through a sticky EventBus message plus intent extras, while drag and pinch
 * gestures move or scale the capture rectangle only while scorePassed is false.
 */
package com.selvara.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.ui.helper.CameraStateHelper;

import com.S2i.s2i.R;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.camera.CaptureView;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.main.S2iClientManager;
import com.selvara.net.DecodeRequest;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectState;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class S2iDisplayActivity extends AbsBaseActivity implements View.OnClickListener {
    public static String bmpPathKey = "BmpPath";

    public enum CameraViewState{
        CAMERAVIEWSTATE_FROMLOAD,
        CAMERAVIEWSTATE_FROMRESULT,
        CAMERAVIEWSTATE_FROMCAMERAVIEW,
        CAMERAVIEWSTATE_FROMCAMERA2,
    }
    /**
     * init replaces this default with the intent's view-state extra; if that extra is absent the
     * cast yields null, which matches no state.
     */
    private CameraViewState viewState = CameraViewState.CAMERAVIEWSTATE_FROMCAMERAVIEW;

    private TextView debugText;
    private Bitmap loadedBitmap = null;

    private int screenWidth;
    private int screenHeight;

    /**
     * Position of the first finger at ACTION_DOWN; drag offsets are measured from here for the
     * whole gesture.
     */
    private final PointF dragStartPoint = new PointF();
    private final PointF zoomMidPoint = new PointF();
    /**
     * Finger spacing when the second finger went down; always above 10 once the state is ZOOM, so
     * the pinch ratio never divides by a near-zero value.
     */
    private float zoomStartSpacing = 0.0F;
    private enum TouchState {
        TOUCHSTATE_NONE,
        TOUCHSTATE_DRAG,
        TOUCHSTATE_ZOOM
    }
    private TouchState touchState = TouchState.TOUCHSTATE_NONE;
    /**
     * Screen width divided by GlobInfo.M_NXIAOMI2SWIDTH; it scales the 50-pixel vertical inset in
     * setupCaptureLayout and is 0 when no screen width was stored.
     */
    protected float scaleFactor = 0.0f;
    
    // Output buffer of the detection, resized image pixels
    private byte[] imageBytes;
    private String imageBase64;

    
    /**
     * Set by the detection result; while true, onTouchEvent skips gesture handling so the detected
     * rectangle cannot be moved.
     */
    private boolean scorePassed = false;
    
    private Bitmap previewBitmap = null;
    private Bitmap resultBitmap;
    private final CameraStateHelper loadingHelper = new CameraStateHelper(this);
    private OpenCVUtils opencvUtils;
    private Dialog progressDialog;
    
    private Rect detectRect;
    private OpenCVDetectResult openCvResult;
    private SlaviDetectResult slaviResult;

    private CaptureView captureView;
    
    /**
     * Runs the native detection off the UI thread on the PNG bytes of loadedBitmap, storing every
     * output in the activity's fields rather than only returning it.
     */
    private static class SlaviDetectTask extends AsyncTask<String, Void, SlaviDetectResult>{

        /**
         * Each callback calls activityRef.get() directly and uses the activity it returns.
         */
        private final WeakReference<S2iDisplayActivity> activityRef;
        private final byte[] pngBytes;

        SlaviDetectTask(S2iDisplayActivity activity, byte[] pngBytes){
            activityRef = new WeakReference<>(activity);
            this.pngBytes = pngBytes;
        }

        @Override
        protected SlaviDetectResult doInBackground(String... strings) {
            // These writes happen on the background thread; onPostExecute and sendDecodeRequest
            // read the same fields later on the UI thread.
            activityRef.get().slaviResult = new SlaviDetectResult();
            activityRef.get().detectRect = new com.selvara.s2iopencv.Rect(0,0, activityRef.get().loadedBitmap.getWidth(),
                    activityRef.get().loadedBitmap.getHeight());
            // If either side exceeds 1000 the region becomes a fixed 1000x1000 square at the
            // origin. For example, a 1500x800 bitmap gives 1000x1000, and a 900x700 bitmap keeps
            // 900x700.
            if(activityRef.get().loadedBitmap.getWidth() > 1000 || activityRef.get().loadedBitmap.getHeight() > 1000){
                activityRef.get().detectRect = new Rect(0,0,1000,1000);
            }
            SlaviDetectParam param = Constants.buildSlaviDetectParam(activityRef.get().detectRect);
            param.image_rotate = 0;

            activityRef.get().openCvResult = new OpenCVDetectResult();

            // Sized from the detection parameters, resize_width times resize_height bytes, for the
            // native call to fill; sendDecodeRequest later encodes this buffer.
            activityRef.get().imageBytes =
                    new byte[param.resize_width * param.resize_height];
            activityRef.get().opencvUtils.s2iOpencvSlaviDetect(pngBytes,
                    pngBytes.length,
                    activityRef.get().loadedBitmap.getHeight(), 8,
                    param,
                    activityRef.get().slaviResult,
                    Constants.buildOpenCvDetectParam(),
                    activityRef.get().openCvResult, activityRef.get().imageBytes, "");

            return activityRef.get().slaviResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), so the view is hidden before
            // loadImageFromIntent continues. Capture waits for the detection's image and result.
            activityRef.get().captureView.setVisibility(View.INVISIBLE);
            activityRef.get().findViewById(R.id.capture_rlayout_pai).setEnabled(false);

        }

        @Override
        protected void onPostExecute(SlaviDetectResult result) {
            // Re-enabled before the try block so the capture button becomes usable even if the
            // rest of the update throws.
            activityRef.get().findViewById(R.id.capture_rlayout_pai).setEnabled(true);
            try{
                StringBuilder builder = new StringBuilder();
                ClientinitResponseModel mClientInit = S2iClientManager.mClientInit;
                // Thresholds come from the server device config only when every link of this chain
                // is non-null.
                if(mClientInit != null
                        && mClientInit.getUniqueDevice() != null
                        && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null
                        && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null){

                    DeviceConfig config = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig();
                    builder.append(String.format(Locale.CHINA,"sharpness: %d > %d", result.sharpness, config.getOpencvMinSharpness()));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"brightness: %d > %d", result.brightness, config.getOpencvMinBrightness()));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"detected_color_channel: %d", result.detected_color_channel));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"detectState: %d", result.detectState));
                }else if(GlobInfo.getConfigValue(GlobInfo.STR_REG_ISNATIVESETTING, false)){
                    builder.append(String.format(Locale.CHINA,"sharpness: %d > %d", result.sharpness, 200));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"brightness: %d > %d", result.brightness, 50));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"detected_color_channel: %d", result.detected_color_channel));
                    builder.append(" ");
                    builder.append(String.format(Locale.CHINA,"detectState: %d", result.detectState));
                }
                activityRef.get().debugText.setText(builder);
                // detectState is an int, so success is recognised by comparing it with the enum
                // constant's ordinal.
                if (result.detectState == SlaviDetectState.DetectState.ENUM_DETECT_S2I_SUCCESS.ordinal()) {
                    activityRef.get().scorePassed = true;
                    activityRef.get().showDetectRect(activityRef.get().detectRect);
                }
                else {
                    // On failure, a rectangle of the configured picture size is centred in the
                    // bitmap. For example, a 1200x1600 bitmap with a 600x600 size gives (300, 500,
                    // 900, 1100).
                    activityRef.get().scorePassed = false;
                    activityRef.get().captureView.setVisibility(View.VISIBLE);
                    activityRef.get().captureView.setCapRectSrc(
                            (activityRef.get().loadedBitmap.getWidth() - Constants.getS2iPicWidthValue()) / 2,
                            (activityRef.get().loadedBitmap.getHeight() - Constants.getS2iPicHeightValue()) / 2,
                            (activityRef.get().loadedBitmap.getWidth() - Constants.getS2iPicWidthValue()) / 2 + Constants.getS2iPicWidthValue(),
                            (activityRef.get().loadedBitmap.getHeight() - Constants.getS2iPicHeightValue()) / 2 + Constants.getS2iPicHeightValue());
                }
                activityRef.get().captureView.setScore(activityRef.get().scorePassed);
                activityRef.get().progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Decodes the image behind the intent's data URI, starts detection on it, and shows it in the
     * capture view; without a decodable image the activity finishes.
     */
    private void loadImageFromIntent(){
        Intent intent = getIntent();
        Uri fileUri = intent.getData();
        if(fileUri != null){
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions into options without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri), null, options);
                // Sampling by 2 halves each side, so a 6000x4000 image decodes to 3000x2000;
                // images up to 5000 wide load at full size.
                if (options.outWidth > 5000) {
                    options.inSampleSize = 2;
                }
                options.inJustDecodeBounds = false;
                // A fresh stream is opened because the bounds pass has already consumed the first
                // one.
                loadedBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        byte[] pngBytes = new byte[0];
        if(loadedBitmap != null){
            pngBytes = bitmapToPngBytes(loadedBitmap);
        } else {
            // Nothing could be decoded, so there is nothing to detect or capture: the screen closes.
            finish();
            return;
        }

        // execute() runs onPreExecute at once on this thread, hiding the capture view before the
        // lines below set its pictures.
        SlaviDetectTask task = new SlaviDetectTask(this, pngBytes);
        task.execute();

        captureView.setLoadPic(loadedBitmap);
        captureView.setCapturePic(loadedBitmap);

        // The full-image rectangle set here is replaced when onPostExecute runs after detection.
        captureView.setCapRectSrc( 0,
                0,
                loadedBitmap.getWidth(),
                loadedBitmap.getHeight());
    }
    
    private void init(){
        opencvUtils = new OpenCVUtils();

        initViews();
        enableBackBtn();

        // The FROMLOAD state is the only one that loads and detects an image here.
        viewState = (CameraViewState) getIntent().getSerializableExtra(S2iCameraActivity.viewStateKey);
        if(viewState == CameraViewState.CAMERAVIEWSTATE_FROMLOAD){
            loadImageFromIntent();
        }
    }
    
    /**
     * Encodes the detection's imageBytes as Base64 with quality 80 and sends it with slaviResult
     * to the decode service; the capture button stays disabled until detection has filled these
     * fields.
     */
    private void sendDecodeRequest() {
        Intent intent = getIntent();
        viewState = (CameraViewState) intent.getSerializableExtra(S2iCameraActivity.viewStateKey);
        
        imageBase64 = opencvUtils.convertImagePixelBase64(imageBytes, Constants.getS2iPicWidthValue(),
                Constants.getS2iPicWidthValue(), 80, 0);

        
        DecodeRequest mDecodeRequest = new DecodeRequest(imageBase64, slaviResult,
                1, 0.0F,
                System.currentTimeMillis(), null, "",
                Constants.getDeviceDefaultZoom(), Constants.getFocusBoxWidth());
        // The OpenCV shape result is attached only when shape detection is enabled.
        if(Constants.isDetectShape()){
            mDecodeRequest.setOpenCvResult(openCvResult);
        }
        mDecodeRequest.decodeWithNanogrid(mDecodeRequest, decodeCallback);
    }
    
    private void initViews() {
        RelativeLayout clickCaptureBtn = findViewById(R.id.capture_rlayout_pai);
        RelativeLayout clickBackBtn = findViewById(R.id.capture_rlayout_repai);
        clickCaptureBtn.setOnClickListener(this);
        clickBackBtn.setOnClickListener(this);
        debugText = findViewById(R.id.debugTextView);
    }

    /**
     * Centres a square 200 pixels smaller than the shorter screen side. On a 1080x1920 screen,
     * size is 880, giving (100, 520, 980, 1400); with scaleFactor 1 the inner rectangle is inset
     * 50 pixels vertically, giving top 570 and bottom 1350.
     */
    private void setupCaptureLayout(){
        int size = Math.min(screenWidth, screenHeight) - 200;
        int left = (screenWidth - size) / 2;
        int top = (screenHeight - size) / 2;
        int right = left + size;
        int bottom = top + size;
        captureView.setDstRect(left, top, right, bottom);

        float inset = scaleFactor * 50.0F;
        captureView.setRect(left, (int) (top + inset), right, (int) (bottom - inset));
    }

    /**
     * Sends a decode request only when the network is available; otherwise it shows a
     * network-error dialog instead of the loading dialog.
     */
    protected void startProcessing() {

        if(NetUtil.checkNetworkState()){
            progressDialog = loadingHelper.showLoading(getString(R.string.s2i_msg_image_processing));
            progressDialog.show();
            sendDecodeRequest();
        }
        else{
            if(progressDialog != null)progressDialog.dismiss();
            GlobInfo.createLoupeTipDialog(this,
                    getString(R.string.s2i_detect_permission_title),
                    getString(R.string.s2i_net_error));
        }
    }

    /**
     * The capture button starts processing; the other button resets the loading helper.
     */
    public void onClick(View view){
        if(view.getId() == R.id.capture_rlayout_pai){
            startProcessing();
        }else if(view.getId() == R.id.capture_rlayout_repai){
            loadingHelper.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_s2i_capture);
        // Screen size comes from stored config, defaulting to 0 when absent.
        screenWidth = GlobInfo.getConfigValue("ScreenWidth", 0);
        screenHeight = GlobInfo.getConfigValue("ScreenHeight", 0);
        scaleFactor = screenWidth * 1.0f / GlobInfo.M_NXIAOMI2SWIDTH;
        captureView = findViewById(R.id.captureView);
        // captureView must be assigned before init, because loadImageFromIntent uses it;
        // setupCaptureLayout runs after the image is set.
        init();
        setupCaptureLayout();
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled and the capture view's references cleared before super.onDestroy.
        if(loadedBitmap != null){
            loadedBitmap.recycle();
            loadedBitmap = null;
        }

        if(previewBitmap != null){
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if(resultBitmap != null){
            resultBitmap.recycle();
            resultBitmap = null;
        }

        captureView.releaseBitmaps();
        captureView.setCapturePic(null);
        captureView.setLoadPic(null);
        loadingHelper.release();
        if(progressDialog != null)progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // Back is consumed (returns true), so it only resets loading state and closes the dialog;
        // other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            loadingHelper.reset();
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return true;
        }else{
            return false;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if(!scorePassed)
        {
            handleTouch(event);
        }
        return super.onTouchEvent(event);
    }

    private void handleTouch(MotionEvent event) {
        // Masking the action separates the pointer index from the action, so second-finger events
        // reach the POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragStartPoint.set(event.getX(), event.getY());
                touchState = TouchState.TOUCHSTATE_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is off when the image was loaded; pinch zoom still applies.
                if (viewState != CameraViewState.CAMERAVIEWSTATE_FROMLOAD && touchState == TouchState.TOUCHSTATE_DRAG) {
                    // The offset is negated and taken from the touch-down point. A move from x=100
                    // to x=130 gives dx = -30, the total since the gesture began.
                    int dx = -(int) (event.getX() - dragStartPoint.x);
                    int dy = -(int) (event.getY() - dragStartPoint.y);
                    dragCapture(dx, dy);
                } else if (touchState == TouchState.TOUCHSTATE_ZOOM) {
                    float newDist = GlobInfo.spacing(event);
                    // Scale is current spacing over starting spacing: 200 at start and 300 now
                    // gives 1.5.
                    if (newDist > 10f) {
                        float scale = newDist / zoomStartSpacing;
                        zoomCapture(scale);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Any finished drag or pinch resets the capture view's temporary rectangle.
                if (touchState == TouchState.TOUCHSTATE_DRAG
                        || touchState == TouchState.TOUCHSTATE_ZOOM) {
                    captureView.resetCapRectTemp();
                }
                touchState = TouchState.TOUCHSTATE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom starts only if the two fingers are more than 10 pixels apart.
                zoomStartSpacing = GlobInfo.spacing(event);
                if (zoomStartSpacing > 10f) {

                    GlobInfo.midPoint(zoomMidPoint, event);
                    touchState = TouchState.TOUCHSTATE_ZOOM;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the capture view with its rectangle set to the detected region and frees any preview
     * bitmap.
     */
    private void showDetectRect(com.selvara.s2iopencv.Rect result){
        if(previewBitmap != null){
            previewBitmap.recycle();
            previewBitmap = null;
        }
        captureView.setVisibility(View.VISIBLE);

        captureView.setCapRectSrc( result.left,
                result.top,
                result.right,
                result.bottom);
    }

    /**
     * On success it hands the Base64 image, response and detection text to openResultPage; on
     * failure it shows a dialog for the HTTP status on the UI thread.
     */
    HttpClientCallbackForAndroid<NanogridDecodersResponseModel> decodeCallback = new HttpClientCallbackForAndroid<NanogridDecodersResponseModel>() {

        public void onSuccess(Object request, NanogridDecodersResponseModel nanogridDecodersResponseModel) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            openResultPage(imageBase64, nanogridDecodersResponseModel, ((DecodeRequest) request).buildDetectionText());
        }

        public void onFailure(int statusCode, String responseString) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            runOnUiThread(() -> showFailureDialog(statusCode));
        }

        private void showFailureDialog(int resultCode){
            GlobInfo.createLoupeTipDialog(S2iDisplayActivity.this,
                    getString(R.string.s2i_detect_permission_title),
                    NetUtil.getHttpStatusCodePromptInfo(resultCode));
        }
    };

    /**
     * Opens the failure screen by default, first posting the image, response and (in debug)
     * detection text as a sticky message so the next screen can read it after creation.
     */
    protected void openResultPage(final String imageBase64String, NanogridDecodersResponseModel nanogridDecodersResponseModel, String detectResultStringBuilder) {
        if (Constants.shouldHandleResult()) {
            Intent intent = new Intent();
            Class target;
            target = S2iDecodeFailureActivity.class;
            intent.setClass(S2iDisplayActivity.this, target);
            DecodeBaseMessage message = new DecodeBaseMessage();
            message.setImageBase64String(imageBase64String);
            if (GlobInfo.isDebug() && !TextUtils.isEmpty(detectResultStringBuilder))
                message.setDetectResult(detectResultStringBuilder);
            message.setDecodersResponseModel(nanogridDecodersResponseModel);
            EventBus.getDefault().postSticky(message);

            intent.putExtra("fromCapture", true);
            intent.putExtra("uploadImage", imageBase64String);
            intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA, S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
            intent.putExtra("scan_mode_name", BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO.toString());

            // Only a response with a nanogrid and result code 2 redirects the intent to the
            // success screen.
            if(nanogridDecodersResponseModel.getNanogrid() != null &&
                    nanogridDecodersResponseModel.getResultCode() == 2){
                intent.setClass(S2iDisplayActivity.this,
                        S2iDecodeSuccessActivity.class);
            }
            startActivity(intent);
            loadingHelper.reset();
        }
    }
    
    /**
     * Each gesture step changes the capture rectangle, then invalidates the destination rectangle
     * so it redraws.
     */
    private void dragCapture(int dx, int dy) {
        captureView.moveCapRect(dx, dy);
        captureView.invalidateDstRect();
    }

    private void zoomCapture(float scale) {
        captureView.scaleCapRect(scale);
        captureView.invalidateDstRect();
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    public byte[] bitmapToPngBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayPNG = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayPNG);

        return byteArrayPNG.toByteArray();

    }
}
