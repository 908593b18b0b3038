/*
 * Drives client init, login and logout through the app's own screens against the server that
 * AppDriver starts. It then tests rules directly: the screen S2iClientManager.startS2iCamera
 * opens, phone and login type handling, and the app's reaction to HTTP codes 467, 401 and 422.
 * Much of the state is global: GlobInfo values such as isInit, USER_AUTO_LOGIN, USER_TOKEN and
 * login_type, plus the static S2iClientManager.mClientInit. One step sets these and the next reads
 * them, so the order of calls inside a test matters. Screens are reached through LoginSteps, which
 * opens settings from the camera screen; tearDown closes what a test leaves open.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.S2i.s2i.R;
import com.google.gson.Gson;
import com.selvara.abclove.AppDriver;
import com.selvara.abclove.wxapi.WXEntryActivity;
import com.selvara.camera2.S2iCamera2Activity;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.s2iuvc.activity.S2iNormalUvcActivity;
import com.selvara.util.GlobInfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Client init screen and login jobs, then the routing, login type and error code rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InitLoginJobsTest {
    /**
     * app is steps.app, so the test and LoginSteps share one activity stack.
     */
    private final LoginSteps steps = new LoginSteps();
    private final AppDriver app = steps.app;

    /** The screens the test left (camera screens among them) go, as in the other job tests. */
    @After
    public void tearDown() {
        app.closeAll();
    }

    @Test
    public void initScreenAsksEachPermissionThenRegistersTheDeviceAndOpensTheCamera() {
        AppDriver.startServer();
        // Cleared so that the non-null getUniqueDevice checked at the end can only come from this
        // run's client init.
        S2iClientManager.mClientInit = null;
        S2iInitializeActivity init = app.start(new Intent(steps.context, S2iInitializeActivity.class));
        assertEquals("Initialising…", ((TextView) init.findViewById(R.id.tv_init_hint)).getText().toString());
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest request;
        // Each round answers the latest request as granted and records it; the loop stops when no
        // request exists or a permission repeats, leaving asked in request order.
        while ((request = shadowOf(init).getLastRequestedPermission()) != null
                && !asked.contains(request.requestedPermissions[0])) {
            asked.add(request.requestedPermissions[0]);
            shadowOf(steps.context).grantPermissions(request.requestedPermissions);
            // Only requestedPermissions[0] is recorded and a single grant result is passed, so
            // each request is treated as asking for one permission.
            init.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(Manifest.permission.CAMERA, asked.get(0));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.get(asked.size() - 1));
        // Up to 10 s for client init to finish and the camera screen to open; isInit and
        // mClientInit are checked only after that.
        app.waitFor(S2iCameraActivity.class, 10000);
        assertTrue(GlobInfo.getConfigValue("isInit", false));
        assertNotNull(S2iClientManager.mClientInit.getUniqueDevice());
    }

    @Test
    public void initScreenShowsTheConfigDialogForAnEmptyTokenAndRetriesOnTap() throws Exception {
        AppDriver.startServer();
        steps.grantAll();
        GlobInfo.getWebServiceToken(steps.context);
        // sdkConfig is a static JSONObject read by reflection and changed in place; the original
        // token is put back in finally, so later code sees it even if an assertion fails.
        Field field = GlobInfo.class.getDeclaredField("sdkConfig");
        field.setAccessible(true);
        JSONObject config = (JSONObject) field.get(null);
        String token = config.getString("webServiceToken");
        config.put("webServiceToken", "");
        try {
            S2iInitializeActivity init = app.start(new Intent(steps.context, S2iInitializeActivity.class));
            // With an empty token, the init screen shows its config dialog at once; its OK button
            // finishes the screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(init.getString(R.string.s2i_json_tip_token),
                    ((TextView) dialog.findViewById(R.id.s2i_json_invalidate_message)).getText().toString());
            dialog.findViewById(R.id.s2i_exit_tip_btn_ok).performClick();
            assertTrue(init.isFinishing());
        } finally {
            config.put("webServiceToken", token);
        }

        ConnectivityManager connectivity = steps.context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the init screen shows its failure hint; once the network is
        // restored, tapping the parent layout retries and reaches the camera screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        S2iInitializeActivity init = app.start(new Intent(steps.context, S2iInitializeActivity.class));
        assertEquals(init.getString(R.string.s2i_initialize_fail), ((TextView) init.findViewById(R.id.tv_init_hint)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        init.findViewById(R.id.cl_init_parent).performClick();
        app.waitFor(S2iCameraActivity.class, 10000);
    }

    @Test
    public void loginByPasswordFromSettings() {
        S2iLoginActivity login = steps.loginFrom(steps.settings());
        steps.submit(login, "demo", "demo1234");
        S2iSettingActivity settings = app.waitFor(S2iSettingActivity.class, 5000);
        assertTrue(AppDriver.texts(settings).contains(settings.getString(R.string.s2i_log_out)));
        assertTrue(AppDriver.texts(settings).contains("demo"));
        assertFalse(GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "").isEmpty());
        // login_type is 0 after a password login; the phone and WeChat tests expect 1 and 2.
        assertEquals(0, GlobInfo.getConfigValue("login_type", -1));
        assertEquals(2, GlobInfo.getConfigValue(GlobInfo.USER_ROLE, 0));
    }

    @Test
    public void loginByPhoneAndSmsCodeWithResendCountdown() {
        S2iLoginActivity login = steps.loginFrom(steps.settings());
        login.findViewById(R.id.change_login_mode).performClick();
        ((EditText) login.findViewById(R.id.slide_login_et_name)).setText("13800000001");
        login.findViewById(R.id.slide_login_btn_login).performClick();
        S2iLoginValidateActivity validate = app.waitFor(S2iLoginValidateActivity.class, 5000);
        TextView resend = validate.findViewById(R.id.get_validate_code);
        // Right after the code is sent the countdown text starts with "Send again in 5"; 61 s of
        // main looper time later it shows s2i_re_get.
        assertTrue(resend.getText().toString().startsWith("Send again in 5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(validate.getString(R.string.s2i_re_get), resend.getText().toString());
        // smsCodeFor gives the code the server last issued for the number; the wait passes only
        // once the resend has produced a different one.
        String firstCode = AppDriver.server.smsCodeFor("13800000001");
        resend.performClick();
        assertTrue(app.waitUntil(() -> !firstCode.equals(AppDriver.server.smsCodeFor("13800000001")), 5000));
        // The resend's loading dialog goes once the code is sent, so the new code can be typed.
        assertTrue(app.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));

        String code = AppDriver.server.smsCodeFor("13800000001");
        int[] boxes = {R.id.validate_num_one, R.id.validate_num_two, R.id.validate_num_three, R.id.validate_num_four};
        // One digit per box, with no button press afterwards: filling the boxes alone must
        // complete the login, shown by USER_AUTO_LOGIN turning true.
        for (int i = 0; i < 4; i++) {
            ((EditText) validate.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        assertTrue(app.waitUntil(() -> GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false), 5000));
        S2iSettingActivity settings = app.waitFor(S2iSettingActivity.class, 5000);
        // Settings shows the logged-in number grouped as 3-4-4 digits.
        assertTrue(AppDriver.texts(settings).contains("138 0000 0001"));
        assertEquals(1, GlobInfo.getConfigValue("login_type", -1));
    }

    @Test
    public void loginByWechatThroughTheWechatSdk() throws Exception {
        S2iLoginActivity login = steps.loginFrom(steps.settings());
        login.findViewById(R.id.ib_login_wechat).performClick();
        // With no package for the app installed, the tap only shows this toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // WeChat installed: a package with the signature the SDK checks for.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // The SDK field is not public, so setAccessible is needed before its value can be read.
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(steps.context.getPackageManager()).installPackage(wechat);
        login.findViewById(R.id.ib_login_wechat).performClick();
        // The second tap starts an activity for result in com.tencent.mm; its intent carries the
        // state the answer echoes.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());

        // WeChat answers the request (its state) with a code, as its app does through the SDK.
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "wx-code-demo";
        answer.state = request.getStringExtra("_wxapi_sendauth_req_state");
        Bundle bundle = new Bundle();
        answer.toBundle(bundle);
        // MMessageActV2.send delivers the bundle to this app's package, and WXEntryActivity
        // starting within 2 s shows that it arrived.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = steps.context.getPackageName();
        args.content = "weixin://sendresp?appid=" + GlobInfo.getWechatId(steps.context);
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(steps.context, args));
        app.waitFor(WXEntryActivity.class, 2000);

        S2iSettingActivity settings = app.waitFor(S2iSettingActivity.class, 8000);
        // The code login ends on settings, which must show the nickname Demo within 2 s.
        assertTrue(app.waitUntil(() -> AppDriver.texts(settings).contains("Demo"), 2000));
        assertEquals(2, GlobInfo.getConfigValue("login_type", -1));
        assertTrue(GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false));
    }

    @Test
    public void phoneLoginOfACancelledAccountOffersReRegistration() {
        S2iLoginActivity login = steps.loginFrom(steps.settings());
        login.findViewById(R.id.change_login_mode).performClick();
        ((EditText) login.findViewById(R.id.slide_login_et_name)).setText("13800000003");
        login.findViewById(R.id.slide_login_btn_login).performClick();
        // For 13800000003 the server's answer leads to an AlertDialog offering reactivation; its
        // positive button reactivates the account and a toast confirms it.
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        AlertDialog activate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.s2i_account_activate_again),
                ((TextView) activate.findViewById(android.R.id.message)).getText().toString());
        activate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String activated = login.getString(R.string.s2i_account_activate_succeeded);
        assertTrue(app.waitUntil(() -> activated.equals(ShadowToast.getTextOfLatestToast()), 5000));

        // After reactivation the same login tap reaches the SMS code screen.
        login.findViewById(R.id.slide_login_btn_login).performClick();
        app.waitFor(S2iLoginValidateActivity.class, 5000);
    }

    @Test
    public void logoutFromSettings() {
        S2iSettingActivity settings = steps.loggedIn();
        settings.findViewById(R.id.ll_login).performClick();
        // Confirming the tip dialog clears USER_AUTO_LOGIN and USER_TOKEN at once, but the state
        // text updates later, hence the wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.grain_tip_btn_ok).performClick();
        assertFalse(GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, true));
        // The default "?" tells a stored empty token apart from a missing one.
        assertEquals("", GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "?"));
        assertTrue(app.waitUntil(() -> settings.getString(R.string.s2i_settings_user_login).equals(
                ((TextView) settings.findViewById(R.id.tv_user_state)).getText().toString()), 5000));
    }

    @Test
    public void expiredLoginOnTheCameraScreenLeadsToLogin() {
        steps.grantAll();
        steps.clientInit();
        GlobInfo.setConfigValue("isInit", true);
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, true);
        // A token the server rejects: the camera screen shows the expired tip, clears
        // USER_AUTO_LOGIN, and its OK button leads to login.
        GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "a-token-the-server-no-longer-knows");
        S2iClientManager.startS2iCamera(false);
        // Robolectric only records the intent from startS2iCamera; app.start turns it into a
        // running camera screen.
        S2iCameraActivity camera = app.start(shadowOf(steps.context).getNextStartedActivity());
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.location_tip_tv_msg) != null, 8000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(camera.getString(R.string.s2i_login_token_expired),
                ((TextView) dialog.findViewById(R.id.location_tip_tv_msg)).getText().toString());
        // No location title above it: the message is the dialog's first text.
        assertEquals(dialog.findViewById(R.id.location_tip_tv_msg), ((ViewGroup) dialog.findViewById(R.id.location_tip_tv_msg).getParent()).getChildAt(0));
        assertFalse(GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, true));
        dialog.findViewById(R.id.location_tip_btn_ok).performClick();
        app.waitFor(S2iLoginActivity.class, 2000);
    }

    // ---------------------------------------------------------------- rules

    private Class<?> routed(String clientInit) {
        // Sets mClientInit from the JSON (or to null) and returns the class of the screen
        // startS2iCamera starts; the assertNull requires exactly one start.
        S2iClientManager.mClientInit = clientInit == null ? null : new Gson().fromJson(clientInit, ClientinitResponseModel.class);
        S2iClientManager.startS2iCamera(false);
        Intent started = shadowOf(steps.context).getNextStartedActivity();
        assertNull(shadowOf(steps.context).getNextStartedActivity());
        try {
            return Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startS2iCameraRoutes() {
        // A null client init leads to init both before and after isInit is set; a present answer
        // leads to init only while isInit is false.
        assertEquals(S2iInitializeActivity.class, routed(null));
        GlobInfo.setConfigValue("isInit", false);
        assertEquals(S2iInitializeActivity.class, routed("{software:{}}"));
        GlobInfo.setConfigValue("isInit", true);
        assertEquals(S2iInitializeActivity.class, routed(null));
        assertEquals(S2iCameraActivity.class, routed("{software:{}}"));
        // forceLogin leads to login, unless USER_AUTO_LOGIN is true, in which case the camera
        // screen opens.
        assertEquals(S2iLoginActivity.class, routed("{software:{forceLogin:true}}"));
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, true);
        assertEquals(S2iCameraActivity.class, routed("{software:{forceLogin:true}}"));
        // disableDecode in the device config selects the Camera2 screen; an OTG shooting mode
        // selects the UVC screen.
        assertEquals(S2iCamera2Activity.class, routed("{software:{},uniqueDevice:{device:{deviceConfig:{disableDecode:true}}}}"));
        assertEquals(S2iNormalUvcActivity.class, routed("{software:{softwareShootingMode:[{shootingMode:{name:'OTG'}}]}}"));
    }

    @Test
    public void loginTypeRules() {
        // 13800000001 is accepted, while the same number with 2 as its second digit, and a
        // 10-digit number, are rejected.
        assertTrue(S2iLoginActivity.isValidPhone("13800000001"));
        assertFalse(S2iLoginActivity.isValidPhone("12800000001"));
        assertFalse(S2iLoginActivity.isValidPhone("1380000000"));
        S2iSettingActivity settings = steps.settings();

        // The login screen opens in the mode of the last login: phone (1) with the number filled.
        GlobInfo.setConfigValue("login_type", 1);
        GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_PHONE, "138 0000 0001");
        S2iLoginActivity login = steps.loginFrom(settings);
        assertEquals(View.GONE, login.findViewById(R.id.password_input_layout).getVisibility());
        assertEquals("138 0000 0001", ((EditText) login.findViewById(R.id.slide_login_et_name)).getText().toString());
        // Finishing returns to the same settings screen, which is reused for the second login.
        login.finish();
        app.waitFor(S2iSettingActivity.class, 2000);

        // After WeChat (2) the password form opens without the WeChat nickname in it; a failed
        // login sets the type back to 0.
        GlobInfo.setConfigValue("login_type", 2);
        GlobInfo.setConfigValue(GlobInfo.USER_LOGIN_USER_NAME, "Demo");
        login = steps.loginFrom(settings);
        assertEquals(View.VISIBLE, login.findViewById(R.id.password_input_layout).getVisibility());
        assertEquals("", ((EditText) login.findViewById(R.id.slide_login_et_name)).getText().toString());
        steps.submit(login, "demo", "wrong-password");
        // The wait covers both values, since the reset follows the server's answer to the wrong
        // password.
        assertTrue(app.waitUntil(() -> GlobInfo.getConfigValue("login_type", -1) == 0
                && !GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, true), 5000));
    }

    @Test
    public void errorCodePaths467And401And422() {
        steps.grantAll();
        AppDriver.startServer();
        // 467: this device's id is registered to another model; the init screen re-registers
        // under a new id and goes on to the camera.
        String id = GlobInfo.getUUID(steps.context, false);
        // Client init is sent under another model and the model is then restored, so the init
        // screen's own client init meets the registered id with a different model.
        ShadowBuild.setModel("Another phone");
        steps.clientInit();
        ShadowBuild.setModel("robolectric");
        app.start(new Intent(steps.context, S2iInitializeActivity.class));
        app.waitFor(S2iCameraActivity.class, 10000);
        assertNotEquals(id, GlobInfo.getUUID(steps.context, false));

        // 401 on the server URL screen: the stale login is dropped and client init sent once more.
        GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, true);
        GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "a-token-the-server-no-longer-knows");
        S2iSettingServerUrlActivity urls = app.start(new Intent(steps.context, S2iSettingServerUrlActivity.class));
        ListView list = urls.findViewById(R.id.urlistView);
        // Row 0's view is built straight from the adapter and its layout clicked, which selects
        // the first URL; the screen must then finish.
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemLinearLayout).performClick();
        assertTrue(app.waitUntil(urls::isFinishing, 5000));
        assertFalse(GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, true));
        // The latest toast must not be that text, so the URL change did not end in its update
        // message.
        assertNotEquals("更新成功", ShadowToast.getTextOfLatestToast());

        // 422 on a password login: a tip, not the re-registration offer.
        S2iLoginActivity login = steps.loginFrom(steps.settings());
        // For this account the server answers with 422; the wait passes only when a tip dialog
        // shows s2i_http_status_code_login_422.
        steps.submit(login, "dormant", "dorm1234");
        String inactive = login.getString(R.string.s2i_http_status_code_login_422);
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.location_tip_tv_msg) != null
                && inactive.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.location_tip_tv_msg)).getText().toString()), 5000));
    }
}
