package com.selvara.main;

import android.app.Application;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.ToastUtil;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

/**
 * The module for the SDK public interfaces implementation.
 */
public class SelvaRaModule {

    /**
     * S2I_LANGUAGE_NO_SET falls to the default branch of setSDKLanguage and stores null.
     */
    public enum Language {
        S2I_LANGUAGE_NO_SET(), S2I_LANGUAGE_ZH(), S2I_LANGUAGE_EN(), S2I_LANGUAGE_FR(), S2I_LANGUAGE_DE(), S2I_LANGUAGE_JP();
    }

    public static SelvaRaResultInterface selvaRaResultInterface;
    public static S2iClientInitInterface s2iClientInitInterface;

    /**
     * Constructor.
     */
    private SelvaRaModule() {

    }

    /**
     * Initialize the client manager and error reporting.
     *
     * @param application Current application.
     */
    public static void init(Application application) {
        // The client manager is set up before error reporting starts, so failures inside its
        // init() are only printed, not reported.
        S2iClientManager.getInstance().setApplicationContext(application);
        Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.sdkvendor.example/1",new AndroidSentryClientFactory(application));
    }

    /**
     * Get SDK version in string format.
     *
     * @return SDK version.
     */
    public static String getSDKVersion() {
        return "4.14.0";
    }

    /**
     * Sets the SDK language.
     */
    public static void setSDKLanguage(Language sdkLanguage) {
        // A null argument throws a NullPointerException in this enum switch.
        switch (sdkLanguage) {
            case S2I_LANGUAGE_ZH:
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, GlobInfo.SDK_LANGUAGE_CH);
                break;
            case S2I_LANGUAGE_EN:
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, GlobInfo.SDK_LANGUAGE_EN);
                break;
            case S2I_LANGUAGE_FR:
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, GlobInfo.SDK_LANGUAGE_FR);
                break;
            case S2I_LANGUAGE_DE:
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, GlobInfo.SDK_LANGUAGE_DE);
                break;
            case S2I_LANGUAGE_JP:
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, GlobInfo.SDK_LANGUAGE_JP);
                break;
            default:
                // Storing null clears any language chosen before.
                GlobInfo.setConfigValue(GlobInfo.SDK_LANGUAGE, null);
                break;
        }
    }

    /**
     * Set callback for client initialization.
     *
     * @param rspDataListener Client initialization callback.
     */
    public static void setS2iClientInitInterface(S2iClientInitInterface rspDataListener) {
        try {
            // Kept in a static field, so one listener serves the whole process and a later call
            // replaces it.
            s2iClientInitInterface = rspDataListener;
        } catch (Exception ex) {
            ToastUtil.showToast(
                    S2iClientManager.ThisApplication.getString(R.string.s2i_client_callback_not_set_exception_android));
        }
    }

    /**
     * Set scanResult(scan success / fail) callback for SDK external activation.
     *
     * @param selvaRaResultInterface Scan result callback.
     */
    public static void setSelvaRaResultInterface(SelvaRaResultInterface selvaRaResultInterface) {
        try {
            // Passing null clears the result callback. The next error report then shows a toast
            // instead of calling back.
            SelvaRaModule.selvaRaResultInterface = selvaRaResultInterface;
        } catch (Exception ex) {
            ToastUtil.showToast(S2iClientManager.ThisApplication.getString(R.string.s2i_uvc_callback_not_set_exception_android));
        }
    }

    /**
     * Starts the scanner.
     * @param isSDK Is triggered by SDK or not.
     */
    public static void startS2iCamera(boolean isSDK) {
        // Stores isSDK in the "S2iSDK" config before choosing the login, camera, UVC or
        // initialization screen.
        S2iClientManager.startS2iCamera(isSDK);
    }

    /**
     * Starts the cloud scan client.
     */
    public static void startS2iClient() {
        S2iClientManager.startS2iClient();
    }

    /**
     * Call this method for image decoding.
     *
     * @param yuvArry Pixel data in YUV format.
     * @param width Width of image.
     * @param height Height of image.
     * @param btIsMirror Mirror flag.
     * @param btIsInvert Invert flag.
     *
     * @return Decode result code.
     */
    public static int startS2iDecode(byte[] yuvArry, int width, int height, int btIsMirror, boolean btIsInvert) {
        // Returns the code from the cloud scan mode unchanged.
        return S2iClientManager.startS2iDecode(yuvArry, width, height, btIsMirror, btIsInvert);
    }
}
