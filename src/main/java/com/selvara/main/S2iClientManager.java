/*
 * Keeps one process-wide manager that restores the cached client-init response, chooses the web
 * service URL and starts the right scan screen. setApplicationContext stores the Application and
 * runs init. init prepares the request queue, the toasts, the user agent, the screen metrics and
 * the database, and registers lifecycle callbacks. Those callbacks start location tracking while a
 * camera screen is resumed, stop it on pause, and drop destroyed activities from the list that
 * exit and exitModule finish. Most methods read the static ThisApplication, so
 * setApplicationContext must be called before startS2iCamera or any location call.
 */
package com.selvara.main;

import app.db.DatabaseHelper;
import app.location.BaiduLocationService;
import app.location.BaseLocator;
import app.location.FallbackLocationService;
import app.location.GoogleLocationService;
import app.location.HuaweiLocator;
import app.scan.ui.ScanController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.S2i.s2i.R;
import com.google.gson.Gson;
import com.selvara.activity.S2iCameraActivity;
import com.selvara.activity.S2iInitializeActivity;
import com.selvara.activity.S2iLoginActivity;
import com.selvara.activity.ScanMode.S2iCloudScanMode;
import com.selvara.callback.SelvaRaResultBase;
import com.selvara.camera2.S2iCamera2Activity;
import com.selvara.location.model.S2iLocation;
import com.selvara.net.AbsVolleyNewPostRequest;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.s2iuvc.main.S2iUVCModule;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.LanguageUtil;
import com.selvara.util.RLog;
import com.selvara.util.StringUtils;
import com.selvara.util.ToastUtil;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;

/**
 * Client manager.
 */
public class S2iClientManager {

    public static final boolean IS_LOG_ON = false;
    public static final boolean IS_LOG_TOFILE = false;
    private static final String TAG = "S2iClientManager";

    /**
     * Filled by addActivity and pruned in onActivityDestroyed, so exit and exitModule finish only
     * activities that are still alive.
     */
    private static final List<Activity> m_lstView = new LinkedList<Activity>();
    /**
     * Parsed from stored JSON in init; it stays null when nothing is cached, and a parse error
     * sets it to null. startS2iCamera treats null as not initialized.
     */
    public static ClientinitResponseModel mClientInit;
    /**
     * Created again on each init that has an Application; it stays null if setApplicationContext
     * was never given one.
     */
    public static ArrayDeque<AbsVolleyNewPostRequest> runningRequestQueue;
    /**
     * Static, although it is written through the instance setter, so every caller of
     * getWebServiceUrl sees the URL chosen in init.
     */
    private static String webServiceUrl;
    public static Application ThisApplication;
    private DatabaseHelper databaseHelper = null;
    /**
     * Created lazily on the first startS2iCamera and then reused; it is handed to the UVC module
     * only in OTG-only mode.
     */
    public static ScanController uvcRequestListener;
    /**
     * Holds the isSDK flag from the most recent startS2iCamera; the same value is also persisted
     * as "S2iSDK".
     */
    public static boolean SDK = false;
    private BaseLocator s2iBaseLocationService;//定位服务类
    private int gpsIntervalTime = 15;//多少秒上报一次定位服务
    private static int decodeNum = 0;

    /**
     * Pre-increment, so the first call returns 1 and the second returns 2. Nothing in this class
     * resets the count, so it runs for the life of the process.
     */
    public static int recordDecodeNum() {
        return ++decodeNum;
    }

    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once, even under concurrent calls.
     */
    private static class InstanceHolder {
        static final S2iClientManager INSTANCE = new S2iClientManager();
    }

    public static S2iClientManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Constructor.
     */
    private S2iClientManager() {
    }

    /**
     * Init.
     */
    private void init() {
        // Without an Application nothing is set up, so the queue, the database helper and the
        // callbacks all stay absent.
        if (ThisApplication != null) {
            runningRequestQueue = new ArrayDeque<AbsVolleyNewPostRequest>();
            try {
                String firstJson;
                // After an auto-login the "secondJson" snapshot is restored, otherwise
                // "firstJson"; an empty string means nothing is cached and mClientInit is left
                // unchanged.
                if (GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false)) {
                    firstJson = GlobInfo.getConfigValue("secondJson", "");
                } else {
                    firstJson = GlobInfo.getConfigValue("firstJson", "");
                }
                RLog.i(TAG, "FROMJSON" + firstJson);
                if (!"".equals(firstJson)) {
                    mClientInit = new Gson().fromJson(firstJson, ClientinitResponseModel.class);
                }
            } catch (Exception e) {
                mClientInit = null;
            }
            ToastUtil.initWithApplication(ThisApplication);
            // This local variable shadows the static field; only the setter on the next lines
            // writes the field.
            String webServiceUrl = GlobInfo.getWebServiceUrl(ThisApplication);
            // A non-empty "WEB_URL" config value wins over the URL derived from the application;
            // when it is "", the derived URL is used.
            String debugWebServiceUrl = GlobInfo.getConfigValue("WEB_URL","");
            setWebServiceUrl(!TextUtils.isEmpty(debugWebServiceUrl) ? debugWebServiceUrl : webServiceUrl);
            GlobInfo.setUserAgent(ThisApplication);
            GlobInfo.initScreenMetrics(ThisApplication);
            databaseHelper = new DatabaseHelper(ThisApplication);
            ThisApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Matched by class-name suffix, so all three camera screens, including the UVC
                    // one, restart location on every resume.
                    if (activity.getLocalClassName().endsWith("S2iCamera2Activity") || activity.getLocalClassName().endsWith("S2iCameraActivity") || activity.getLocalClassName().endsWith("S2iNormalUvcActivity")) {
                        startLocation();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Location stops whenever one of those camera screens leaves the foreground,
                    // so it runs only while scanning is visible.
                    if (activity.getLocalClassName().endsWith("S2iCamera2Activity") || activity.getLocalClassName().endsWith("S2iCameraActivity") || activity.getLocalClassName().endsWith("S2iNormalUvcActivity")) {
                        stopListener();
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    m_lstView.remove(activity);
                }
            });
        }
    }

    /**
     * Record error message.
     */
    private void recordErrorMessage(int ErrCode) {
        // The error code is wrapped in a result object and delivered only when
        // Constants.shouldHandleResult() is false. If no result callback is registered, the call
        // throws and a toast is shown instead.
        SelvaRaResultBase base = new SelvaRaResultBase();
        base.statusCode = ErrCode;
        if (!Constants.shouldHandleResult()) {
            try {
                SelvaRaModule.selvaRaResultInterface.onSelvaRaError(base);
            } catch (Exception ex) {
                ToastUtil.showToast(ThisApplication.getString(R.string.s2i_uvc_callback_not_set_exception_android));
            }
        }
    }

    public void setWebServiceUrl(String WebServiceUrl) {
        webServiceUrl = WebServiceUrl;
    }

    public static String getWebServiceUrl() {
        return webServiceUrl;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static void addActivity(Activity activity) {
        m_lstView.add(activity);
    }

    public static void exit() {
        // Finishes the tracked activities, deletes the take-picture folder, stores ErrCode -1 and
        // ends the process. If the folder path is empty it returns early, so ErrCode is not stored
        // and the process keeps running.
        for (Activity activity : m_lstView) {
            activity.finish();
        }
        String TakePicPath = GlobInfo.createSDCardDir("/DCIM/S2iTakePic");
        if (StringUtils.isEmpty(TakePicPath)) {
            return;
        }
        GlobInfo.deleteDirectory(TakePicPath);
        GlobInfo.setConfigValue("ErrCode", -1);
        System.exit(0);
    }

    /**
     * Does the same cleanup as exit but never calls System.exit. Exceptions are printed and
     * swallowed, so the host app keeps running.
     */
    public static void exitModule() {
        try {
            for (Activity activity : m_lstView) {
                activity.finish();
            }
            String TakePicPath = GlobInfo.createSDCardDir("/DCIM/S2iTakePic");
            if (StringUtils.isEmpty(TakePicPath)) {
                return;
            }
            GlobInfo.deleteDirectory(TakePicPath);
            GlobInfo.setConfigValue("ErrCode", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the login, camera, UVC or initialization screen depending on the client state.
     *
     * @param isSDK Is triggered by SDK or not.
     */
    public static void startS2iCamera(boolean isSDK) {
        if (uvcRequestListener == null) {
            uvcRequestListener = new ScanController(ThisApplication);
        }
        Intent intent = new Intent();
        // The activity is started from the Application rather than from an Activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        SDK = isSDK;
        GlobInfo.setConfigValue("S2iSDK", isSDK);
        // Both a restored init response and the "isInit" flag are required; if either is missing,
        // the initialize screen opens instead.
        if (mClientInit != null && GlobInfo.getConfigValue("isInit", false)) {
                // When login is forced and auto-login is off, the login screen opens with
                // firstLogin=true before any camera.
                if (Constants.isForceLogin() && !GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false)) {
                    bundle.putBoolean("firstLogin", true);
                    intent.putExtras(bundle);
                    intent.setClass(ThisApplication, S2iLoginActivity.class);
                } else {
                    if (Constants.getOtgMode() == Constants.otgMode.ONLY_OTG_MODE) {
                        S2iUVCModule.getInstance().setUvcRequestCallback(uvcRequestListener);
                        // In OTG-only mode the UVC module receives the intent and does its own
                        // launch, so the method returns before startActivity.
                        S2iUVCModule.getInstance().startS2iUvcCamera(ThisApplication,intent);
                        return;
                    } else {
                        RLog.i("LJLCamereaVersion", "Login:cameraVersion:" + Constants.isDecodeDisabled() + "  sp=" + GlobInfo.getConfigValue(GlobInfo.STR_REG_ISCAMERA1, true) + "  dbSP=" + GlobInfo.isDebug());
                        // When decoding is disabled, the Camera2 screen is chosen with tag
                        // "Camera2"; otherwise the Camera1 screen with tag "Camera1".
                        if (Constants.isDecodeDisabled()) {
                            Constants.setCameraTag("Camera2");
                            intent.setClass(ThisApplication, S2iCamera2Activity.class);
                        } else {
                            RLog.i("LJLCamereaVersion", "Camera1");
                            Constants.setCameraTag("Camera1");
                            intent.setClass(ThisApplication, S2iCameraActivity.class);
                        }
                    }
                }
        } else {
            intent.setClass(ThisApplication, S2iInitializeActivity.class);
        }
        ThisApplication.startActivity(intent);
    }

    /**
     * Both static entry points delegate to the cloud scan mode singleton, and the decode result
     * code is returned unchanged.
     */
    static void startS2iClient() {
        S2iCloudScanMode.getInstance().initClient();
    }

    static int startS2iDecode(byte[] yuvArrry, int width, int height, int btIsMirror, boolean btIsInvert) {
        return S2iCloudScanMode.getInstance().detectCode(yuvArrry,width,height,btIsMirror,btIsInvert);
    }

    public void setApplicationContext(Application application) {
        ThisApplication = application;
        try {
            // Exceptions from init are printed and swallowed, so a partial init can leave the
            // database helper or the URL unset.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLocation() {
        // The previous locator is stopped first, so repeated resumes do not leave two location
        // services running.
        stopListener();
        try {
            String api_key = GlobInfo.getLocationApiKey(ThisApplication);
            SelvaRaModule.Language language = LanguageUtil.getCurrentLanguage();
            if (mClientInit != null && mClientInit.getSoftware() != null) {
                // The server interval replaces the current value whenever software data is
                // present; a value below 1, for example 0, becomes 5 seconds.
                gpsIntervalTime = mClientInit.getSoftware().getGpsIntervalTime();
                if (gpsIntervalTime < 1) {
                    gpsIntervalTime = 5;
                }
            }
            // The provider is chosen by config string; any other string falls to the fallback
            // service. A null string makes the switch throw, and the catch below only logs it.
            switch (GlobInfo.getLocationSDK(ThisApplication)) {
                case "baidu":
                    s2iBaseLocationService = new BaiduLocationService(ThisApplication, api_key, gpsIntervalTime, language);
                    break;
                case "google":
                    s2iBaseLocationService = new GoogleLocationService(ThisApplication, api_key, gpsIntervalTime, language);
                    break;
                case "huawei":
                    s2iBaseLocationService = new HuaweiLocator(ThisApplication, gpsIntervalTime, language);
                    break;
                default:
                    s2iBaseLocationService = new FallbackLocationService(ThisApplication, api_key, gpsIntervalTime, language);
            }
            // If construction or startLocating throws, the error is only logged; when the
            // constructor failed, the field still holds the previous, already stopped locator.
            s2iBaseLocationService.startLocating();
        } catch (Exception e) {
            RLog.e(TAG, "startLocation exception: " + e.getMessage());
        }
    }

    private void stopListener() {
        // The field is null until startLocation first creates a locator.
        if (s2iBaseLocationService != null) {
            s2iBaseLocationService.stopLocating();
        }
    }

    public S2iLocation getS2iLocation() {
        // Returns the latest fix of the current locator, so startLocation must have run at least
        // once before this is called.
        return s2iBaseLocationService.getLocation();
    }

    public void restartLocation(int newGpsIntervalTime) {
        // Restarts only when the interval actually changes. startLocation re-reads the interval
        // from mClientInit, so with server value 15, restartLocation(30) still ends up polling
        // every 15 seconds.
        if (gpsIntervalTime != newGpsIntervalTime) {
            gpsIntervalTime = newGpsIntervalTime;
            stopListener();
            startLocation();
        }
    }
}
