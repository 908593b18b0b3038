/*
 * Camera scanning screen built on BaseS2iCameraActivity that drives a CameraBase preview view and
 * implements the camera listener callbacks. bindViews stacks the CameraBase and the inflated
 * camera layout in one DrawerLayout frame before the base class binds its views. Frames arrive
 * through onFrameData or onFrameDataScaled, which skip further frames while a request is in flight
 * (isSending, isRequesting) and pass the data to processPreviewFrame. Preview resizes are posted
 * to a weakly held Handler, which recomputes the navigation bar margins and re-initialises zoom
 * and flash on the UI thread.
 */
package com.selvara.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.S2i.s2i.R;
import com.selvara.camera.CameraBase;
import com.selvara.camera.CameraListener;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;
import com.selvara.util.notch.NotchManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class S2iCameraActivity extends BaseS2iCameraActivity implements
        View.OnClickListener, CameraListener {
    private final static String TAG = "S2iCameraActivity";
    /**
     * Created in bindViews. Most calls below check it for null, but applyFocusMode, getZoomRatios,
     * applyPreviewSize, focusOnTouch, toggleFocusMode and takePictureIfTakePicMode expect it to
     * exist.
     */
    protected CameraBase cameraBase = null;
    public static String viewStateKey = "ViewState";
    /**
     * The handler acts only on messages whose obj equals this key; any other obj is ignored.
     */
    public static String nanoMsgKey = "NanoInterfaceMsg";
    private ImageView loadingImageView, warnImageView;
    private final Handler messageHandler = new CameraActivityHandler(this);

    private TextView label2View;

    /**
     * Looks the views up again on each call, which showPreviewState makes on every resume.
     */
    private void bindViews2() {
        TextView btn_cut = findViewById(R.id.tv_cut);
        TextView btn_add = findViewById(R.id.tv_add);

        ImageView handhelphint = findViewById(R.id.iv_handhelphint);
        ImageView handle = findViewById(R.id.iv_handle);
        if (findViewById(R.id.tv_cut) != null) {
            btn_cut.setOnClickListener(this);

        }
        if (findViewById(R.id.tv_cut) != null) {
            btn_add.setOnClickListener(this);

        }
        label2View = findViewById(R.id.label2);
        loadingImageView = findViewById(R.id.loadingImage);
        warnImageView = findViewById(R.id.warnImage);
    }

    private void showPreviewState() {
        bindViews2();

        // Clearing isSending lets onFrameData process a captured image again once the screen is
        // back in preview.
        isSending = false;

        warnImageView.setVisibility(View.GONE);
        focusView.setVisibility(View.VISIBLE);
        loadingImageView.setVisibility(View.GONE);
        label2View.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity alive; if
     * the activity has been collected, the message is dropped.
     */
    static class CameraActivityHandler extends Handler {
        private final WeakReference<S2iCameraActivity> activityRef;

        CameraActivityHandler(S2iCameraActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private static void refreshLayout(S2iCameraActivity activity) {
            activity.refreshCameraLayout();
        }
        @Override
        public void handleMessage(Message msg) {
            RLog.i(TAG, "handleMessage");
            if (nanoMsgKey.equals(msg.obj)) {
                S2iCameraActivity activity = activityRef.get();
                if (activity != null) activity.runOnUiThread(()-> refreshLayout(activity));
            }
        }
    }
    private void refreshCameraLayout() {
        // 接收NanoInterface消息后，按预览宽度调整导航栏边距
        RLog.i(TAG, "receiverNanoMsg");

        View camera_navigation = findViewById(R.id.v_camera_navigation);
        if (camera_navigation != null) {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) camera_navigation
                    .getLayoutParams();
            // Centres the navigation bar over the screen inside a wider preview: with a measured
            // preview width of 1200 and a ScreenWidth of 1080, each side margin is (1200 - 1080) /
            // 2 = 60. A narrower preview gives negative margins.
            para.rightMargin = (cameraBase.getMeasuredWidth() - GlobInfo.getConfigValue("ScreenWidth", 0)) / 2;
            para.leftMargin = (cameraBase.getMeasuredWidth() - GlobInfo.getConfigValue("ScreenWidth", 0)) / 2;
            camera_navigation.setLayoutParams(para);
        }
        RLog.i(TAG, "surface witdh: " + cameraBase.getMeasuredWidth());
        initZoomAndFlash();

    }

    @Override
    protected void bindViews() {
        LayoutInflater li = LayoutInflater.from(this);
        // frame becomes the content view; the inflated layout is added after cameraBase, so it
        // draws on top of the preview.
        DrawerLayout frame = new DrawerLayout(this);
        DrawerLayout drawerLayout = new DrawerLayout(this);
        // Inflated with a parent only to get layout params, without attaching it; it is added to
        // frame below.
        drawerLayout = (DrawerLayout) li.inflate(R.layout.activity_s2i_camera,
                drawerLayout, false);
        cameraBase = new CameraBase(this);
        cameraBase.setCameraBaseInterface(this);
        cameraBase.setFrame(frame);
        frame.addView(cameraBase);

        // The preview is made visible here only if camera permission is already granted;
        // restartPreview also makes it visible.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED) {
            cameraBase.setVisibility(View.VISIBLE);
        }
        frame.addView(drawerLayout);
        setContentView(frame);

        NotchManager.INSTANCE.extendIntoNotch(getWindow());

        // The layout's textureview is hidden, so the visible preview is the cameraBase view added
        // to frame.
        findViewById(R.id.textureview).setVisibility(View.GONE);
        // super.bindViews runs after setContentView so that the base class can find views in the
        // layout just set.
        super.bindViews();

        RLog.i("Camera1:View", "S2iCameraActivity:initViews");
        setParentView((RelativeLayout) findViewById(R.id.rl_camera2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Point point = new Point();
        getWindowManager().getDefaultDisplay()
                .getRealSize(point);
        // Height over width of the full display: 1080 by 1920 gives 1.777..., exactly 16:9, and
        // takes the fullscreen branch, while 1080 by 2340 gives about 2.17 and only gets a
        // transparent status bar.
        double d = point.y * 1.0 / point.x;
        // 屏幕宽高比不超过16:9时全屏并透明状态栏和导航栏
        if (d <= 1.7777777777777777) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT);
        }
    }

    @Override
    public void setZoom(int direction) {
        RLog.w(TAG, "setZoom " + direction);
        if (cameraBase != null) {
            cameraBase.setZoom(direction);
        }
        RLog.i("Camera2Flash", "m_nCurrent=" + flashState + "nDirection=" + direction);
    }

    @Override
    public void onPreviewTouch(MotionEvent me) {
        handleTouchEvent(me);
    }

    @Override
    public void applyFocusMode(int focusMode) {
        cameraBase.setFocusMode(focusMode);
    }

    @Override
    public List<Integer> getZoomRatios() {
        return cameraBase.getZoomRatios();
    }

    @Override
    public void restartPreview() {
        if (cameraBase != null) {
            cameraBase.setVisibility(View.VISIBLE);
            cameraBase.setPreviewCallStart();
        }

    }

    @Override
    public float getZoomRatio() {
        // Returns -1 regardless of camera state.
        return -1;
    }

    @Override
    public void stopPreviewCallback() {
        if (cameraBase != null) {
            cameraBase.setPreviewCallStop();
        }

    }

    @Override
    public void onCameraConfigured() {
        RLog.i(TAG, "cameraSettingDone");
    }

    @Override
    public void openFlash() {
        if (cameraBase != null) {
            cameraBase.openFlash();
        }
    }

    @Override
    public void startPreviewCallback() {
        RLog.i(TAG, "startPreviewCallBack");
        // Clearing isRequesting lets onFrameDataScaled process frames again once callbacks
        // restart.
        BaseS2iCameraActivity.isRequesting = false;
        if (cameraBase != null) {
            cameraBase.setPreviewCallStart();
        }
    }

    @Override
    public void closeFlash() {
        if (cameraBase != null) {
            cameraBase.closeFlash();
        }
    }

    @Override
    protected void onDestroy() {
        // Camera resources are released before super.onDestroy, which cancels queued requests and,
        // in OTG mode, removes the USB monitor.
        focusView.releaseResources();

        if (cameraBase != null) {
            cameraBase.release();
        }
        RLog.i("S2iResult::onDestory", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void applyPreviewSize(String size) {
        cameraBase.setPreviewSize();
    }

    @Override
    public void onPreviewResized(Message msg) {
        // Forwarded to messageHandler, which acts only when msg.obj equals nanoMsgKey.
        messageHandler.sendMessage(msg);
    }

    @Override
    public void takePictureIfTakePicMode() {
        RLog.w(TAG, "findCanSendS2i");
        // takePicMode 2 skips the capture; any other value takes a picture.
        if (takePicMode != 2) {
            cameraBase.takePicture();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A camera_id extra is saved as the configured camera on every resume; getInt gives 0 when
        // the bundle lacks the key.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int camera_id = bundle.getInt("camera_id");
            GlobInfo.setConfigValue(GlobInfo.S2I_CAMERA_ID, camera_id);
        }

        int scanWidth = GlobInfo.getConfigValue("ScreenWidth", 0);
        int scanHeight = GlobInfo.M_NXIAOMI2SWIDTH;
        showPreviewState();
        RLog.i("onResume", "mScanModel=" + currentScanMode.getScanModel().toString());
    }

    @Override
    public void takePicture() {
        if (cameraBase != null) {
            cameraBase.takePicture();
        }
    }

    @Override
    public void onPreviewStarted() {
        initZoomAndFlash();
    }

    @Override
    public void focusOnTouch(MotionEvent me) {
        cameraBase.setCameraAction(CameraBase.CameraAction.ACTION_FOCUS);
    }

    @Override
    public void onTouchUp(MotionEvent me) {
    }

    @Override
    public void toggleFocusMode() {
        // Toggles focus mode: 0 becomes 1, and any other stored value becomes 0. It is saved
        // before the base toggleFocusMode runs.
        int onceFocus = GlobInfo.getConfigValue("focusMode", Constants.getFocusMode());
        int mode = 0;
        // 在两种对焦模式之间切换
        if (onceFocus == 0) {
            mode = 1;
        }
        cameraBase.setFocusMode(mode);
        GlobInfo.setConfigValue("focusMode", mode);
        super.toggleFocusMode();
    }

    @Override
    public void onFrameData(byte[] data) {
        RLog.w(TAG, "receiveTakenImageData");
        // Only one captured image is handled while isSending is set. The preview and its callbacks
        // are stopped before processing, so startPreviewCallback or restartPreview must run before
        // frames resume.
        if (isSending) {
            return;
        }
        if (cameraBase != null) {
            cameraBase.stopPreview();
            cameraBase.setPreviewCallStop();
        }
        // Light values are computed from the raw data before the request check, and then passed to
        // processPreviewFrame with type 8 and the picture size.
        List<Float> list = ImageUtil.getLightValues(data);
        // When canSendRequest(8) returns true the image is dropped; otherwise isRequesting is set
        // before processing so that overlapping frames are ignored.
        if (canSendRequest(8)) return;
        isRequesting = true;
        processPreviewFrame(data, data.length, cameraBase.getPictureSize().width, cameraBase.getPictureSize().height, 8, true, list);
    }
    @Override
    public void onFrameDataScaled(byte[] data, int width, int height, float scale) {
        // 处于请求请求过程中，不处理后续帧数据
        if (isRequesting && !(currentScanMode instanceof com.selvara.activity.ScanMode.QrScanMode)) {
            return;
        }
        zoomScale = scale;
        // previewSize is recorded from the first scaled frame only, and later size changes do not
        // replace it.
        if (previewSize == null) {
            previewSize = new Size(width, height);
        }
        // The same gate as in onFrameData, but with type 1; a frame that passes is sent with its
        // own width and height and no light values.
        if (canSendRequest(1)) {
            return;
        }
        isRequesting = true;

        processPreviewFrame(data, data.length, width, height, 1, false, null);
    }
}
