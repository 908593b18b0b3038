package app.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvara.abclove.AppDriver;
import com.selvara.abclove.activity.S2iMainActivity;
import com.selvara.abclove.activity.S2iPrivacyActivity;
import com.selvara.activity.S2iCameraActivity;
import com.selvara.activity.S2iDecodeFailureActivity;
import com.selvara.activity.S2iDecodeSuccessActivity;
import com.selvara.activity.S2iInitializeActivity;
import com.selvara.activity.S2iLoginActivity;
import com.selvara.activity.S2iSettingActivity;
import com.selvara.main.S2iClientManager;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.s2iuvc.R;
import com.selvara.s2iuvc.activity.S2iNormalUvcActivity;
import com.selvara.s2iuvc.main.S2iUVCModule;
import com.selvara.util.GlobInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The USB camera jobs from the app's start: the client config names the OTG shooting mode, a USB
 * camera (Robolectric's UsbManager shadow plus the com.serenegiant stand-in, which shows a picture
 * file) is plugged in, and its frames go through detection and the decode server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UvcJobsTest {
    /** A QR code the server stand-in knows (Red wine 2019) and one it does not. */
    public static final String GENUINE = "0011000010010001";
    static final String UNKNOWN = "0011000099990001";

    final Application app = ApplicationProvider.getApplicationContext();
    final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.startServer();
        picture(GENUINE);
    }

    @After
    public void tearDown() {
        driver.closeAll();
        reset();
    }

    /** Only-OTG mode, scan, a USB camera's frames -> verified badge, score, countdown. */
    @Test
    public void onlyOtgScanDecodesUsbFramesToVerifiedBadgeScoreAndCountdown() {
        clientConfig(driver, "OTG");
        GlobInfo.setConfigValue(GlobInfo.STR_REG_ISDEBUG, true);
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        attach(app, "USB 2.0 Camera");
        assertTrue(driver.waitUntil(() -> uvc.findViewById(R.id.decode_button).isShown(), 20000));
        AppDriver.snapshot(uvc, "uvc-verified");
        assertEquals(com.S2i.s2i.R.drawable.s2i_seg_otg_verified, badge(uvc));
        assertTrue(text(uvc, R.id.new_dec_tv_score).matches("\\d+\\.\\d\\d_\\d+_no epic"));
        assertTrue(driver.waitUntil(() -> "1".equals(text(uvc, R.id.countDownTextView)), 5000));
        // The countdown over, scanning goes on: the result is put away.
        assertTrue(driver.waitUntil(() -> !uvc.findViewById(R.id.decode_button).isShown(), 5000));
        assertSame(uvc, driver.current());
    }

    /** Settings (before any frame), then Continue resumes scanning and Detail opens the result screen. */
    @Test
    public void resultButtonsSettingsContinueAndDetail() {
        clientConfig(driver, "OTG");
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        uvc.findViewById(R.id.settingButton).performClick();
        driver.waitFor(S2iSettingActivity.class, 5000).finish();
        driver.waitFor(S2iNormalUvcActivity.class, 5000);
        attach(app, "USB 2.0 Camera");
        assertTrue(driver.waitUntil(() -> uvc.findViewById(R.id.decode_button).isShown(), 20000));
        uvc.findViewById(R.id.dec_continue).performClick();
        assertFalse(uvc.findViewById(R.id.decode_button).isShown());
        assertTrue(driver.waitUntil(() -> uvc.findViewById(R.id.decode_button).isShown(), 20000));
        uvc.findViewById(R.id.dec_result_detail).performClick();
        driver.waitFor(S2iDecodeSuccessActivity.class, 5000);
    }

    /** A code the server reads but does not know: the failed badge, and Detail shows the failure. */
    @Test
    public void unknownCodeShowsFailedBadge() {
        picture(UNKNOWN);
        clientConfig(driver, "OTG");
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        attach(app, "USB 2.0 Camera");
        assertTrue(driver.waitUntil(() -> uvc.findViewById(R.id.decode_button).isShown(), 20000));
        AppDriver.snapshot(uvc, "uvc-failed");
        assertEquals(com.S2i.s2i.R.drawable.s2i_seg_otg_failed, badge(uvc));
        uvc.findViewById(R.id.dec_result_detail).performClick();
        driver.waitFor(S2iDecodeFailureActivity.class, 5000);
    }

    /** The config forces login: scan asks for it first, then the UVC screen opens and stays. */
    @Test
    public void forcedLoginComesBeforeTheUvcScreen() {
        clientConfig(driver, software -> software.addProperty("forceLogin", true), "OTG");
        S2iLoginActivity login = scan(driver, S2iLoginActivity.class);
        ((EditText) login.findViewById(com.S2i.s2i.R.id.slide_login_et_name)).setText("demo");
        ((EditText) login.findViewById(com.S2i.s2i.R.id.slide_login_et_pwd)).setText("demo1234");
        login.findViewById(com.S2i.s2i.R.id.slide_login_btn_login).performClick();
        S2iNormalUvcActivity uvc = driver.waitFor(S2iNormalUvcActivity.class, 10000);
        driver.run(500);
        assertSame(uvc, driver.current());
    }

    /**
     * Has-OTG mode: a USB camera plugged in on the camera screen opens the UVC screen, on
     * the first camera screen after the init screen too (which goes away after it is in front).
     */
    @Test
    public void hasOtgAttachOpensUvcScreenAndDetachLetsBackReturn() {
        clientConfig(driver, "Macro", "OTG");
        S2iClientManager.mClientInit = null;
        scan(driver, S2iInitializeActivity.class);
        driver.waitFor(S2iCameraActivity.class, 10000);
        driver.run(300);
        UsbDevice camera = attach(app, "USB 2.0 Camera");
        S2iNormalUvcActivity uvc = driver.waitFor(S2iNormalUvcActivity.class, 5000);
        driver.run(300);
        AppDriver.snapshot(uvc, "uvc-has-otg");
        uvc.findViewById(R.id.backButton).performClick();
        assertEquals("请先断开设备连接", ShadowToast.getTextOfLatestToast());
        detach(app, camera);
        uvc.findViewById(R.id.backButton).performClick();
        driver.waitFor(S2iCameraActivity.class, 5000);
    }

    /** The client config's shooting modes pick the screen; only supported USB cameras open it. */
    @Test
    public void otgModeRoutingAndSupportedCameras() {
        clientConfig(driver, "OTG");
        S2iClientManager.startS2iCamera(true);
        assertEquals(S2iNormalUvcActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        for (String[] modes : new String[][]{{"Macro", "OTG"}, {"Macro"}}) {
            clientConfig(driver, modes);
            S2iClientManager.startS2iCamera(true);
            assertEquals(S2iCameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        clientConfig(driver, "Macro", "OTG");
        scan(driver, S2iCameraActivity.class);
        attach(app, "Other Camera");
        driver.run(300);
        assertTrue(driver.current() instanceof S2iCameraActivity);
    }

    // ---------------------------------------------------------------- shared with LocationJobsTest

    /**
     * Client init as the app does it, against the server stand-in asked (system property
     * stubserver.software) for the shooting modes named (id 4 for OTG) and any other software fields.
     */
    public static void clientConfig(AppDriver driver, String... modeNames) {
        clientConfig(driver, software -> { }, modeNames);
    }

    public static void clientConfig(AppDriver driver, Consumer<JsonObject> edit, String... modeNames) {
        JsonObject software = new JsonObject();
        JsonArray modes = new JsonArray();
        for (String name : modeNames) {
            JsonObject mode = new JsonObject();
            mode.addProperty("id", "OTG".equals(name) ? 4 : 1);
            mode.addProperty("name", name);
            modes.add(mode);
        }
        software.add("shootingModes", modes);
        software.addProperty("continueDecoding", true);
        edit.accept(software);
        System.setProperty("stubserver.software", software.toString());
        AtomicBoolean saved = new AtomicBoolean();
        new ClientInitNewRequest().doClientInit(new HttpClientCallback<ClientinitResponseModel>() {
            @Override
            public void onSuccess(ClientinitResponseModel result) {
                new ClientInitSaver().saveClientInit(result);
                saved.set(true);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        }, false);
        assertTrue(driver.waitUntil(saved::get, 10000));
        GlobInfo.setConfigValue("isInit", true);
    }

    /** From the launcher: privacy agreed, the main screen's Scan tapped. */
    public static <T extends Activity> T scan(AppDriver driver, Class<T> expected) {
        driver.launch();
        driver.waitFor(S2iPrivacyActivity.class, 5000).findViewById(com.selvara.abclove.R.id.btn_privacy_agree).performClick();
        driver.waitFor(S2iMainActivity.class, 5000).findViewById(com.selvara.abclove.R.id.scanCodeBtn).performClick();
        return driver.waitFor(expected, 10000);
    }

    /** Plugs in a USB camera with that product name, its use allowed. */
    public static UsbDevice attach(Application app, String productName) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductName", productName);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    static void detach(Application app, UsbDevice device) {
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The USB camera stand-in's picture: a 640 x 480 frame with the QR code of text in the middle. */
    public static void picture(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 370, 370,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.WHITE);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        frame.setPixel(135 + x, 55 + y, Color.BLACK);
                    }
                }
            }
            File file = File.createTempFile("uvc-" + text, ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.setProperty("com.serenegiant.picture", file.getPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Statics that outlive a test in the shared sandbox: back to a fresh start. */
    public static void reset() {
        S2iUVCModule.getInstance().removeUsbMonitor();
        S2iUVCModule.getInstance().setUvcRequestCallback(null);
        S2iClientManager.uvcRequestListener = null;
        S2iClientManager.mClientInit = null;
        System.clearProperty("com.serenegiant.picture");
        System.clearProperty("stubserver.software");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource of the badge the result shows. */
    static int badge(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.new_dec_img_bg)).getDrawable()).getCreatedFromResId();
    }
}
