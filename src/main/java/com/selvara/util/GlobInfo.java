/*
 * Holds the SDK's process-wide state in static members: typed reads and writes of a private
 * SharedPreferences file, JSON settings parsed lazily from an asset, and mutable public fields
 * that camera and scan screens read and write directly. Every config store call goes through
 * prefs(), which uses S2iClientManager.ThisApplication, so that reference must be set before the
 * first read or write. The asset JSON is parsed on first use and then cached, and its getters fall
 * back to built-in defaults for absent keys. setUserAgent and initScreenMetrics fill the values
 * that getUserAgent and the screen fields return, so they must run before those are read.
 */
package com.selvara.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.SoftwareVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Global state of the SDK: the config store (the application's SharedPreferences), the SDK's JSON
 * config in assets (service URL, token, colours, links), screen metrics, the last location and
 * its error, local detection thresholds and a few shared helpers.
 */
public class GlobInfo {
    /**
     * The SDK config file in assets. Its keys are read by the Context getters below.
     */
    private static final String CONFIG_ASSET = "s2i_config.json";
    /**
     * Name of the private SharedPreferences file behind every config store read and write.
     */
    private static final String PREFS_NAME = "s2i_config";
    private static final String KEY_UUID = "uuid";
    /**
     * Stored as the text of a JSON array of strings, written by saveServerUrlList and parsed back
     * by getServerUrlList.
     */
    private static final String KEY_SERVER_URLS = "serverUrlList";

    // Keys of the config store
    public static final String USER_AUTO_LOGIN = "userAutoLogin";
    public static final String USER_TOKEN = "userToken";
    public static final String USER_ROLE = "userRole";
    public static final String USER_LOGIN_USER_NAME = "userLoginUserName";
    public static final String USER_LOGIN_USER_PWD = "userLoginUserPwd";
    public static final String USER_LOGIN_PHONE = "userLoginPhone";
    public static final String EPIC_USER_TOKEN = "epicUserToken";
    public static final String SDK_LANGUAGE = "sdkLanguage";
    // The stored language values are the names of SelvaRaModule.Language.
    public static final String SDK_LANGUAGE_CH = "S2I_LANGUAGE_ZH";
    public static final String SDK_LANGUAGE_EN = "S2I_LANGUAGE_EN";
    public static final String SDK_LANGUAGE_FR = "S2I_LANGUAGE_FR";
    public static final String SDK_LANGUAGE_DE = "S2I_LANGUAGE_DE";
    public static final String SDK_LANGUAGE_JP = "S2I_LANGUAGE_JP";
    public static final String PRIVACY_AGREE_FIRST = "privacyAgreeFirst";
    /**
     * isQrCode3Times reads this key with the String getter, so it must be written as a string
     * value.
     */
    public static final String DPI = "dpi";
    // The same key the Camera2 screen writes and DecodeRequest reads.
    public static final String S2I_CAMERA_ID = "camera_id";
    public static final String S2I_CUSTOM_ZOOM_RATIO = "s2iCustomZoomRatio";
    public static final String S2I_DOC_FOCUS_WIDTH = "s2iDocFocusWidth";
    public static final String S2I_DOC_ZOOM = "s2iDocZoom";
    public static final String S2I_OPTIMIZE_CONFIG_EXECUTED = "s2iOptimizeConfigExecuted";
    public static final String CAMERA1_FEATURE_UPLOAD = "camera1FeatureUpload";
    public static final String CAMERA2_FEATURE_UPLOAD = "camera2FeatureUpload";
    public static final String STR_CAMERA1_FEATURE = "camera1Feature";
    public static final String STR_CAMERA2_FEATURE = "camera2Feature";
    public static final String STR_GPS_STAUTUS = "gpsStatus";
    public static final String STR_IMPROVE_HISTORGRAM = "improveHistogram";
    public static final String STR_PREVIEW_DETECTION_PICTIRE = "previewDetectionPicture";
    public static final String STR_REG_FOCUSLENGTH = "regFocusLength";
    public static final String STR_REG_ISCAMERA1 = "regIsCamera1";
    // The same key the camera screen sets for pro builds.
    public static final String STR_REG_ISDEBUG = "DebugMode";
    public static final String STR_REG_ISFIRSTPAGE = "regIsFirstPage";
    public static final String STR_REG_ISHAND = "regIsHand";
    public static final String STR_REG_ISHELP = "regIsHelp";
    public static final String STR_REG_ISNATIVESETTING = "regIsNativeSetting";
    // The same key the help sound check reads as "soundOpen".
    public static final String STR_REG_IS_HELP_SOUND_OPEN = "soundOpen";
    public static final String STR_REG_UPDATEVERSION = "regUpdateVersion";
    public static final String STR_DEBUG_TAG = "S2iDebug";

    // Screen and layout metrics
    public static int M_NSCREENWIDTH = 0;
    /**
     * Zero until initScreenMetrics runs; it then holds the full display height including system
     * bars, as getRealMetrics reports it.
     */
    public static int M_NSCREENHEIGHT = 0;
    public static int M_PREVIEWHEIGHT = 0;
    // Layout sizes are designed for a 720 px wide screen and scaled from it.
    public static final int M_NXIAOMI2SWIDTH = 720;
    public static final int M_NFRAMELEFT = 20;
    public static final int M_NFRAMETOP = 90;
    /**
     * A pixel count, 640 × 480 = 307200, not a side length.
     */
    public static final int M_MIN_PREVIEW_PIX = 640 * 480;

    // Values the scan modes and camera screens share
    public static int MAX_ZOOM = 0;
    public static int FOCUS_BOX_WIDTH = 0;
    public static int LUPE_FOCUS_BOX_VALUE = 0;
    public static int SYMBOL_SIZE = 0;
    public static int S2I_HIDDEN_FOCUS_WIDTH = 0;
    public static int S2I_QR_FOCUS_WIDTH = 0;
    public static int S2I_SEAL_FOCUS_WIDTH = 0;
    public static int maskDpi = 2000;
    public static boolean IS_CHANGE_DPI = false;
    public static boolean NANOGRID_QR_MODE = false;
    public static boolean QR_OPEN_LIGHT = false;
    public static boolean improveUploadImage = false;
    public static boolean isInspection = false;
    public static Size[] previewSizes;

    // Detection thresholds used without a device config; the local setters below write them.
    public static int S2I_OPENCV_SHARPNESS = 200;
    public static int S2I_OPENCV_REFLECTION_MAX = 50;
    public static int S2I_BRIGHTNESS_MIN = 50;
    public static int S2I_BRIGHTNESS_MAX = 220;
    public static int S2I_DIST_BW = 30;
    public static int S2I_SHARPNESS = 200;
    /**
     * Read and written through getMinIntensitive and setMinIntensitive.
     */
    public static int S2i_M1_RANGE = 10;
    /**
     * The only float threshold here; getMinSNR and setMinSNR read and write it.
     */
    public static float S2I_MSEQSNR = 3.0F;

    /**
     * Camera id held in memory only and set by setCameraId; unlike the S2I_CAMERA_ID key, it is
     * never written to the config store.
     */
    private static int localCameraId = 0;
    /**
     * Both zoom bounds start at 1.0 and stay there until setLGMaxZoom and setLGMinZoom change
     * them; nothing here keeps the minimum below the maximum.
     */
    private static float lgMaxZoom = 1.0F;
    private static float lgMinZoom = 1.0F;

    // Last location and its error
    private static double latitude = 0;
    /**
     * Latitude and longitude both start at 0, a pair that isNotValidGps treats as no position.
     */
    private static double longitude = 0;
    private static String address = "";
    /**
     * errorCode and errorInfo live only in memory; recordErrorMessage stores its code in the
     * config store and leaves these two unchanged.
     */
    private static int errorCode = 0;
    private static String errorInfo = "";

    /**
     * Empty until setUserAgent runs.
     */
    private static String userAgent = "";
    /**
     * The parsed asset config, cached after the first successful load and guarded by the class
     * lock that config() takes.
     */
    private static JSONObject sdkConfig;
    /**
     * The most recent dialog from createLoupeTipDialog2, cleared when its own button closes it;
     * isTipDialogShow reads it.
     */
    private static AlertDialog tipDialog;

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private GlobInfo() {
    }

    // ---------------------------------------------------------------- config store

    private static SharedPreferences prefs() {
        // The store is opened through the application object rather than a caller's context, so
        // any screen reaches the same file, but a null ThisApplication makes every call throw a
        // NullPointerException.
        return S2iClientManager.ThisApplication.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each typed getter must match the type the key was written with; SharedPreferences throws
     * ClassCastException when, for example, an int key is read as a boolean.
     */
    public static boolean getConfigValue(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static int getConfigValue(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static float getConfigValue(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static String getConfigValue(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setConfigValue(String key, boolean value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a get
        // that follows sees the new value before it reaches disk.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setConfigValue(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setConfigValue(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /**
     * A null value removes the key, so the next read returns the caller's default.
     */
    public static void setConfigValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void saveServerUrlList(List<String> urls) {
        // new JSONArray(urls) turns the list into text such as ["a","b"]; an empty list is stored
        // as [].
        setConfigValue(KEY_SERVER_URLS, new JSONArray(urls).toString());
    }

    public static List<String> getServerUrlList() {
        List<String> urls = new ArrayList<>();
        try {
            // The default "[]" makes a missing key give an empty list; text that cannot be parsed
            // goes to the catch, is logged and also gives an empty list.
            JSONArray array = new JSONArray(getConfigValue(KEY_SERVER_URLS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        } catch (JSONException e) {
            RLog.e(STR_DEBUG_TAG, "server url list: " + e.getMessage());
        }
        return urls;
    }

    /**
     * The name shown for the logged-in account by "login_type": the phone number for 1, otherwise
     * the user name (the WeChat nickname for 2). The login form (forDisplay false) is never
     * filled with a WeChat nickname.
     */
    public static String setLoginNameByLoginType(boolean forDisplay) {
        // A missing login_type reads as 0 and falls through to the user name; type 2 returns the
        // stored user name when forDisplay is true and an empty string when it is false.
        int loginType = getConfigValue("login_type", 0);
        if (loginType == 1) {
            return getConfigValue(USER_LOGIN_PHONE, "");
        }
        if (loginType == 2 && !forDisplay) {
            return "";
        }
        return getConfigValue(USER_LOGIN_USER_NAME, "");
    }

    // ---------------------------------------------------------------- SDK config (assets)

    private static synchronized JSONObject config(Context context) {
        // Only a successful parse is cached: on a read or parse error an empty object is returned
        // without being stored, so the next call tries the asset again and each getter meanwhile
        // returns its default; the synchronized method keeps two threads from parsing at once.
        if (sdkConfig == null) {
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                // FileUtil.readStreamToString reads the whole asset, and try-with-resources closes
                // the stream on success and on error alike.
                sdkConfig = new JSONObject(FileUtil.readStreamToString(in));
            } catch (IOException | JSONException e) {
                RLog.e(STR_DEBUG_TAG, CONFIG_ASSET + ": " + e.getMessage());
                return new JSONObject();
            }
        }
        return sdkConfig;
    }

    public static String getWebServiceUrl(Context context) {
        // optString without a fallback returns an empty string when the key is absent, as for
        // every other key read that way below.
        return config(context).optString("webServiceUrl");
    }

    public static String getWebServiceToken(Context context) {
        return config(context).optString("webServiceToken");
    }

    public static String getPackageName(Context context) {
        // Falls back to the running application's own package name.
        return config(context).optString("packageName", context.getPackageName());
    }

    public static String getThemeColor(Context context) {
        return config(context).optString("themeColor", "#2A7DE1");
    }

    public static String getTitleColor(Context context) {
        return config(context).optString("titleColor", "#FFFFFF");
    }

    public static String getTitleTextColor(Context context) {
        return config(context).optString("titleTextColor", "#333333");
    }

    public static float getTitleTextSize(Context context) {
        // optDouble accepts a number or a numeric string; the double is narrowed to float, so 18
        // becomes 18.0f.
        return (float) config(context).optDouble("titleTextSize", 18);
    }

    public static String getFocusColor(Context context) {
        return config(context).optString("focusColor", "#2A7DE1");
    }

    public static String getFocusAlphaColor(Context context) {
        // The fallback uses the #AARRGGBB form: alpha 0x80 (about half opacity) over the same
        // #2A7DE1 as the theme colour fallback.
        return config(context).optString("focusAlphaColor", "#802A7DE1");
    }

    public static String getFrameLocalGreen(Context context) {
        return config(context).optString("frameLocalGreen", "#4CAF50");
    }

    public static String getJsonGray(Context context) {
        return config(context).optString("gray", "#999999");
    }

    public static String getLocationSDK(Context context) {
        // Returns the text "fallback" when the asset names no location SDK.
        return config(context).optString("locationSDK", "fallback");
    }

    public static String getLocationApiKey(Context context) {
        return config(context).optString("locationApiKey");
    }

    public static String getWechatId(Context context) {
        return config(context).optString("wechatId");
    }

    public static String getWechatSecret(Context context) {
        return config(context).optString("wechatSecret");
    }

    public static String getBaiduFaceClientId(Context context) {
        return config(context).optString("baiduFaceClientId");
    }

    public static String getBaiduFaceClientSecret(Context context) {
        return config(context).optString("baiduFaceClientSecret");
    }

    public static String getPrivacyUrl(Context context) {
        return config(context).optString("privacyUrl");
    }

    public static String getUserAgreement(Context context) {
        return config(context).optString("userAgreementUrl");
    }

    public static String getFeedbackUrl(Context context) {
        return config(context).optString("feedbackUrl");
    }

    public static String getHelpVideoUrl(Context context) {
        return config(context).optString("helpVideoUrl");
    }

    public static boolean getShowAboutAndProtocol(Context context) {
        // Unlike the other flags here, this one defaults to true when the key is missing.
        return config(context).optBoolean("showAboutAndProtocol", true);
    }

    public static boolean getHistoryStatus(Context context) {
        return config(context).optBoolean("historyStatus", false);
    }

    public static boolean getUseLeftMenu(Context context) {
        return config(context).optBoolean("useLeftMenu", false);
    }

    public static boolean isSSLValidation(Context context) {
        return config(context).optBoolean("sslValidation", false);
    }

    public static boolean isSpeechText(Context context) {
        return config(context).optBoolean("speechText", false);
    }

    public static boolean isConnectUrl(Context context) {
        return config(context).optBoolean("connectUrl", false);
    }

    public static boolean isAnimationBackground(Context context) {
        return config(context).optBoolean("animationBackground", false);
    }

    public static boolean isAnimationScanBox(Context context) {
        return config(context).optBoolean("animationScanBox", false);
    }

    public static boolean isShowScanBoxBanner(Context context) {
        return config(context).optBoolean("showScanBoxBanner", false);
    }

    public static double getScanBoxScale(Context context) {
        return config(context).optDouble("scanBoxScale", 1.0);
    }

    public static double getOriginalScanBoxAlpha(Context context) {
        return config(context).optDouble("originalScanBoxAlpha", 1.0);
    }

    /**
     * Seconds of the USB camera countdown.
     */
    public static int getIntervalTime(Context context) {
        // Defaults to 3 seconds when the asset has no intervalTime.
        return config(context).optInt("intervalTime", 3);
    }

    /**
     * USB camera names accepted when the server gives none.
     */
    public static List<String> getDeviceNames(Context context) {
        List<String> names = new ArrayList<>();
        // A missing or non-array deviceNames gives an empty list; otherwise optString turns each
        // entry into text in order.
        JSONArray array = config(context).optJSONArray("deviceNames");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                names.add(array.optString(i));
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- app and device

    private static PackageInfo packageInfo(Context context) {
        try {
            // Any failure, including an unknown package, returns null, which the version getters
            // turn into "" and 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNativeVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getNativeVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The version code of the newest software version the server announced, 0 when none.
     */
    public static int getServiceVersionCode() {
        ClientinitResponseModel clientInit = S2iClientManager.mClientInit;
        // Each link of the chain may be null; any null, an empty list or a null first entry gives
        // 0, and only the first entry is read.
        List<SoftwareVersion> versions = clientInit == null || clientInit.getSoftware() == null ? null : clientInit.getSoftware().getSoftwareVersions();
        if (versions == null || versions.isEmpty() || versions.get(0) == null) {
            return 0;
        }
        return versions.get(0).getVersionCode();
    }

    /**
     * True when the server's version is newer than the installed one.
     */
    public static boolean checkVersion(Context context, int serviceVersionCode) {
        // For example, server 12 against installed 10 gives true; equal codes, or no announced
        // version (0) against an installed code of 0 or more, give false.
        return serviceVersionCode > getNativeVersionCode(context);
    }

    public static boolean isDebug() {
        return getConfigValue(STR_REG_ISDEBUG, false);
    }

    public static boolean isPro() {
        return Constants.isPro();
    }

    /**
     * The S2i QR mode reads codes printed at 1200 dpi as three-times codes.
     */
    public static boolean isQrCode3Times() {
        // With no stored DPI the default is Constants.getNanogridDpiValue() as text, so the answer
        // then depends on that constant; a stored "1200" gives true and "600" gives false.
        return "1200".equals(getConfigValue(DPI, String.valueOf(Constants.getNanogridDpiValue())));
    }

    /**
     * The device UUID, kept in the config store; regenerate replaces it (the server reported a
     * conflict). Null only without a context.
     */
    public static String getUUID(Context context, boolean regenerate) {
        // The context is used only for this null check; the UUID itself lives in the store reached
        // through prefs().
        if (context == null) {
            return null;
        }
        String uuid = getConfigValue(KEY_UUID, null);
        // The stored value survives restarts, so the same UUID comes back until regenerate is
        // true; the new one is saved before it is returned.
        if (uuid == null || regenerate) {
            uuid = UUID.randomUUID().toString();
            setConfigValue(KEY_UUID, uuid);
        }
        return uuid;
    }

    public static void setUserAgent(Context context) {
        // Builds text of the form package/versionName S2iSDK/sdkVersion (Android release; model);
        // getUserAgent returns "" until this has run.
        userAgent = getPackageName(context) + "/" + getNativeVersionName(context)
                + " S2iSDK/" + SelvaRaModule.getSDKVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void initScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics gives the full display size including system bars, so these values exceed
        // an app window's size while bars are shown.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        M_NSCREENWIDTH = metrics.widthPixels;
        M_NSCREENHEIGHT = metrics.heightPixels;
        // The sizes are also kept in the store under ScreenWidth and ScreenHeight, which survive
        // restarts while the static fields start again at 0.
        setConfigValue("ScreenWidth", M_NSCREENWIDTH);
        setConfigValue("ScreenHeight", M_NSCREENHEIGHT);
    }

    /**
     * Applies the SDK language (or the device language) to the context's resources.
     */
    public static void setLanguage(Context context) {
        Locale locale;
        // The language comes from LanguageUtil; S2I_LANGUAGE_EN and any value not listed here fall
        // to English.
        switch (LanguageUtil.getCurrentLanguage()) {
            case S2I_LANGUAGE_ZH:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case S2I_LANGUAGE_FR:
                locale = Locale.FRENCH;
                break;
            case S2I_LANGUAGE_DE:
                locale = Locale.GERMAN;
                break;
            case S2I_LANGUAGE_JP:
                locale = Locale.JAPANESE;
                break;
            default:
                locale = Locale.ENGLISH;
                break;
        }
        // Locale.setDefault changes the default for the whole process, which also changes
        // DateUtil's formatting, not only this context's resources.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Only the given context's Resources are updated; other contexts keep their configuration
        // until this is called on them too.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // ---------------------------------------------------------------- location and errors

    public static double getLatitude() {
        return latitude;
    }

    public static void setLatitude(double value) {
        latitude = value;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static void setLongitude(double value) {
        longitude = value;
    }

    public static void setAddress(String value) {
        address = value;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static void setErrorCode(int value) {
        errorCode = value;
    }

    public static String getErrorInfo() {
        return errorInfo;
    }

    public static void setErrorInfo(String value) {
        // Null is stored as an empty string, so getErrorInfo never returns null.
        errorInfo = value == null ? "" : value;
    }

    /**
     * True when the server asks for a valid position and none is known yet (0,0 or out of range).
     */
    public static boolean isNotValidGps() {
        // For example, (0,0) fails the last clause, (91,10) fails the range check and (48.8,2.3)
        // is valid; NaN also fails, because every comparison with it is false.
        boolean valid = latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
        // When Constants.isForceUploadOfValidGps() is false, the result is false whatever the
        // position.
        return Constants.isForceUploadOfValidGps() && !valid;
    }

    /**
     * Keeps the last error code under "ErrCode".
     */
    public static void recordErrorMessage(int code, String message) {
        // Only the code goes to the store; the message goes to the log, and the static errorCode
        // and errorInfo stay as they were.
        setConfigValue("ErrCode", code);
        RLog.e(STR_DEBUG_TAG, "error " + code + ": " + message);
    }

    /**
     * Records the error and shows its prompt text to the user.
     */
    public static void recordErrorMessage(Context context, int code, String message) {
        recordErrorMessage(code, message);
        String prompt = NetUtil.getHttpStatusCodePromptInfo(code);
        // An empty prompt for the code is replaced by the generic network request error string
        // before the toast is shown.
        ToastUtil.showToast(prompt.isEmpty() ? context.getString(R.string.s2i_net_request_error) : prompt);
    }

    // ---------------------------------------------------------------- local thresholds

    public static int getLocalOpenCvSharpness() {
        return S2I_OPENCV_SHARPNESS;
    }

    public static void setLocalOpenCvSharpness(int value) {
        S2I_OPENCV_SHARPNESS = value;
    }

    public static int getLocalOpenCvReflectionMax() {
        return S2I_OPENCV_REFLECTION_MAX;
    }

    public static void setLocalOpenCvReflectionMax(int value) {
        S2I_OPENCV_REFLECTION_MAX = value;
    }

    public static int getLocalCameraId() {
        return localCameraId;
    }

    public static void setCameraId(int value) {
        // Pairs with getLocalCameraId; both read or write localCameraId.
        localCameraId = value;
    }

    public static int getMinIntensitive() {
        return S2i_M1_RANGE;
    }

    public static void setMinIntensitive(int value) {
        S2i_M1_RANGE = value;
    }

    public static int getMinDistBW() {
        return S2I_DIST_BW;
    }

    public static void setMinDistBW(int value) {
        S2I_DIST_BW = value;
    }

    public static int getMinSharpness() {
        return S2I_SHARPNESS;
    }

    public static void setMinSharpness(int value) {
        S2I_SHARPNESS = value;
    }

    public static float getMinSNR() {
        return S2I_MSEQSNR;
    }

    public static void setMinSNR(float value) {
        S2I_MSEQSNR = value;
    }

    public static float getLGMaxZoom() {
        return lgMaxZoom;
    }

    public static void setLGMaxZoom(float value) {
        lgMaxZoom = value;
    }

    public static float getLGMinZoom() {
        return lgMinZoom;
    }

    public static void setLGMinZoom(float value) {
        lgMinZoom = value;
    }

    // ---------------------------------------------------------------- views, images, files

    public static boolean isTipDialogShow() {
        // False when no tip dialog has been created yet or the last one was closed by its button.
        return tipDialog != null && tipDialog.isShowing();
    }

    public static void createLoupeTipDialog(Context context, String title, String message) {
        // The same dialog, with nothing run on confirm.
        createLoupeTipDialog2(context, title, message, null);
    }

    /**
     * A one-button tip dialog; onConfirm (may be null) runs after it closes.
     */
    public static void createLoupeTipDialog2(Context context, String title, String message, Runnable onConfirm) {
        // The layout is inflated against a temporary RelativeLayout without attaching to it, so
        // its root's layout parameters are resolved; only the inner rl_exit view is used
        // afterwards.
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_s2i_exit_confirm, new RelativeLayout(context), false);
        View content = root.findViewById(R.id.rl_exit);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView so that the custom view replaces the layout
        // AlertDialog installs when it is first shown.
        dialog.show();
        dialog.setContentView(content);
        // Neither an outside touch nor the back key closes it, so the confirm button is the only
        // user action that dismisses it and runs onConfirm.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        ((TextView) content.findViewById(R.id.location_tip_tv_title)).setText(title);
        ((TextView) content.findViewById(R.id.location_tip_tv_msg)).setText(message);
        // Hides the cancel part of the shared layout, leaving one button.
        content.findViewById(R.id.btn_cancel_layout).setVisibility(View.GONE);
        Button ok = content.findViewById(R.id.grain_tip_btn_ok);
        ok.setText(R.string.s2i_btn_confirm);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            // Clears the shared reference only if it still points at this dialog, so closing an
            // older dialog does not forget a newer one.
            if (tipDialog == dialog) {
                tipDialog = null;
            }
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        // Replaces any earlier tip dialog reference without closing that dialog.
        tipDialog = dialog;
    }

    /**
     * Decodes an image resource; a drawable that is not a bitmap file is drawn into one.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeResource returns null for resources that are not bitmap files, such as vector or
        // shape XML drawables, and those go on to the drawing path below.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // getting a zero or negative size, so such a drawable becomes a 1 × 1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // setBounds sets the area that draw() fills; without it the bounds are empty and nothing
        // is drawn.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A thumbnail of a history image; path holds the Base64 image itself.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = ImageUtil.stringToBitmap(path);
        // OPTIONS_RECYCLE_INPUT recycles the full decoded bitmap once the thumbnail is made, so
        // only the centre-cropped width × height copy is kept; a failed decode gives null.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Distance between the first two pointers.
     */
    public static float spacing(MotionEvent event) {
        // Needs at least two pointers; pointers at (0,0) and (3,4) give sqrt(9 + 16) = 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public static void midPoint(PointF point, MotionEvent event) {
        // Writes into the caller's point instead of returning one; pointers at (0,0) and (4,2)
        // give (2,1).
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Creates the directory under external storage; null when no external storage is mounted.
     */
    public static String createSDCardDir(String relativePath) {
        // Returns null unless the state is exactly MEDIA_MOUNTED, so read-only media also gives
        // null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static void deleteDirectory(String path) {
        // Removes the path and everything beneath it, depth first; for a plain file path it
        // deletes just that file.
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children are removed first because File.delete only removes an empty directory.
        file.delete();
    }
}
