/*
 * End-to-end Robolectric tests of the scanning screens: setUp grants permissions, registers a back
 * camera, a GPS provider and an accelerometer, starts the server and runs the app's client init.
 * Each test then opens the camera screen through S2iClientManager.startS2iCamera, and feed draws a
 * QR code into an NV21 preview frame and hands it to the shadow camera's preview callback until
 * another screen comes to the front, so the app's own detection, server decode and routing choose
 * the result screen. Tests that change the server's software settings or device configs set
 * serverChanged, which makes tearDown restart the server and drop the cached client init.
 * Reflection helpers read private fields of screens and of the server to check camera, scan mode
 * and server-side counts.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.view.TextureView;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.S2i.s2i.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvara.abclove.AppDriver;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.camera.CameraBase;
import com.selvara.camera2.S2iCamera2Activity;
import com.selvara.net.DeviceConfigUploader;
import com.selvara.net.DeviceUpdateRequest;
import com.selvara.okhttp.nanogrid.model.Device;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.main.S2iClientManager;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.net.UserLoginRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.Login;
import com.selvara.shadows.ShadowCamera2Session;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.view.scan.NavigationSettingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scanning jobs from the camera screen as S2iClientManager.startS2iCamera opens it, after the
 * app's own client init against the server stand-in. The camera is Robolectric's shadow camera:
 * frames are NV21 pictures of a QR code (a serial number of the stand-in's data, or a text),
 * handed to the preview callback as the camera would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    /**
     * The code most tests feed; the server decodes it to the product whose data is "Cabernet
     * Sauvignon, vintage 2019".
     */
    public static final String WINE = "0011000010010001";
    /**
     * A code whose decode fails; the inspection test also sends it.
     */
    static final String UNKNOWN = "0011000099990001";

    Application app;
    AppDriver driver = new AppDriver();
    /**
     * Set by tests that change the server's software settings or device configs, so tearDown
     * replaces the server.
     */
    boolean serverChanged;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Granted up front so the camera screen opens without asking; the permission test denies
        // CAMERA again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // One back-facing Camera1 camera, id 0, with sensor orientation 90 degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // An enabled GPS provider, so the screen can receive the location openCamera simulates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The accelerometer the power-saving test sends its stillness events to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Tip dialogs of an earlier test's screens (kept in static fields) went with those screens.
        org.robolectric.util.ReflectionHelpers.setStaticField(GlobInfo.class, "tipDialog", null);
        // Cleared as well, so this test's screen builds its own exit dialog.
        BaseS2iCameraActivity.exitDialog = null;
        AppDriver.startServer();
        // Client init against the fresh server, saved as the app saves it; isInit then marks
        // initialisation done.
        clientInit();
        GlobInfo.setConfigValue("isInit", true);
    }

    @After
    public void tearDown() {
        // Closes every screen still open, so none carries into the next test.
        driver.closeAll();
        // The Camera2 scene is static; cleared so no later Camera2 session sees a code.
        ShadowCamera2Session.scene = null;
        // Back to the server's default software settings.
        System.clearProperty("stubserver.software");
        if (serverChanged) {
            // A fresh stand-in (the changed device configs gone), and no client init answered by
            // the changed one left behind for the next test.
            restartServer();
            // A cached client init from the changed server would otherwise be used by the next
            // test.
            S2iClientManager.mClientInit = null;
        }
    }

    // ---------------------------------------------------------------- Camera1 screen

    @Test
    public void camera1ScreenDecodesTheCodeToItsResultScreen() throws Exception {
        // The camera screen as the main screen opens it, then the wine code at three quarters of
        // the frame's short side.
        openCamera();
        assertTrue(feed(WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
        AppDriver.snapshot(driver.current(), "scan-decode-success");
    }

    /** The camera screen brought back before client init has loaded (the app's process was gone) opens in macro mode. */
    @Test
    public void cameraScreenBackBeforeClientInitOpensInMacroMode() throws Exception {
        // Records the camera screen's start intent without starting it, to launch it later as a
        // restored screen.
        S2iClientManager.startS2iCamera(true);
        Intent restored = shadowOf(app).getNextStartedActivity();
        // The server away, so that no client init can come in first.
        AppDriver.server.stop();
        // With no cached client init either, the screen has to choose its mode without one.
        S2iClientManager.mClientInit = null;
        try {
            driver.start(restored);
            S2iCameraActivity camera = driver.waitFor(S2iCameraActivity.class, 3000);
            assertEquals(BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO, mode(camera).getScanModel());
        } finally {
            // The stopped server's reference is cleared before startServer, as restartServer does,
            // so later tests have a running server.
            AppDriver.server = null;
            AppDriver.startServer();
        }
    }

    @Test
    public void cameraPermissionIsAskedAndOnceGrantedTheCameraOpens() throws Exception {
        // CAMERA is denied again after setUp granted it, so the screen has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        S2iCameraActivity camera = openCamera();
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        // No Camera object yet: the screen has not opened the camera without the permission.
        assertEquals(null, camera(camera));
        // The grant is set in the shadow before the answer is dispatched, so a check made while
        // handling the answer sees it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(camera, Manifest.permission.CAMERA, true);
        // Time for the screen to open the camera after the grant.
        driver.run(500);
        assertNotNull(camera(camera));
        assertTrue(feed(WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
    }

    @Test
    public void resultTypeOfTheProductPicksTheResultScreen() throws Exception {
        openCamera();
        // Each code's product has a result type that picks one of these screens.
        Object[][] cases = {
                {"0011000010020002", S2iNewDecIdentityCardActivity.class},
                {"0011000010030003", S2iNewNameCardActivity.class},
                {"0011000010040004", S2iFaceValidateActivity.class},
                {"0011000010050005", S2iContractDecActivity.class},
                {"0011000010060006", S2iNewDecTraceAllActivity.class},
                {"0011000010070007", S2iGuomiSuccessActivity.class}};
        for (Object[] c : cases) {
            Activity result = feed((String) c[0], 0.75f);
            // Compares simple names so a failure message names both screens, with the code as the
            // message.
            assertEquals(c[0] + "", ((Class<?>) c[1]).getSimpleName(), result.getClass().getSimpleName());
            // The result is finished and the camera screen awaited before the next feed, since
            // feed takes the front screen as the camera.
            result.finish();
            driver.waitFor(S2iCameraActivity.class, 2000);
        }
    }

    @Test
    public void unknownCodeIsToldPoorUntilTheFailureLimitOpensTheFailureScreen() throws Exception {
        openCamera();
        // failedDecodes counts the server's recorded failed decodes; the difference isolates this
        // test's decodes.
        int before = failedDecodes();
        assertTrue(feed(UNKNOWN, 0.75f) instanceof S2iDecodeFailureActivity);
        // maxDecodeErrorNum of the stand-in's software is 3: two answers told as a poor image.
        assertEquals(app.getString(R.string.s2i_msg_image_poor), ShadowToast.getTextOfLatestToast());
        // Three failed decodes in total, the third opening the failure screen.
        assertEquals(3, failedDecodes() - before);
    }

    @Test
    public void withResultsHandledByTheHostTheDecodeGoesToTheSdkCallback() throws Exception {
        // epic_callback hands decode results to the host's SelvaRaResultInterface instead of
        // opening a result screen.
        GlobInfo.setConfigValue("epic_callback", true);
        // One-element array, so the anonymous callback can store a value the polling lambda reads.
        com.selvara.callback.SelvaRaResult[] got = new com.selvara.callback.SelvaRaResult[1];
        com.selvara.main.SelvaRaModule.setSelvaRaResultInterface(new com.selvara.main.SelvaRaResultInterface() {
            public void onSelvaRaResult(com.selvara.callback.SelvaRaResult result) {
                got[0] = result;
            }

            public void onSelvaRaError(com.selvara.callback.SelvaRaResultBase error) {
            }
        });
        try {
            S2iCameraActivity camera = openCamera();
            Camera device = camera(camera);
            byte[] frame = frame(WINE, device, 0.75f);
            // Frames are sent on every poll until the callback has fired; the asserts after it
            // check the outcome.
            driver.waitUntil(() -> {
                shadowOf(device).invokePreviewCallback(frame);
                return got[0] != null;
            }, 10000);
            assertEquals("Cabernet Sauvignon, vintage 2019", got[0].data);
            assertEquals("Red wine 2019", got[0].productName);
            // No result screen opened: the camera screen stays in front.
            assertTrue(driver.current() instanceof S2iCameraActivity);
        } finally {
            // Resets the static interface so later tests route results normally.
            com.selvara.main.SelvaRaModule.setSelvaRaResultInterface(null);
        }
    }

    /** Once the no-valid-location dialog is confirmed and a fix has come, a code decodes again. */
    @Test
    public void afterTheNoValidLocationDialogTheNextCodeDecodes() throws Exception {
        // The server's software settings for this test, read when the server answers client init;
        // clientInit runs again to pick them up.
        System.setProperty("stubserver.software", "{\"forceUploadOfValidGps\": true}");
        clientInit();
        S2iCameraActivity camera = openCamera();
        // With latitude and longitude 0 the next frame brings up the no-valid-location dialog
        // instead of a decode.
        GlobInfo.setLatitude(0);
        GlobInfo.setLongitude(0);
        // Drawn once, as feed does, so views that take their box from onDraw have it.
        draw(camera);
        Camera device = camera(camera);
        byte[] frame = frame(WINE, device, 0.75f);
        // Frames are sent until the latest dialog is showing and holds the location tip's OK
        // button.
        assertTrue(driver.waitUntil(() -> {
            shadowOf(device).invokePreviewCallback(frame);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.location_tip_btn_ok) != null;
        }, 10000));
        // A real position is stored before OK is pressed, so the next frame passes the location
        // check.
        GlobInfo.setLatitude(22.54);
        GlobInfo.setLongitude(114.06);
        ShadowDialog.getLatestDialog().findViewById(R.id.location_tip_btn_ok).performClick();
        assertTrue(feed(WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
    }

    /** A host that traces QR codes gets each code in turn, not only the first. */
    @Test
    public void tracedQrCodesGoToTheHostOneAfterAnother() throws Exception {
        // trace_callback sends traced QR codes to the host; the scan code key forces QR mode.
        GlobInfo.setConfigValue("trace_callback", true);
        GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_KEY, "ENUM_SCAN_STATE_QRCODE");
        // A CopyOnWriteArrayList, since the callback may add from another thread while the test
        // polls contains.
        java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.selvara.main.SelvaRaModule.setSelvaRaResultInterface(new com.selvara.main.SelvaRaResultInterface() {
            public void onSelvaRaResult(com.selvara.callback.SelvaRaResult result) {
                got.add(result.data);
            }

            public void onSelvaRaError(com.selvara.callback.SelvaRaResultBase error) {
            }
        });
        try {
            S2iCameraActivity camera = openCamera();
            Camera device = camera(camera);
            // Two different texts in turn: the second must arrive too, not be dropped after the
            // first.
            for (String text : new String[]{"Batch 42, Longjing", "Batch 43, Longjing"}) {
                byte[] frame = frame(text, device, 0.4f);
                assertTrue(text, driver.waitUntil(() -> {
                    shadowOf(device).invokePreviewCallback(frame);
                    return got.contains(text);
                }, 10000));
            }
        } finally {
            com.selvara.main.SelvaRaModule.setSelvaRaResultInterface(null);
        }
    }

    // ---------------------------------------------------------------- Camera2 screen

    /**
     * A device config with decoding disabled opens the Camera2 screen: it opens the camera through
     * CameraManager with the configured preview size, and the YUV preview frames of the code in
     * front of the camera (ShadowCamera2Session) go through detection and decode to the result
     * screen.
     */
    @Test
    public void camera2ScreenDecodesTheCodeToItsResultScreen() throws Exception {
        // Set first, so tearDown replaces the server even if an assertion below fails.
        serverChanged = true;
        // The device config uploads need a signed-in user; login stores the token.
        login();
        DeviceConfig config = Constants.getDeviceConfigOrNull();
        // The current device config, under id 0, renamed and with decoding disabled, is uploaded;
        // the server's answer is the config used below.
        config.setId(0L);
        config.setName("Camera2 device");
        config.setDisableDecode(true);
        Object[] uploaded = new Object[1];
        new DeviceConfigUploader(config).uploadDeviceConfig(callback(uploaded));
        assertTrue(driver.waitUntil(() -> uploaded[0] != null, 8000));
        // The device is bound to the uploaded config through a device update; the answer must be a
        // Device, not a failure code.
        Device device = Constants.getDeviceOrDefault();
        device.setDeviceConfig((DeviceConfig) uploaded[0]);
        Object[] bound = new Object[1];
        new DeviceUpdateRequest(device).requestDeviceUpdate(callback(bound));
        assertTrue(driver.waitUntil(() -> bound[0] instanceof Device, 8000));
        // Client init again, so the app receives the device with its new config.
        clientInit();

        // A back camera with id 0, a 1280×960 active array, 4× maximum digital zoom and sensor
        // orientation 90, registered with the shadow CameraManager.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new android.graphics.Rect(0, 0, 1280, 960));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        S2iClientManager.startS2iCamera(true);
        // Started from the intent startS2iCamera queued on the application.
        Activity screen = driver.start(shadowOf(app).getNextStartedActivity());
        // Takes the start queued on the screen's shadow, as openCamera does, so it is not started
        // a second time.
        shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(screen instanceof S2iCamera2Activity);
        TextureView preview = screen.findViewById(R.id.textureview);
        // The test gives the TextureView a surface and reports it available at 720×960, which
        // makes the screen open the camera.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 960);
        // Opening the camera is asynchronous; the private cameraDevice field is polled, with
        // reflection errors rethrown unchecked.
        driver.waitUntil(() -> {
            try {
                return field(screen, "cameraDevice") != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 3000);
        assertNotNull(field(screen, "cameraDevice"));
        // The preview ImageReader takes the configured preview size, 1280×960, not the view's
        // 720×960.
        ImageReader reader = field(screen, "previewImageReader");
        assertEquals(1280, reader.getWidth());
        assertEquals(960, reader.getHeight());
        AppDriver.snapshot(screen, "scan-camera2");
        // A portrait 960×1280 picture of the wine code, which ShadowCamera2Session turns into
        // preview frames.
        ShadowCamera2Session.scene = picture(WINE, 960, 1280, 0.75f);
        assertTrue(driver.waitUntil(() -> driver.current() instanceof S2iDecodeSuccessActivity, 10000));
        AppDriver.snapshot(driver.current(), "scan-camera2-decode-success");
    }

    // ---------------------------------------------------------------- scan modes

    @Test
    public void serverModesAreOfferedAndSwitchedBySwipeAndByTappingTheIndicator() throws Exception {
        S2iCameraActivity camera = openCamera();
        // The mode labels offered from the server's configuration.
        assertTrue(AppDriver.texts(camera).containsAll(java.util.Arrays.asList(
                "Anti-counterfeit", "Loupe", "QR code", "Document", "Hidden QR", "Secure QR")));
        // viewRoot is the mode indicator that takes the swipes and taps.
        View indicator = field(camera, "viewRoot");
        // An 80 px swipe left moves to Loupe; the swipe right moves back to the macro mode.
        swipe(indicator, -80);
        assertEquals(BaseScanMode.ScanModel.ENUM_SCAN_STATE_LUPE, mode(camera).getScanModel());
        swipe(indicator, 80);
        assertEquals(BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO, mode(camera).getScanModel());
        android.view.ViewGroup labels = field(camera, "modeViewPager");
        View qr = labels.getChildAt(2);
        // A tap at the horizontal centre of the third label, QR code, selects it.
        tap(indicator, (qr.getLeft() + qr.getRight()) / 2f);
        assertEquals(BaseScanMode.ScanModel.ENUM_SCAN_STATE_QRCODE, mode(camera).getScanModel());
        // The chosen mode is stored under ZOOM_MODE_KEY, the key eachCodeModeScansItsCode sets to
        // start the screen in a mode.
        assertEquals("ENUM_SCAN_STATE_QRCODE", GlobInfo.getConfigValue(Constants.ZOOM_MODE_KEY, ""));
        AppDriver.snapshot(camera, "scan-mode-qr");
    }

    @Test
    public void eachCodeModeScansItsCode() throws Exception {
        // Each row: stored mode, code text, code size as a fraction of the frame's short side,
        // expected screen.
        Object[][] cases = {
                {"ENUM_SCAN_STATE_LUPE", WINE, 0.6f, S2iDecodeSuccessActivity.class},
                {"ENUM_SCAN_STATE_HIDDEN_QRCODE", "hidden text 7", 0.5f, S2iBarcodeActivity.class},
                {"ENUM_SCAN_STATE_S2I_QRCODE", WINE, 0.95f, S2iDecodeSuccessActivity.class}};
        for (Object[] c : cases) {
            GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, (String) c[0]);
            openCamera();
            assertEquals((String) c[0], ((Class<?>) c[3]).getSimpleName(), feed((String) c[1], (Float) c[2]).getClass().getSimpleName());
            // Closes the camera and its result, so the next row opens a fresh camera screen in its
            // mode.
            driver.closeAll();
        }
    }

    @Test
    public void maskModeWhenTheHostForcesTheCustomScanCode() throws Exception {
        // The host forces the custom scan mode with a circle mask; the screen starts in it.
        GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_KEY, "ENUM_SCAN_STATE_CUSTOM");
        GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_MASK, "CIRCLE");
        S2iCameraActivity camera = openCamera();
        assertEquals(BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM, mode(camera).getScanModel());
        assertTrue(feed(WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
    }

    // ---------------------------------------------------------------- QR mode

    @Test
    public void qrModeOpensTheWebPageForAUrlAndTheBarcodeScreenForText() throws Exception {
        GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, "ENUM_SCAN_STATE_QRCODE");
        openCamera();
        // A URL in QR mode opens the web screen.
        Activity web = feed("http://www.scanservice.example/wine.html", 0.4f);
        assertTrue(web instanceof S2iWebViewActivity);
        web.finish();
        driver.waitFor(S2iCameraActivity.class, 2000);
        // Plain text opens the barcode screen, which shows the text.
        Activity text = feed("Batch 42, Longjing", 0.4f);
        assertTrue(text instanceof S2iBarcodeActivity);
        assertTrue(AppDriver.texts(text).contains("Batch 42, Longjing"));
        AppDriver.snapshot(text, "scan-barcode");
    }

    // ---------------------------------------------------------------- doc and seal

    @Test
    public void docModeOpensDocumentSuccessGuoMiAndAfterThreeFailuresDocumentFailure() throws Exception {
        GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, "ENUM_SCAN_STATE_DOC");
        openCamera();
        // A negative size draws a document: the code with text bars beside it, as picture draws
        // it.
        Activity success = feed(WINE, -0.28f);
        assertTrue(success instanceof S2iDocSuccessActivity);
        success.finish();
        driver.waitFor(S2iCameraActivity.class, 2000);
        Activity guomi = feed("0011000010070007", -0.28f);
        assertTrue(guomi instanceof S2iGuomiSuccessActivity);
        guomi.finish();
        driver.waitFor(S2iCameraActivity.class, 2000);
        // null draws the code with its corners worn off; feed keeps sending it until the document
        // failure screen opens.
        assertTrue(feed(null, -0.28f) instanceof S2iDocFailureActivity);
    }

    @Test
    public void sealModeDecodesThroughTheDatagrid() throws Exception {
        // Seal mode decodes through the datagrid, so the wine code ends on the document success
        // screen.
        GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, "ENUM_SCAN_STATE_S2I_SEAL_CODE");
        openCamera();
        assertTrue(feed(WINE, 0.75f) instanceof S2iDocSuccessActivity);
    }

    // ---------------------------------------------------------------- buttons and tools

    @Test
    public void navigationButtonsOfAProDebugScreen() throws Exception {
        // pro software settings and the debug flag for the navigation buttons; login signs in for
        // the config upload the screen makes.
        System.setProperty("stubserver.software", "{\"pro\": true}");
        serverChanged = true;
        GlobInfo.setConfigValue(GlobInfo.STR_REG_ISDEBUG, true);
        login();
        S2iCameraActivity camera = openCamera();
        // Waits for the screen's config upload; the wait itself is not asserted.
        driver.waitUntil(() -> GlobInfo.getConfigValue("isUploadConfig", false), 8000);
        AppDriver.snapshot(camera, "scan-navigation");

        button(camera, NavigationSettingView.ButtonType.SOUND).performClick();
        // The sound button turns the help sound off; the stored default read here is true.
        assertTrue(!GlobInfo.getConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, true));
        button(camera, NavigationSettingView.ButtonType.DPI).performClick();
        assertEquals("1200", GlobInfo.getConfigValue(GlobInfo.DPI, ""));
        button(camera, NavigationSettingView.ButtonType.FOCUS_MODE).performClick();
        assertEquals(0, GlobInfo.getConfigValue("focusMode", -1));
        // The macro mode lights the torch when it starts (a device with a torch); the button toggles it.
        shadowOf(camera(camera).getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // With a torch supported, the first click turns it off and the second on again.
        button(camera, NavigationSettingView.ButtonType.FLASH).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(camera).getParameters().getFlashMode());
        button(camera, NavigationSettingView.ButtonType.FLASH).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(camera).getParameters().getFlashMode());
        // REFRESH must run client init again; a new answer replaces the cached reference.
        ClientinitResponseModel before = S2iClientManager.mClientInit;
        button(camera, NavigationSettingView.ButtonType.REFRESH).performClick();
        assertTrue(driver.waitUntil(() -> S2iClientManager.mClientInit != before, 8000));
        // RESOLUTION opens a dialog, dismissed so later clicks reach the screen.
        button(camera, NavigationSettingView.ButtonType.RESOLUTION).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        button(camera, NavigationSettingView.ButtonType.SETTING).performClick();
        // Setting and help open their screens; each is finished and the camera screen awaited
        // before the next button.
        driver.waitFor(S2iSettingActivity.class, 3000).finish();
        driver.waitFor(S2iCameraActivity.class, 3000);
        button(camera, NavigationSettingView.ButtonType.HELP).performClick();
        driver.waitFor(S2iHelpVideoWebActivity.class, 3000).finish();
        driver.waitFor(S2iCameraActivity.class, 3000);
        button(camera, NavigationSettingView.ButtonType.TAKE_PIC).performClick();
        // TAKE_PIC stores takePic and brings up a new camera screen instance.
        assertTrue(GlobInfo.getConfigValue("takePic", false));
        assertTrue(driver.waitUntil(() -> driver.current() instanceof S2iCameraActivity && driver.current() != camera, 3000));
        S2iCameraActivity relaunched = (S2iCameraActivity) driver.current();
        // CAMERA on the new screen switches to the Camera2 screen.
        button(relaunched, NavigationSettingView.ButtonType.CAMERA).performClick();
        driver.waitFor(S2iCamera2Activity.class, 3000);
    }

    @Test
    public void backButtonLeavesTheScreenOpenedOverTheMainScreen() throws Exception {
        S2iCameraActivity camera = openCamera();
        // Over the main screen the camera screen is not its task's root (in Robolectric each is).
        shadowOf(camera).setIsTaskRoot(false);
        button(camera, NavigationSettingView.ButtonType.HELP).performClick();
        driver.waitFor(S2iHelpVideoWebActivity.class, 3000).finish();
        driver.waitFor(S2iCameraActivity.class, 3000);
        // BACK is visible on this screen and its click finishes it.
        View back = button(camera, NavigationSettingView.ButtonType.BACK);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void debugToolsOfAProBuildThresholdsSkipDetectAndManualCapture() throws Exception {
        System.setProperty("stubserver.software", "{\"pro\": true}");
        serverChanged = true;
        GlobInfo.setConfigValue(GlobInfo.STR_REG_ISDEBUG, true);
        GlobInfo.setConfigValue(GlobInfo.STR_REG_ISHAND, true);
        GlobInfo.setConfigValue("isUploadConfig", true);
        S2iCameraActivity camera = openCamera();

        // The thresholds button opens a dialog whose distance field sets the sharpness threshold.
        withText(camera, "阈值设置").performClick();
        Dialog thresholds = ShadowDialog.getLatestDialog();
        ((TextView) thresholds.findViewById(R.id.et_dist)).setText("321");
        ((androidx.appcompat.app.AlertDialog) thresholds).getButton(Dialog.BUTTON_POSITIVE).performClick();
        driver.run(100);
        // The typed 321 must end in GlobInfo.S2I_OPENCV_SHARPNESS; the latest toast is the failure
        // message.
        assertEquals(ShadowToast.getTextOfLatestToast(), 321, GlobInfo.S2I_OPENCV_SHARPNESS);

        ((android.widget.CheckBox) withText(camera, "跳过检测")).setChecked(true);
        assertTrue(GlobInfo.getConfigValue("skipPreviewDetect", false));
        Camera device = camera(camera);
        byte[] frame = frame(WINE, device, 0.75f);
        // Ten frames, 150 ms apart: with preview detection skipped, none leads to another screen.
        for (int i = 0; i < 10; i++) {
            shadowOf(device).invokePreviewCallback(frame);
            driver.run(150);
        }
        assertTrue(driver.current() == camera);

        View capture = camera.findViewById(R.id.ib_take_pic);
        assertEquals(View.VISIBLE, capture.getVisibility());
        // Manual capture starts a countdown that first shows 3.
        capture.performClick();
        TextView countdown = camera.findViewById(R.id.tv_capture_countdown);
        assertEquals("3", countdown.getText().toString());
        // At the end of the countdown the picture is taken (the shadow camera hands back an empty
        // JPEG, which detection can't read).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s of main-looper time the countdown is hidden.
        assertEquals(View.GONE, countdown.getVisibility());
    }

    /**
     * First view with the text, shown or not; an IndexOutOfBoundsException if there is none,
     * unlike ResultSteps.click.
     */
    static View withText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * A raw callback storing the result, or the Integer failure code, in the array's first slot,
     * which callers poll for non-null.
     */
    static HttpClientCallback callback(Object[] answer) {
        return new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(int code, String message) {
                answer[0] = code;
            }
        };
    }

    // ---------------------------------------------------------------- pro device and inspection

    @Test
    public void proDeviceUploadsItsConfigAndIsBoundToIt() {
        System.setProperty("stubserver.software", "{\"pro\": true}");
        serverChanged = true;
        login();
        openCamera();
        // Waits for the toast that names this device's model as the config in use; the wait itself
        // is not asserted.
        driver.waitUntil(() -> ("使用设备配置 " + android.os.Build.MODEL).equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertTrue(GlobInfo.getConfigValue("isUploadConfig", false));
        // The uploaded config is named after the model and its id is not 1.
        assertEquals(android.os.Build.MODEL, Constants.getDeviceConfigOrNull().getName());
        assertTrue(Constants.getDeviceConfigOrNull().getId() != 1L);
    }

    @Test
    public void inspectionModeUploadsFramesForUniqueDeviceInspection() throws Exception {
        // Static flag, reset in finally so later tests scan normally.
        GlobInfo.isInspection = true;
        try {
            S2iCameraActivity camera = openCamera();
            Camera device = camera(camera);
            byte[] frame = frame(UNKNOWN, device, 0.3f);
            int before = inspections();
            // Frames are sent until the server has recorded another inspection upload.
            driver.waitUntil(() -> {
                shadowOf(device).invokePreviewCallback(frame);
                return inspections() > before;
            }, 10000);
            assertTrue(inspections() > before);
        } finally {
            GlobInfo.isInspection = false;
        }
    }

    @Test
    public void stillPhoneFor30SecondsOpensPowerSavingAndATapGoesBack() {
        openCamera();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only gravity on the z axis: a phone lying still.
        android.hardware.SensorEvent still = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 0f, 9.8f}).build();
        // The first 5 s settle the gravity filter (wall clock), then 30 s of stillness count.
        long end = System.currentTimeMillis() + 5500;
        while (System.currentTimeMillis() < end) {
            shadowOf(sensors).sendSensorEventToListeners(still);
            driver.run(100);
        }
        shadowOf(sensors).sendSensorEventToListeners(still);
        // 31 s of main-looper time cover the 30 s of stillness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Activity saving = driver.waitFor(S2iPowerSavingActivity.class, 2000);
        AppDriver.snapshot(saving, "scan-power-saving");
        // A tap on the power-saving screen returns to the camera screen.
        saving.findViewById(R.id.s2i_power_saving_root).performClick();
        driver.waitFor(S2iCameraActivity.class, 2000);
    }

    @Test
    public void decodeAnswered463ReRegistersTheDeviceAndTheNextScanDecodes() throws Exception {
        openCamera();
        serverChanged = true;
        // A new server has no device registered, so the next decode is answered 463 and the app
        // registers the device again.
        restartServer();
        Activity camera = driver.current();
        Camera device = camera(camera);
        byte[] frame = frame(WINE, device, 0.75f);
        shadowOf(device).invokePreviewCallback(frame);
        // Waits for the registration to reach the server; exactly one device is then recorded.
        driver.waitUntil(() -> registeredDevices() > 0, 8000);
        assertEquals(1, registeredDevices());
        Dialog verifying = ShadowDialog.getLatestDialog();
        // The dialog shown meanwhile is cancelled, then the next scan must decode.
        verifying.cancel();
        assertTrue(feed(WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
    }

    // ---------------------------------------------------------------- steps

    void clientInit() {
        // Runs the app's client init request and saves the answer through ClientInitSaver; fails
        // unless a ClientinitResponseModel arrives within 8 s.
        Object[] done = new Object[1];
        new ClientInitNewRequest().doClientInit(new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                new ClientInitSaver().saveClientInit((ClientinitResponseModel) result);
                done[0] = result;
            }

            @Override
            public void onFailure(int code, String message) {
                done[0] = code;
            }
        }, false);
        assertTrue(driver.waitUntil(() -> done[0] != null, 8000));
        assertTrue(done[0] instanceof ClientinitResponseModel);
    }

    /**
     * Signs in as the demo user and stores the token under USER_TOKEN; only waits for an answer,
     * success or failure.
     */
    void login() {
        Login login = new Login();
        login.setUsername("demo");
        login.setPassword("demo1234");
        Object[] done = new Object[1];
        new UserLoginRequest(login).login(new HttpClientCallback<Login>() {
            @Override
            public void onSuccess(Login result) {
                GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, result.getToken());
                done[0] = result;
            }

            @Override
            public void onFailure(int code, String message) {
                done[0] = code;
            }
        });
        assertTrue(driver.waitUntil(() -> done[0] != null, 8000));
    }

    /** The camera screen as startS2iCamera opens it from the main screen, with a location fix. */
    S2iCameraActivity openCamera() {
        // startS2iCamera queues the start on the application's shadow; driver.start launches it.
        S2iClientManager.startS2iCamera(true);
        S2iCameraActivity camera = driver.start(shadowOf(app).getNextStartedActivity());
        // The application's start is also on the activities' list: taken, so it is not started twice.
        shadowOf(camera).getNextStartedActivityForResult();
        // Lets the screen set up before a location arrives.
        driver.run(300);
        // A GPS location at 22.54, 114.06 with the current time, delivered to the screen's
        // listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.06);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        driver.run(200);
        // The front screen is returned, which the cast expects to be the camera screen.
        return (S2iCameraActivity) driver.current();
    }

    /** Holds the code in front of the camera until another screen comes up (10 s at most). */
    Activity feed(String text, float size) throws Exception {
        // The front screen counts as the camera; the frame is built once for all polls.
        Activity camera = driver.current();
        draw(camera);
        Camera device = camera(camera);
        byte[] frame = frame(text, device, size);
        // Sends the frame on every poll while the camera stays in front and stops when another
        // screen comes up; after 10 s the front screen is returned as it is.
        driver.waitUntil(() -> {
            if (driver.current() == camera) {
                shadowOf(device).invokePreviewCallback(frame);
            }
            return driver.current() != camera;
        }, 10000);
        return driver.current();
    }

    /** Draws the screen once, as the display does (some focus views take their box from onDraw). */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // At least 1×1, since Bitmap.createBitmap rejects a zero size before layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** The system's answer to the screen's pending permission request (code 1 asks the camera). */
    static void answerPermission(Activity activity, String permission, boolean granted) {
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        Intent answer = new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1});
        // Activity's hidden dispatchRequestPermissionsResult, as the system answers; the main
        // looper is then idled so the screen's handling runs.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * cameraBase, then its private camera field; null until the screen opens the camera.
     */
    static Camera camera(Activity activity) throws Exception {
        CameraBase base = field(activity, "cameraBase");
        Field camera = CameraBase.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(base);
    }

    static BaseScanMode mode(Activity activity) throws Exception {
        return field(activity, "currentScanMode");
    }

    /**
     * getDeclaredField sees one class only, so the search climbs the superclasses and throws
     * NoSuchFieldException if none declares the field.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The navigation view's private map gives each button type its location, and its private
     * getButton returns the view there.
     */
    static View button(Activity camera, NavigationSettingView.ButtonType type) throws Exception {
        NavigationSettingView navigation = camera.findViewById(R.id.v_camera_navigation);
        Map<NavigationSettingView.ButtonType, NavigationSettingView.ButtonLocation> map = field(navigation, "map");
        Method getButton = NavigationSettingView.class.getDeclaredMethod("getButton", NavigationSettingView.ButtonLocation.class);
        getButton.setAccessible(true);
        return (View) getButton.invoke(navigation, map.get(type));
    }

    /**
     * Down at the centre, two moves reaching dx 50 ms apart, up at 150 ms, then 200 ms of driver
     * time for the mode to change.
     */
    void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        driver.run(200);
    }

    /**
     * A tap at x on the vertical centre, then 700 ms for the mode switch to settle.
     */
    void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        driver.run(700);
    }

    /**
     * A preview frame (NV21, the camera's preview size) of a QR code of the text, size times the
     * frame's short side, centred on a light background. A negative size draws a document: a code
     * of that size with text lines beside it. A null text draws a code whose corner marks are worn
     * off, which no reader finds.
     */
    static byte[] frame(String text, Camera camera, float size) throws Exception {
        // The frame takes the camera's current preview size.
        Camera.Size preview = camera.getParameters().getPreviewSize();
        return frame(text, preview.width, preview.height, size);
    }

    /** What frame(text, w, h, size) shows, as a picture. */
    static Bitmap picture(String text, int w, int h, float size) throws Exception {
        // Example: 640×480 at size 0.75 gives side = round(480 × 0.75) = 360, placed at x0 = 140,
        // y0 = 60.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 20));
        int side = Math.round(Math.min(w, h) * Math.abs(size));
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        // Example for 640×480 at size -0.28: side = 134, so d = 87, 103 and 119, three 8 px bars
        // on each side of the centre, beyond the code's half width of 67.
        if (size < 0) {
            // Text lines left and right of the code.
            for (int d = side / 2 + 20; d < side / 2 + 60; d += 16) {
                canvas.drawRect(w / 2f - d - 8, y0, w / 2f - d, y0 + side, ink);
                canvas.drawRect(w / 2f + d, y0, w / 2f + d + 8, y0 + side, ink);
            }
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // No quiet-zone margin, so the light background around the code is its only border.
        hints.put(EncodeHintType.MARGIN, 0);
        // A null text still encodes WINE; only the worn corners below make it unreadable.
        BitMatrix code = new QRCodeWriter().encode(text == null ? WINE : text, BarcodeFormat.QR_CODE, side, side, hints);
        // Recentred on the matrix's own size.
        x0 = (w - code.getWidth()) / 2;
        y0 = (h - code.getHeight()) / 2;
        // Corner square size: for a 360 px code, 360 × 8 / 21 = 137 px.
        int finder = code.getWidth() * 8 / 21;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // A cell is worn when it lies in both a top or bottom band and a left or right
                // band, that is in one of the four corner squares.
                boolean worn = text == null && (x < finder || x >= code.getWidth() - finder) && (y < finder || y >= code.getHeight() - finder);
                if (code.get(x, y) && !worn) {
                    // Each set cell becomes one dark pixel.
                    canvas.drawRect(x0 + x, y0 + y, x0 + x + 1, y0 + y + 1, ink);
                }
            }
        }
        return bitmap;
    }

    public static byte[] frame(String text, int w, int h, float size) throws Exception {
        Bitmap bitmap = picture(text, w, h, size);
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21: a full-size Y plane, then V and U interleaved at quarter resolution, w × h × 3 / 2
        // bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                // BT.601 luma in integers: the 235 gray background gives ((220 × 235 + 128) >> 8)
                // + 16 = 218, the 20 gray ink 33.
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2×2 block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each chroma row serves two pixel rows and is w bytes long; an even x points
                    // at the V byte of that block's pair.
                    int i = w * h + (y / 2) * w + x;
                    // V first, then U, as NV21 orders them; for any gray both are 128, since each
                    // formula's coefficients sum to zero.
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    // ---------------------------------------------------------------- the server stand-in's state

    static void restartServer() {
        // Stop, clear and start: the new server begins without the old one's recorded decodes,
        // inspections and devices.
        AppDriver.server.stop();
        AppDriver.server = null;
        AppDriver.startServer();
    }

    static int failedDecodes() throws Exception {
        // The server's private decodes list, counted under the server object's lock; any
        // resultCode other than 2 counts as failed.
        java.util.List<com.google.gson.JsonObject> decodes = field(AppDriver.server, "decodes");
        synchronized (AppDriver.server) {
            return (int) decodes.stream().filter(d -> d.get("resultCode").getAsInt() != 2).count();
        }
    }

    static int inspections() {
        try {
            // Size of the server's private inspections list, read under the server object's lock.
            java.util.List<?> list = field(AppDriver.server, "inspections");
            synchronized (AppDriver.server) {
                return list.size();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int registeredDevices() {
        try {
            // Size of the server's private uniqueDevices map, read under the same lock.
            Map<?, ?> devices = field(AppDriver.server, "uniqueDevices");
            synchronized (AppDriver.server) {
                return devices.size();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
