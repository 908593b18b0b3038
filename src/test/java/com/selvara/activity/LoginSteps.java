package com.selvara.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.S2i.s2i.R;
import com.selvara.abclove.AppDriver;
import com.selvara.main.S2iClientManager;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.util.GlobInfo;
import com.selvara.view.scan.NavigationSettingView;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Steps the init, login and settings job tests share: the device registered with the server
 * stand-in through the app's client init, the settings screen from the camera screen, a login by
 * password from it.
 */
class LoginSteps {
    final Application context = ApplicationProvider.getApplicationContext();
    final AppDriver app = new AppDriver();

    void grantAll() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Client init as the init screen sends it, its answer saved as the screen saves it. */
    Object clientInit() {
        AppDriver.startServer();
        AtomicReference<Object> answer = new AtomicReference<>();
        new ClientInitNewRequest().doClientInit(new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                new ClientInitSaver().saveClientInit((ClientinitResponseModel) result);
                answer.set(result);
            }

            @Override
            public void onFailure(int code, String message) {
                answer.set(code);
            }
        }, false);
        assertTrue(app.waitUntil(() -> answer.get() != null, 10000));
        return answer.get();
    }

    /** The settings screen as a user opens it: the camera screen's settings button. */
    S2iSettingActivity settings() {
        assertTrue(clientInit() instanceof ClientinitResponseModel);
        GlobInfo.setConfigValue("isInit", true);
        grantAll();
        S2iClientManager.startS2iCamera(true);
        Activity camera = app.start(shadowOf(context).getNextStartedActivity());
        shadowOf(camera).getNextStartedActivityForResult();
        try {
            ScanJobsTest.button(camera, NavigationSettingView.ButtonType.SETTING).performClick();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return app.waitFor(S2iSettingActivity.class, 2000);
    }

    S2iLoginActivity loginFrom(S2iSettingActivity settings) {
        settings.findViewById(R.id.ll_login).performClick();
        return app.waitFor(S2iLoginActivity.class, 2000);
    }

    void submit(S2iLoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.slide_login_et_name)).setText(name);
        ((EditText) login.findViewById(R.id.slide_login_et_pwd)).setText(password);
        login.findViewById(R.id.slide_login_btn_login).performClick();
    }

    /** Settings after demo logged in by password from it. */
    S2iSettingActivity loggedIn() {
        submit(loginFrom(settings()), "demo", "demo1234");
        assertTrue(app.waitUntil(() -> app.current() instanceof S2iSettingActivity
                && GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false), 5000));
        return (S2iSettingActivity) app.current();
    }
}
