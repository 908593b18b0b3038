/*
 * Camera screen for taking the face photo. onResume builds a FaceCamera and places it under the
 * controls, and onPause stops and releases it. A take-picture press asks the camera for a frame,
 * which comes back through onFrameData. onFrameData stops the preview callback and hands
 * S2iFaceExecuteActivity a sticky message with the frame, the face token and decode result from
 * the starting intent, and the camera side. Any result from that screen closes this one, passing
 * RESULT_OK on; most ViewCallback methods are empty here.
 */
package com.selvara.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.S2i.s2i.R;
import com.selvara.camera.CameraListener;
import com.selvara.camera.FaceCamera;
import com.selvara.eventbus.message.S2iFaceResultMessage;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class S2iFaceRecognizationActivity extends AbsBaseActivity implements CameraListener, ViewCallback, View.OnClickListener {
    private DrawerLayout rootLayout;
    private FaceCamera faceCamera = null;
    /**
     * True after the flip button switched cameras; reset to false on each resume.
     */
    private boolean cameraChanged = false;
    private ImageView takePicButton;
    private ImageView flashButton;
    /**
     * toggleFlash reads this as "turn the flash on now" and then flips it, so true means the flash
     * is off and the next press opens it.
     */
    private boolean flashOpened = false;


    //显示人脸校验页面
    private void returnFaceResult(byte[] data) {
        Intent intent = new Intent(this, S2iFaceExecuteActivity.class);
        Intent intentNext = getIntent();
        S2iFaceResultMessage message = new S2iFaceResultMessage();
        message.setData(data);
        // The face token and decode result come from the "faceToken" and "s2iResult" extras of the
        // intent that started this screen.
        message.setFaceToken(intentNext.getStringExtra("faceToken"));
        message.setNanogridDecoderDto((NanogridDecodersResponseModel) intentNext.getSerializableExtra("s2iResult"));
        message.setCameraChanged(cameraChanged);
        // Posted sticky before the activity starts so S2iFaceExecuteActivity finds it when it
        // registers in onCreate.
        EventBus.getDefault().postSticky(message);
        // Request code 1234 is matched in onActivityResult.
        startActivityForResult(intent, 1234);
    }


    /*
        界面组件绑定
     */
    private void bindViews() {
        takePicButton = (ImageView) findViewById(R.id.tv_takepic);
        ImageView cameraButton = (ImageView) findViewById(R.id.flip_camera);
        flashButton = (ImageView) findViewById(R.id.open_flash);
        takePicButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
    }

    private void refreshFlashVisibility() {
        // The flipped camera hides the flash button and closes the flash. The other side shows the
        // button and resets the flag, so toggleFlash turns the flash off and leaves the next press
        // to turn it on.
        if (cameraChanged) {
            flashButton.setVisibility(View.GONE);
            closeFlash();
        } else {
            flashButton.setVisibility(View.VISIBLE);
            flashOpened = false;
            toggleFlash();
        }
    }

    private void toggleFlash() {
        if (flashOpened) {
            flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s2i_ic_face_light_on));
            openFlash();
        } else {
            flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s2i_ic_face_light_off));
            closeFlash();
        }
        flashOpened = !flashOpened;
    }


    /*
        Camera回调方法实现
     */
    @Override
    public void onFrameData(byte[] data) {
        if (data != null) {
            // A frame stops further preview callbacks so only one frame is sent; a null frame
            // restarts them to wait for another.
            faceCamera.setPreviewCallStop();
            returnFaceResult(data);
        } else {
            faceCamera.setPreviewCallStart();
        }
    }

    //不实现
    @Override
    public void onFrameDataScaled(byte[] data, int width, int height, float scale) {

    }

    @Override
    public void onCameraConfigured() {
        // Sets the picture size once the camera reports it is configured.
        faceCamera.setPictureSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        Display display = getWindowManager().getDefaultDisplay();
        // 高宽比不超过16:9时隐藏导航栏
        Point size = new Point();
        // getRealSize includes the navigation bar area, so the ratio is of the full screen. For
        // example, 1200x1920 gives 1.6 and hides the navigation bar, while 1080x2400 gives about
        // 2.22 and keeps it.
        display.getRealSize(size);
        double radio = size.y * 1.0 / size.x;
        if (radio <= 16.0 / 9) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // inflate with a non-null root attaches the layout and returns that root, so rootView is a
        // DrawerLayout wrapping the layout, nested in rootLayout.
        View rootView = LayoutInflater.from(this).inflate(R.layout.s2i_face_activity_main, new DrawerLayout(this));
        rootLayout = new DrawerLayout(this);
        rootLayout.addView(rootView);
        setContentView(rootLayout);
        enableBackBtn();
        setCustomTitle(getString(R.string.s2i_discover_face));
        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera view is removed and released on every pause, and onResume builds a fresh one.
        if (faceCamera != null) {
            if (rootLayout != null) {
                rootLayout.removeView(faceCamera);
            }
            faceCamera.setPreviewCallStop();
            faceCamera.release();
        }
        faceCamera = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new FaceCamera gets no changeCamera call, so the flag goes back to the unflipped side.
        cameraChanged = false;
        // Runs while faceCamera is still null, so only the flash button and the flag change; the
        // null-checked flash calls do nothing.
        refreshFlashVisibility();
        takePicButton.setClickable(true);
        faceCamera = new FaceCamera(this);
        faceCamera.setCameraBaseInterface(this);
        faceCamera.setFrame(null);
        faceCamera.setVisibility(View.VISIBLE);
        // Index 0 puts the camera view behind the views already in rootLayout.
        rootLayout.addView(faceCamera, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches finish for request 1234, and only RESULT_OK is passed on to this screen's
        // caller.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        if (requestCode == 1234 && resultCode != Activity.RESULT_OK) {
            finish();
        }
    }

    /*
        页面view以及座标方法实现
     */
    @Override
    public void onPreviewStarted() {

    }

    /**
     * Empty, like the other ViewCallback methods this screen does not use.
     */
    @Override
    public void reloadClientConfig() {

    }

    @Override
    public void setTakePicMode(int mode) {

    }

    @Override
    public void takePictureIfTakePicMode() {

    }

    @Override
    public void toggleFocusMode() {

    }

    @Override
    public void onPreviewTouch(MotionEvent event) {

    }

    @Override
    public void updateTakePicMode() {

    }

    @Override
    public void takePicture() {
        if (faceCamera != null) {
            // The tv_takepic button routes here.
            faceCamera.takePicture();
        }
    }

    @Override
    public void toggleTakePicture() {

    }

    @Override
    public void closeFlash() {
        if (faceCamera != null) {
            faceCamera.closeFlash();
        }
    }

    @Override
    public void cancelIdleTimer(boolean shouldCount) {

    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void setRippleVisible(boolean visible) {

    }

    @Override
    public void setSkipPreviewDetect(boolean enabled) {

    }

    @Override
    public void notifyCameraClosed() {

    }

    @Override
    public void switchCameraVersion() {

    }

    @Override
    public void setZoom(int zoom) {
        if (faceCamera != null) {
            faceCamera.setZoom(1);
        }
    }

    @Override
    public void startPreviewCallback() {
        if (faceCamera != null) {
            faceCamera.setPreviewCallStart();
        }
    }

    @Override
    public void relaunchWithCameraId(int cameraId) {

    }

    @Override
    public void resumeSending(boolean sendLocked, boolean retry) {

    }

    @Override
    public void onPreviewResized(Message message) {

    }

    @Override
    public List<Integer> getZoomRatios() {
        // Callers get null, not an empty list.
        return null;
    }

    /*
        按钮方法实现
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_takepic) {
            takePicture();
        } else if (v.getId() == R.id.flip_camera) {
            try {
                // The flag is flipped before changeCamera so the camera and flash button follow
                // the new side. An exception restores the flag.
                cameraChanged = !cameraChanged;
                faceCamera.changeCamera(cameraChanged);
                refreshFlashVisibility();
            } catch (Exception e) {
                e.printStackTrace();
                cameraChanged = !cameraChanged;
            }
        } else if (v.getId() == R.id.open_flash) {
            toggleFlash();
        }
    }

    @Override
    public void openFlash() {
        if (faceCamera != null) {
            faceCamera.openFlash();
        }
    }

    @Override
    public void applyPreviewSize(String size) {

    }

    @Override
    public void stopPreviewCallback() {

    }

    @Override
    public void restartPreview() {

    }

    @Override
    public void focusOnTouch(MotionEvent event) {

    }

    @Override
    public void onTouchUp(MotionEvent event) {

    }

}
