/*
 * Static helpers that read the client configuration held in S2iClientManager.mClientInit (the
 * software block and the unique device's DeviceConfig) and return a setting, or a fixed default
 * when a link in that chain is null, as most getters here do. Several helpers mix in values stored
 * locally through GlobInfo; in some cases these override the server values, such as the local
 * focus box width, thresholds in debug pro builds and the custom zoom ratio. The zoom, focus-box
 * and QR-distance methods call one another. buildOpenCvDetectParam and buildSlaviDetectParam
 * gather many of the getters into parameter objects for the detectors, and buildDetectResultText
 * and buildOpenCvResultText turn detector results into colored debug text. Other helpers choose
 * the help screen, decide when to show a questionnaire, check QR codes against prefix lists and
 * hash the app signature.
 */
package com.selvara.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.selvara.activity.S2iHelpActivity;
import com.selvara.activity.S2iHelpDetailActivity;
import com.selvara.activity.S2iHelpVideoWebActivity;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.activity.ViewCallback;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.Device;
import com.selvara.okhttp.nanogrid.model.DeviceConfig;
import com.selvara.okhttp.nanogrid.model.Software;
import com.selvara.okhttp.nanogrid.model.SoftwareShootingMode;
import com.selvara.okhttp.nanogrid.model.SoftwareVersion;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static, so the mutable fields (QR_ZOOM, MUSIC_DIR_PATCH, ZOOM_MODE_KEY, the
 * scan-code keys and cameraTag) are shared by every caller in the process.
 */
public class Constants {

    public static final String ZOOM_SIZE = "ZoomSize";
    /**
     * Holds the leading part of a data URI for base64-encoded JPEG data, in the fixed form the
     * data URI scheme uses.
     */
    public static final String SUFFIX = "data:image/jpg;base64,";
    public static String MUSIC_DIR_PATCH = "loadVoice";

    public static final int FOCUSEMODE_TIMER = 0;// 自动对焦
    public static final int FOCUSEMODE_CONTINUOUS = 1;// 连续对焦

    public static final int DEFAULT_USER_ROLE_ID = 0;
    /**
     * Not final, so any caller can change it at runtime and every later reader sees the new value.
     */
    public static int QR_ZOOM = 1;
    public static String ZOOM_MODE_KEY = "ZoomMode";
    /**
     * GlobInfo key for the stored scan state; isCustomScanCodeState and buildOpenCvDetectParam
     * compare its value with the toString of BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM.
     */
    public static String S2I_SCAN_CODE_KEY = "S2I_SCAN_CODE_KEY";
    public static String S2I_SCAN_CODE_MASK = "S2I_SCAN_CODE_MASK";
    /**
     * Result type of getOtgMode: no OTG shooting mode, OTG as the only mode, or OTG alongside
     * other modes.
     */
    public enum otgMode{NO_OTG_MODE,ONLY_OTG_MODE,HAS_OTG_MODE,}

    /**
     * Tag passed to RLog by the zoom and QR-list helpers below.
     */
    private static final String logTag = "Constants";


    /**
     * Starts as "Camera1" and is replaced only through setCameraTag; getCameraTag returns whatever
     * was set last.
     */
    private static String cameraTag = "Camera1";
    /**
     * Decides whether to prompt for the feedback questionnaire by comparing the app's version code
     * with the one saved in config and by showing only on every third decode count returned by
     * S2iClientManager.recordDecodeNum.
     */
    public static boolean shouldShowQuestionnaire(Context context) {
        String questionnaireUrl = GlobInfo.getFeedbackUrl(context);
        // An empty or invalid feedback URL returns false before any config is touched, so
        // recordDecodeNum is not called at all in that case.
        if (TextUtils.isEmpty(questionnaireUrl) || !StringUtils.isValidUrl(questionnaireUrl)) {
            return false;
        }
        int currentVersionCode = GlobInfo.getNativeVersionCode(context);
        // The default is one below the current code, so on a first run with nothing saved the
        // method takes the upgrade branch.
        int savedVersionCode = GlobInfo.getConfigValue("currentVersionCode",
                currentVersionCode - 1);
        if (currentVersionCode > savedVersionCode) {
            // A newer version clears the shown flag, so that once the version is saved, the
            // same-version branch can still offer the questionnaire.
            GlobInfo.setConfigValue("questionnaireShown", false);
            int totalDecodeCount = S2iClientManager.recordDecodeNum();
            // Example: counts 1 and 2 give false, 3 gives true, then 6, 9 and so on. Any count
            // that is not a multiple of 3 falls through to false.
            if (totalDecodeCount % 3 == 0) {
                // The version is saved only when the result is true, so until a count hits a
                // multiple of 3, every call re-enters this branch and clears the flag again.
                GlobInfo.setConfigValue("currentVersionCode", currentVersionCode);
                return true;
            }
        } else if (currentVersionCode == savedVersionCode) {
            // Defaults to true, so a missing flag means no prompt on the same version; only a
            // stored false (as written by the upgrade branch) lets the count check run.
            boolean hasShown = GlobInfo.getConfigValue("questionnaireShown", true);
            if (!hasShown) {
                int totalDecodeCount = S2iClientManager.recordDecodeNum();
                if (totalDecodeCount % 3 == 0) return true;
            }
        }
        return false;//版本回退不处理
    }

    /**
     * Opens the help list when more than one scan mode is active; otherwise opens the detail
     * screen with an extra "help" of "2" for shooting mode 2 or "1" for the rest. For "1" it opens
     * the video page instead when a help video URL is configured.
     */
    public static void startHelpActivity(Context context) {
        // getFocusModuleCount can show a toast when it counts zero modes, and zero also leads to
        // the single-mode branch below.
        int moduleCount = Constants.getFocusModuleCount();
        Intent intent = new Intent();
        if (moduleCount > 1) {
            intent.setClass(context, S2iHelpActivity.class);
        } else {
            intent.setClass(context, S2iHelpDetailActivity.class);
            // Shooting mode 2 is checked first and never goes to the video page, even when a help
            // video URL is set.
            if (Constants.hasShootingModeId2()) {
                intent.putExtra("help", "2");
            } else {
                // Only the target class changes here; the "help" extra of "1" is still added after
                // it, so the video activity receives the same extra.
                if (!TextUtils.isEmpty(GlobInfo.getHelpVideoUrl(context))) {
                    intent.setClass(context, S2iHelpVideoWebActivity.class);
                }
                intent.putExtra("help", "1");
            }
        }
        context.startActivity(intent);
    }
    /**
     * Scans the configured shooting modes for id 1. It returns false when the config chain or the
     * mode list is missing or empty, and the whole list is always walked.
     */
    public static boolean hasShootingModeId1() {
        boolean hasShootingModeQueryCode = false;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        // A null SoftwareShootingMode is skipped, but a null getShootingMode()
                        // throws, and the catch below turns that into false even if an earlier
                        // entry matched.
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 1L) {
                            hasShootingModeQueryCode = true;
                        }
                    }
                }

                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() == 0) {
                    hasShootingModeQueryCode = false;
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same check as hasShootingModeId1 for id 2, except that the loop stops at the first match.
     */
    public static boolean hasShootingModeId2() {
        boolean hasShootingModeQueryCode = false;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 2L) {
                            hasShootingModeQueryCode = true;
                            break;
                        }
                    }
                }

                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() == 0) {
                    hasShootingModeQueryCode = false;
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike ids 1, 2 and 9, this starts at true, so it reports mode 3 as present when
     * mClientInit, the software or the mode list is null or the list is empty.
     */
    public static boolean hasShootingModeId3() {
        boolean hasShootingModeQueryCode = true;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    // Only a non-empty list can turn the result false; from here a matching id 3
                    // entry is needed to get true.
                    hasShootingModeQueryCode = false;
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 3L) {
                            hasShootingModeQueryCode = true;
                        }
                    }
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Checks for id 9 with a false default: a missing chain or an empty list gives false, and an
     * exception inside the loop also gives false.
     */
    private static boolean hasShootingModeId9() {
        boolean hasShootingModeQueryCode = false;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                while (iterator.hasNext()) {
                    SoftwareShootingMode softwareShootingMode = iterator.next();
                    if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 9L) {
                        hasShootingModeQueryCode = true;
                    }
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as hasShootingModeId3 for id 5: true when the configuration or mode list is
     * missing or empty, otherwise true only if some entry has id 5.
     */
    private static boolean hasShootingModeId5() {
        boolean hasShootingModeQueryCode = true;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    hasShootingModeQueryCode = false;
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 5L) {
                            hasShootingModeQueryCode = true;
                        }
                    }
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as hasShootingModeId3 for id 6, including the true result when no mode list is
     * configured.
     */
    public static boolean hasShootingModeId6() {
        boolean hasShootingModeQueryCode = true;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    hasShootingModeQueryCode = false;
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 6L) {
                            hasShootingModeQueryCode = true;
                        }
                    }
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as hasShootingModeId3 for id 7; an exception while reading an entry still
     * yields false.
     */
    private static boolean hasShootingModeId7() {
        boolean hasShootingModeQueryCode = true;

        try {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
                if (S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().size() > 0) {
                    hasShootingModeQueryCode = false;
                    Iterator<SoftwareShootingMode> iterator = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode().iterator();

                    while (iterator.hasNext()) {
                        SoftwareShootingMode softwareShootingMode = iterator.next();
                        if (softwareShootingMode != null && softwareShootingMode.getShootingMode().getId() == 7L) {
                            hasShootingModeQueryCode = true;
                        }
                    }
                }
            }

            return hasShootingModeQueryCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Classifies the configured shooting modes by whether one is named exactly "OTG"
     * (case-sensitive). Any missing link in the config chain gives NO_OTG_MODE.
     */
    public static otgMode getOtgMode() {
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode() != null) {
            List<SoftwareShootingMode> softwareShootingModes = S2iClientManager.mClientInit.getSoftware().getSoftwareShootingMode();
            boolean hasOtgMode = false;
            for (SoftwareShootingMode softwareShootingMode : softwareShootingModes) {
                boolean isOtg;
                try {
                    // A null entry, shooting mode or name throws here, and the method then returns
                    // NO_OTG_MODE at once, even if a later entry would have been OTG.
                    isOtg = softwareShootingMode.getShootingMode().getName().equals("OTG");
                } catch (Exception e) {
                    return otgMode.NO_OTG_MODE;
                }
                if (isOtg) {
                    hasOtgMode = true;
                    break;
                }
            }
            // ONLY_OTG_MODE needs the list to hold exactly one entry, and that entry to be OTG.
            // For example, ["OTG"] gives ONLY, ["OTG","X"] gives HAS, and an empty list gives NO.
            if (softwareShootingModes.size() == 1 && hasOtgMode) {
                return otgMode.ONLY_OTG_MODE;
            }
            if (hasOtgMode) {
                return otgMode.HAS_OTG_MODE;
            }
            return otgMode.NO_OTG_MODE;
        }
        return otgMode.NO_OTG_MODE;
    }

    /**
     * Falls back to a freshly constructed Device when there is no client init or unique device.
     * Otherwise it returns getDevice() as is, which this method does not check for null.
     */
    public static Device getDeviceOrDefault() {
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null) {
            return S2iClientManager.mClientInit.getUniqueDevice().getDevice();
        } else {
            Device device = new Device();
            return device;
        }
    }

    /**
     * Walks the same chain as the other device getters, but also catches any exception, printing
     * it and returning null, so callers must handle null.
     */
    public static DeviceConfig getDeviceConfigOrNull() {
        try{
            return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() : null;
        }catch (Exception e){
            e.printStackTrace();
           return null;
        }
    }

    /**
     * Reads the software block with no null check, so callers need mClientInit to be set before
     * calling.
     */
    public static Software getSoftware() {
        return S2iClientManager.mClientInit.getSoftware();
    }

    /**
     * Starts from the server's nanogrid dpi, or 2000 when that is missing. Either of the GlobInfo
     * flags NANOGRID_QR_MODE or IS_CHANGE_DPI then forces 1200 regardless of the server value.
     */
    public static int getNanogridDpiValue() {
        int dpi = S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getNanogridDpi() != null ? S2iClientManager.mClientInit.getSoftware().getNanogridDpi().getDpi() : 2000;
        if (GlobInfo.NANOGRID_QR_MODE) {
            dpi = 1200;
        }
        if (GlobInfo.IS_CHANGE_DPI) {
            dpi = 1200;
        }
        return dpi;
    }

    /**
     * False whenever the client init or software block is missing.
     */
    public static boolean isRegistered() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isRegistered() : false;
    }

    public static String getDeviceModel() {

        return Build.MODEL;
    }

    /**
     * Takes the version of the first entry in the software version list, and "1.0.0" when the list
     * is missing, empty or starts with null.
     */
    public static String getSoftwareVersionName() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().size() != 0 && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().get(0) != null ? ((SoftwareVersion) S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().get(0)).getVersion() : "1.0.0";
    }

    /**
     * Prefers the first version entry's URL, then the software's own URL, and returns "" (never
     * null) when neither is set.
     */
    public static String getSoftwareDownloadUrl() {
        String url = "";
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions() != null && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().size() != 0 && S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().get(0) != null && !TextUtils.isEmpty(((SoftwareVersion) S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().get(0)).getUrl())) {
            url = ((SoftwareVersion) S2iClientManager.mClientInit.getSoftware().getSoftwareVersions().get(0)).getUrl();
        }

        if (TextUtils.isEmpty(url) && S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && !TextUtils.isEmpty(S2iClientManager.mClientInit.getSoftware().getUrl())) {
            url = S2iClientManager.mClientInit.getSoftware().getUrl();
        }

        return url;
    }

    /**
     * Returns null, not an empty string, when the software block is missing.
     */
    public static String getFeedbackUrl() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().getFeedbackUrl() : null;
    }



    /**
     * Appends "/a" to the support device URL when the stored DPI string equals "1200" and the URL
     * is non-empty. The stored DPI defaults to the current getNanogridDpiValue, so a 1200 override
     * applies even with nothing saved. Without client init it returns null.
     */
    public static String getSupportUrl() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? ("1200".equals(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(getNanogridDpiValue()))) && !TextUtils.isEmpty(S2iClientManager.mClientInit.getSoftware().getSupportDeviceUrl()) ? S2iClientManager.mClientInit.getSoftware().getSupportDeviceUrl() + "/a" : S2iClientManager.mClientInit.getSoftware().getSupportDeviceUrl()) : null;
    }

    public static boolean isCheckExposureValue() {
        int roleId = GlobInfo.getConfigValue(GlobInfo.USER_ROLE, DEFAULT_USER_ROLE_ID);
        // The ternary binds after the && chain, so roles 4 and 6 always get false. Other roles get
        // the server flag, or false when the software block is missing.
        return !(roleId == 4 || roleId == 6) && S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isCheckExposureValue() : false;
    }

    public static int getHiddenFocusWidth() {
        // A GlobInfo width of 0 means unset and yields 600; any other value, including a negative
        // one, is returned as is.
        return GlobInfo.S2I_HIDDEN_FOCUS_WIDTH == 0 ? 600 : GlobInfo.S2I_HIDDEN_FOCUS_WIDTH;
    }

    public static int getColorChannelValue() {
        // The server color channel, or 0 without configuration; buildSlaviDetectParam copies it
        // into color_channel.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().getColorChannel() : 0;
    }

    public static boolean isContinueDecoding() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isContinueDecoding() : false;
    }

    public static int getS2iPicBorderValue() {
        // The server border, or 40 without device config; buildSlaviDetectParam uses it unless the
        // OpenCV param has a non-zero border.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iPicBorder() : 40;
    }

    /**
     * The device config width when positive, otherwise 640. A zero or negative server value keeps
     * the default, so the result is always at least 1.
     */
    public static int getS2iPicWidthValue() {
        int picWidth = 640;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            int picWidthGlabl = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iPicWidth();
            if (picWidthGlabl > 0) {
                picWidth = picWidthGlabl;
            }
        }

        return picWidth;
    }

    /**
     * Same rule as getS2iPicWidthValue, using the config's picture height: positive values win,
     * otherwise 640.
     */
    public static int getS2iPicHeightValue() {
        int picWidth = 640;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            int picWidthGlabl = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iPicHeight();
            if (picWidthGlabl > 0) {
                picWidth = picWidthGlabl;
            }
        }

        return picWidth;
    }

    public static int getKeepStableImageValue() {
        // The server's keep-stable-image setting, or 0 when the software block is missing.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().getKeepStableImage() : 0;
    }

    /**
     * Computes the camera zoom as a percentage from 1 to 100 from the OpenCV zoom, the camera's
     * zoom ratio table from cb and any stored custom ratio. The early returns below skip the
     * custom override and the final clamp.
     */
    public static int computeZoomRatio(ViewCallback cb) {
        int zoomRatio;
        if(GlobInfo.MAX_ZOOM == 0){
            // With no known max zoom, the result depends only on dpi: 2000 gives 2000*100/2000 =
            // 100 and 1200 gives 60, using integer arithmetic.
            return getNanogridDpiValue() * 100/ 2000;
        }
        // 450 matches the 4.5 default of getOpencvZoomRatio scaled by 100, and it stays when no
        // OpenCV param can be built.
        int zoomRatioTemp = 450;
        if (buildOpenCvDetectParam() != null) {
            zoomRatioTemp = (int) (getOpencvZoomRatio() * 100);
        }
        // First estimate: for example, an OpenCV zoom of 4.5 gives 450, and with MAX_ZOOM 10 the
        // estimate is round(450/10) = 45.
        zoomRatio = Math.round(zoomRatioTemp * 1.f / GlobInfo.MAX_ZOOM);
        if (cb.getZoomRatios() != null) {
            // An empty ratio table returns the estimate directly, skipping the custom ratio
            // override and the 1..100 clamp.
            if (cb.getZoomRatios().size() == 0) {
                return zoomRatio;
            }
            // For a temp of 0 or 100, the device default zoom percentage picks an entry of the
            // camera's ratio table, and that entry is rescaled to the OpenCV frame size.
            if (zoomRatioTemp == 0 || zoomRatioTemp == 100) {
                float defaultZoomValue = getDeviceDefaultZoom();
                // Converts the percentage to a table index. For example, default zoom 50 with
                // MAX_ZOOM 90 gives 45. Values above MAX_ZOOM are capped to it.
                float defaultZoom = defaultZoomValue * GlobInfo.MAX_ZOOM / 100;
                if(defaultZoom > GlobInfo.MAX_ZOOM){
                    defaultZoom = GlobInfo.MAX_ZOOM;
                }
                int codeValue = (Integer) cb.getZoomRatios().get(Math.round(defaultZoom));
                int frameWidth = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getSlaviFrameWidth();
                // A slavi frame width of 0 is replaced by 400 so that the division below never
                // divides by zero.
                if (frameWidth == 0) {
                    frameWidth = 400;
                }
                // Scales the table entry by the OpenCV frame width over the slavi frame width. For
                // example, an entry of 300 with widths 500 and 400 gives round(300*1.25) = 375.
                zoomRatioTemp = Math.round(codeValue * ((float) buildOpenCvDetectParam().frame_width / frameWidth));
            }
            // Looks up the table position of zoomRatioTemp and turns it into a percentage of
            // MAX_ZOOM. For example, index 44 with MAX_ZOOM 90 gives 45*100/90 = 50.
            int realZoom = Math.round((1 + BinarySearchUtil.binarySearch((Integer[]) cb.getZoomRatios().toArray(new Integer[0]), zoomRatioTemp)) * 100 / GlobInfo.MAX_ZOOM);
            zoomRatio = realZoom;
        }
        DeviceConfig deviceConfig = getDeviceConfigOrNull();
        // Devices whose config id is not 1 honor a stored custom ratio only after the
        // optimize-config step has run. Id 1, or no config at all, takes any non-zero custom ratio
        // directly.
        if (deviceConfig != null && deviceConfig.getId() != 1L) {
            if (GlobInfo.getConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED, false)
                    && GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0) != 0) {
                zoomRatio = GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
            }
        } else {
            int customZoomRatio = GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
            if (customZoomRatio != 0) {
                zoomRatio = customZoomRatio;
            }
        }
        // Out-of-range results collapse to 100, not to the nearest bound. For example, a custom
        // ratio of 150 or a computed 0 both become 100.
        if (zoomRatio <= 0 || zoomRatio > 100) {
            zoomRatio = 100;
        }

        return zoomRatio;
    }

    /**
     * False without a software block.
     */
    public static boolean isUploadThumbNail() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isUploadThumbNail() : false;
    }

    /**
     * Returns false in every case; the isNeverEnabled call does not affect the result.
     */
    public static boolean isUnsupported() {
        isNeverEnabled();
        return false;
    }

    private static boolean isNeverEnabled() {
        return false;
    }

    /**
     * Like most boolean getters below, this returns the software flag when the config is present
     * and a fixed default when it is not; here the default is false.
     */
    public static boolean isAutoZoom() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isAutoZoom() : false;
    }

    public static boolean isLevelBar() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isLevelBar() : false;
    }

    public static boolean isCheckFocusDistance() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isCheckFocusDistance() : false;
    }

    public static boolean isSkipCamera() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isSkipCamera() : false;
    }

    public static boolean isImproveHistogram() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isImproveHistogram() : false;
    }

    public static boolean isDetectRotate() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isDetectRotate() : false;
    }

    public static boolean isDetectShape() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isDetectShape() : false;
    }

    public static boolean isValidateSizeRatio() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isValidateSizeRatio() : false;
    }

    public static boolean isDoublePixel() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isDoublePixel() : false;
    }

    public static boolean isParallelDecoding() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isParallelDecoding() : false;
    }

    /**
     * 1.2 when any link up to the device config is missing. Otherwise it unboxes the server value,
     * which buildSlaviDetectParam then replaces with its own constant.
     */
    public static float getMaxRescaleFactor() {
        return S2iClientManager.mClientInit == null || S2iClientManager.mClientInit.getUniqueDevice() == null || S2iClientManager.mClientInit.getUniqueDevice().getDevice() == null || S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() == null ? 1.2f : S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMaxRescaleFactor().floatValue();
    }

    /**
     * 0.8 when the device config chain is incomplete; paired with getMaxRescaleFactor.
     */
    public static float getMinRescaleFactor() {
        return S2iClientManager.mClientInit == null || S2iClientManager.mClientInit.getUniqueDevice() == null || S2iClientManager.mClientInit.getUniqueDevice().getDevice() == null || S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() == null ? 0.8f : S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinRescaleFactor().floatValue();
    }

    /**
     * The device's state code, or 0 when the device is absent.
     */
    public static int getDeviceState() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceState() : 0;
    }

    public static boolean isScanSettings() {
        // Unlike most flags here, this defaults to true when no software block is loaded.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isScanSettings() : true;
    }

    /**
     * Covers roles 2, 4 and 6, with the role read from config and defaulting to 0, which is not
     * special. isCheckExposureValue excludes only 4 and 6.
     */
    public static boolean isSpecialUserRole() {
        int roleId = GlobInfo.getConfigValue(GlobInfo.USER_ROLE, DEFAULT_USER_ROLE_ID);
        return roleId == 4 || roleId == 6 || roleId == 2;
    }

    /**
     * Returns the configured OpenCV zoom factor, where a value of 1.0 or less becomes 4.5. It
     * returns 0 when the device config is missing, which computeZoomRatio avoids by checking
     * buildOpenCvDetectParam first.
     */
    public static float getOpencvZoomRatio() {
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            DeviceConfig deviceConfig = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig();
            float opencvZoom = deviceConfig.getOpencvZoom() <= 1.0F ? 4.5F : deviceConfig.getOpencvZoom();
            // Each buildOpenCvDetectParam call builds a new param from current config. Any dpi
            // other than 2000 converts the zoom through OpenCVUtils.getZoomByDpi.
            if(buildOpenCvDetectParam().current_dpi != 2000) {
                OpenCVUtils  opencVUtils =  new OpenCVUtils();
                opencvZoom= opencVUtils.getZoomByDpi(buildOpenCvDetectParam().current_dpi,opencvZoom);
            }
            return opencvZoom;
        } else {
            return 0.0F;
        }
    }

    /**
     * Reads the server max zoom and clamps it to [1, 100]; for example, 0.5 becomes 1 and 250
     * becomes 100. Without device config the result is 1.
     */
    public static float getLgMaxZoom() {
        float maxZoom = 1.0F;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            maxZoom = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMaxZoom().floatValue();
        }
        if (maxZoom > 100.0f) {
            maxZoom = 100.0f;
        }
        if (maxZoom < 1.0f) {
            maxZoom = 1.0f;
        }
        RLog.i(logTag, "getLGMaxZoom=" + maxZoom);
        return maxZoom;
    }

    /**
     * Same clamp to [1, 100] as getLgMaxZoom, applied to the configured minimum zoom.
     */
    public static float getLgMinZoom() {

        RLog.i(logTag, "getLGMinZoom");
        float minZoom = 1.0F;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            minZoom = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinZoom().floatValue();
        }
        if (minZoom > 100.0F) {
            minZoom = 100.0F;
        }
        if (minZoom < 1.0F) {
            minZoom = 1.0F;
        }
        RLog.i(logTag, "getLGMinZoom= return" + minZoom);
        return minZoom;
    }


    public static float getQrMinRatio() {
        // A stored ratio of exactly 0 is treated as unset and gives 0.8, the same default as when
        // the config is missing.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iQrMinRatio() != 0.0F ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iQrMinRatio() : 0.8F;
    }

    public static float getQrMaxRatio() {
        // As getQrMinRatio, with 1.2 as the default.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iQrMaxRatio() != 0.0F ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getS2iQrMaxRatio() : 1.2F;
    }

    /**
     * Scales the zoom ratio by the local-over-main focus box width and divides by 27/baseDistance.
     * For example, ratio 60, widths 650 and 400, and base distance 18 give 60*650/400/1.5 = 65.
     * With the 3-times QR setting, the divisor is 2.25 and the result is 43 after truncation.
     */
    public static int computeQrScanDistance(ViewCallback cb) {
        float ratio = computeZoomRatio(cb);
        float baseDistance = 18.0F;
        if(GlobInfo.isQrCode3Times()) {
            baseDistance = 12.0F;
        }
        float base = 27;
        int distance =(int) (ratio * getLocalFocusBoxWidth() / getFocusBoxWidth() / (base/baseDistance));
        return distance;
    }

    /**
     * 30 percent of the zoom ratio, rounded: 60 gives 18 and 100 gives 30.
     */
    public static int computeQrZoomLow(ViewCallback cb) {
        return Math.round(computeZoomRatio(cb) * 0.3F);
    }

    /**
     * Concatenates the decimal forms of the three values, encoding the first and third with
     * encodeOuterValue and the middle one with encodeInnerValue. A null argument becomes the text
     * "null" through String.valueOf.
     */
    public static String joinEncodedIntegers(Integer first, Integer second, Integer third) {
        String len = "";
        len = len + BinarySearchUtil.encodeOuterValue(String.valueOf(first));
        len = len + BinarySearchUtil.encodeInnerValue(String.valueOf(second));
        len = len + BinarySearchUtil.encodeOuterValue(String.valueOf(third));
        return len;
    }

    public static boolean isMobilePhoneLogin() {
        // Defaults to true when no software block is loaded, while isLogin and isForceLogin below
        // default to false.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isMobilephoneLogin() : true;
    }

    public static boolean isLogin() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isLogin() : false;
    }

    public static boolean isForceLogin() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isForceLogin() : false;
    }

    public static boolean isPro() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isPro() : false;
    }

    /**
     * True only when the software block reports a non-empty WeChat union id.
     */
    public static boolean hasWechatUnionId() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? !TextUtils.isEmpty(S2iClientManager.mClientInit.getSoftware().getWechatUnionid()) : false;
    }

    /**
     * The local "trace_callback" and "epic_callback" flags each switch result handling off,
     * whatever the server says. Without either flag, the server value applies, and it defaults to
     * true.
     */
    public static boolean shouldHandleResult() {
        if (GlobInfo.getConfigValue("trace_callback", false)) {
            return false;
        }
        if (GlobInfo.getConfigValue("epic_callback", false)) {
            return false;
        }
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isHandleResult() : true;
    }

    public static boolean isTakePic() {
        // False unless the device config is present and asks for pictures to be taken.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().isTakePic() : false;
    }

    /**
     * With the local setting on, the QR focus width is used when set, else half the screen width,
     * or 650 when the screen width is unknown. Once the screen width is known, the result is capped
     * at it.
     */
    public static int getLocalFocusBoxWidth() {
        if (GlobInfo.getConfigValue("useLocalFocusBoxWidth", false)) {
            int focusBoxWidth = GlobInfo.S2I_QR_FOCUS_WIDTH;
            if(focusBoxWidth == 0){
                if (GlobInfo.M_NSCREENWIDTH == 0) {
                    focusBoxWidth = 650;
                }else {
                    focusBoxWidth = Math.round(GlobInfo.M_NSCREENWIDTH * 0.5F);
                }
            }
            return GlobInfo.M_NSCREENWIDTH == 0 ? focusBoxWidth : Math.min(GlobInfo.M_NSCREENWIDTH, focusBoxWidth);
        }

        // Without the local setting, the QR focus box is the same width as the main focus box.
        return getFocusBoxWidth();
    }

    /**
     * The main focus box width divided by 1.2 and rounded; for example, 400 gives 333.
     */
    public static int getScaledFocusWidth() {
        int scaledFocusWidth = Math.round((float) getFocusBoxWidth() * 1.0F / 1.2F);
        return scaledFocusWidth;
    }

    /**
     * Counts the active scan modes: the custom scan state plus shooting modes 1, 2, 3, 6, 7, 5 and
     * 9. With no mode list loaded, the result is 4 (modes 3, 5, 6 and 7 default to present), plus
     * one for the custom state.
     */
    public static int getFocusModuleCount() {
        int focusModuleCount = 0;
        if (isCustomScanCodeState()) ++focusModuleCount;
        if (hasShootingModeId1()) ++focusModuleCount;
        if (hasShootingModeId2()) ++focusModuleCount;
        if (hasShootingModeId3()) ++focusModuleCount;
        if (hasShootingModeId6()) ++focusModuleCount;
        if (hasShootingModeId7()) ++focusModuleCount;
        if (hasShootingModeId5()) ++focusModuleCount;
        if (hasShootingModeId9()) ++focusModuleCount;
        // A count of zero also shows a toast telling the user to select at least one mode, every
        // time this is called.
        if (focusModuleCount == 0) {
            ToastUtil.showToast("至少选择一种模式");
        }
        RLog.i("LJLROOTVIEW", "getFocusModuleCount" + focusModuleCount);
        return focusModuleCount;
    }

    /**
     * With the local setting, it uses the stored seal width or 200, capped at the screen width.
     * Otherwise it returns half the main focus box, for example 400 gives 200.
     */
    public static int getSealFocusWidth() {
        if (GlobInfo.getConfigValue("useLocalFocusBoxWidth", false)) {
            int sealFocusWidth = GlobInfo.S2I_SEAL_FOCUS_WIDTH == 0 ? 200 : GlobInfo.S2I_SEAL_FOCUS_WIDTH;
            return Math.min(GlobInfo.M_NSCREENWIDTH, sealFocusWidth);
        }

        return getFocusBoxWidth() / 2;
    }

    /**
     * Uses the stored document focus width, or 1150 for the small document size (the default) and
     * 1160 otherwise. The result is capped at the preview height.
     */
    public static int getDocFocusWidth() {
        int docFocusWidth = GlobInfo.getConfigValue(GlobInfo.S2I_DOC_FOCUS_WIDTH, 0);
        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            docFocusWidth = docFocusWidth == 0 ? 1150 : docFocusWidth;
        } else {
            docFocusWidth = docFocusWidth == 0 ? 1160 : docFocusWidth;
        }

        docFocusWidth = Math.min(GlobInfo.M_PREVIEWHEIGHT, docFocusWidth);
        return docFocusWidth;
    }

    /**
     * Scales the document focus width by 5/8 for small documents and 15/47 otherwise, truncating.
     * For example, 1150 gives 718 and 1160 gives 370.
     */
    public static int getDocScaledSize() {
        float focusWidth;
        float originalWidth;
        if (GlobInfo.getConfigValue("s2i_doc_small_size", true)) {
            focusWidth = getDocFocusWidth() * 5;
            originalWidth = 8.0F;
        } else {
            focusWidth = getDocFocusWidth() * 15;
            originalWidth = 47.0F;
        }
        return (int)(focusWidth / originalWidth);
    }

    /**
     * Picks the focus box width in priority order. The local setting uses the stored width or 400,
     * capped at screen width. Shape detection with device config uses the OpenCV frame width, 500
     * by default. Otherwise it uses a positive slavi frame width, or else 400.
     */
    public static int getFocusBoxWidth() {
       int frameWidth = 400;
        if (GlobInfo.getConfigValue("useLocalFocusBoxWidth", false)) {
            frameWidth = GlobInfo.FOCUS_BOX_WIDTH != 0 ? GlobInfo.FOCUS_BOX_WIDTH : 400;
            frameWidth = Math.min(GlobInfo.M_NSCREENWIDTH, frameWidth);
            return frameWidth;
        } else if (isDetectShape() && buildOpenCvDetectParam() != null) {
            return buildOpenCvDetectParam().frame_width;
        } else {
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getSlaviFrameWidth().intValue() > 0) {
                frameWidth = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getSlaviFrameWidth();
            }

            return frameWidth;
        }
    }

    public static int getPreviewHeight() {
        // 0 when the device config is missing; getPreviewWidth below behaves the same way.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getPreviewSizeHeight() : 0;
    }

    public static int getPreviewWidth() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getPreviewSizeWidth() : 0;
    }

    /**
     * Takes the configured focus length when it is between 0 and 10 and multiplies it by 10, so
     * 1.5 gives 15. A negative value never enters the branch, and a value above 10 is reset, so
     * both give the default 1 times 10 = 10.
     */
    public static float getFocusLengthCm() {
        float focusLengthRaw = 1.0F;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getFocusLength().floatValue() >= 0.0F) {
            focusLengthRaw = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getFocusLength().floatValue();
            if (focusLengthRaw < 0.0F || focusLengthRaw > 10.0F) {
                focusLengthRaw = 1.0F;
            }
        }
        return focusLengthRaw * 10.0F;
    }

    public static boolean isGpsEnabled() {
        // Defaults to true without a software block.
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isGps() : true;
    }

    public static boolean isGpsStatusOff() {
        // True when the stored GPS status flag is false or has never been stored.
        return !GlobInfo.getConfigValue(GlobInfo.STR_GPS_STAUTUS, false);
    }

    public static boolean isLowPercentUploadEnabled() {
        // Defaults to true; buildOpenCvDetectParam writes it into is_allow_90_upload.
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isLowPercentUploadEnable() : true;
    }

    public static int getOpencvMinSharpnessValue() {
        // This getter and the threshold getters below return the device-config value when the
        // chain is present and fall back to the matching GlobInfo constant otherwise, without
        // validating the range.
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getOpencvMinSharpness() : GlobInfo.S2I_OPENCV_SHARPNESS;
    }

    public static int getOpencvMaxReflectionValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getOpencvMaxReflection() : GlobInfo.S2I_OPENCV_REFLECTION_MAX;
    }

    private static int getMinBrightnessValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinBrightness() : GlobInfo.S2I_BRIGHTNESS_MIN;
    }

    private static int getMaxBrightnessValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMaxBrightness() : GlobInfo.S2I_BRIGHTNESS_MAX;
    }

    public static int getMinDistBwValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinDistanceBlackWhite() : GlobInfo.S2I_DIST_BW;
    }

    public static int getCameraIdValue() {
        // The fallback here is the camera id saved in local config, 0 when nothing was saved, not
        // a constant.
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getCameraId() : GlobInfo.getConfigValue(GlobInfo.S2I_CAMERA_ID, 0);
    }

    public static int getMinIntensitiveValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinIntensitive() : GlobInfo.S2i_M1_RANGE;
    }

    public static float getMinSnr() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinSNR().floatValue() : GlobInfo.S2I_MSEQSNR;
    }

    public static int getMinSharpnessValue() {
        return  S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getMinSharpness() : GlobInfo.S2I_SHARPNESS;
    }

    public static boolean isUpdateBadge() {
        // Defaults to true without a software block.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isUpdateBadge() : true;
    }

    private static boolean isCustomScanCodeState() {
        // True when the stored scan state, "" if none, equals the custom scan state's toString.
        // getFocusModuleCount counts this as one mode.
        return TextUtils.equals(GlobInfo.getConfigValue(S2I_SCAN_CODE_KEY,""), BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM.toString());
    }

    /**
     * Splits the server's device name string on ";", so "a;b" gives [a, b]. It always returns a
     * new list, which is empty when nothing is configured.
     */
    public static List<String> getDeviceNameList(){
        List<String> deviceNames = new ArrayList<>();
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null) {
            if (!TextUtils.isEmpty(S2iClientManager.mClientInit.getSoftware().getDeviceNames())) {
                Collections.addAll(deviceNames, S2iClientManager.mClientInit.getSoftware().getDeviceNames().split(";"));
            }
        }
        return  deviceNames;
    }

    public static int getInspectionSkipCount(int defaultCount) {
        // Uses the configured skip count only when it is positive; otherwise the caller's default
        // is returned.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getInspectionSkipPreviewCount() > 0 ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getInspectionSkipPreviewCount() : defaultCount;
    }

    private static boolean isUniqueDeviceInspection() {
        // Reads the inspection flag from the unique device, but only once its Device is also
        // present.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null ? S2iClientManager.mClientInit.getUniqueDevice().isInspection() : false;
    }

    private static boolean isSoftwareInspection() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isInspection() : false;
    }

    /**
     * Inspection is on when any one of the device flag, the software flag or the local GlobInfo
     * flag is set.
     */
    public static boolean isInspectionMode() {
        return isUniqueDeviceInspection() || isSoftwareInspection() || GlobInfo.isInspection;
    }

    /**
     * Starts at 50, takes the device config value when present, then lets a positive software
     * value override it. For example, device 70 and software 85 give 85, while device 70 and
     * software 0 give 70.
     */
    public static int getEffectiveJpegCompress() {
        int compress = 50;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            compress = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getJpegCompress();
        }

        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null && S2iClientManager.mClientInit.getSoftware().getJpegCompress() != null && S2iClientManager.mClientInit.getSoftware().getJpegCompress() > 0) {
            compress = S2iClientManager.mClientInit.getSoftware().getJpegCompress();
        }

        return compress;
    }

    public static boolean isForceTip() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isForceTip() : false;
    }

    public static boolean isForceUpload() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isForceUpload() : false;
    }

    public static boolean isIgnoreErrorResult() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isIgnoreErrorResult() : false;
    }

    public static boolean isMultiLanguage() {
        // Defaults to true without a software block, as does isFlashEnabled.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isMultiLanguage() : true;
    }

    public static int getDeviceJpegCompress() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getJpegCompress() : 50;
    }

    public static boolean isFlashEnabled() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isFlash() : true;
    }

    public static int getFocusMode() {
        // Returns 0 without device config, which equals FOCUSEMODE_TIMER.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getFocusMode() : 0;
    }

    /**
     * Uses 4000 unless the device config gives a positive interval; the Integer is unboxed and
     * widened to long on return.
     */
    public static long getAutoFocusTimeInterval() {
        Integer interval = 4000;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            Integer autoFocuTimeInterval = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getAutoFocuTimeInterval();
            if (autoFocuTimeInterval != null && autoFocuTimeInterval > 0) {
                interval = autoFocuTimeInterval;
            }
        }

        return interval;
    }

    /**
     * Defaults to 2. Any non-zero server value replaces it, including a negative one.
     */
    public static Integer getMaxDecodeErrorNum() {
        Integer maxDecodeErrorNum = 2;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null) {
            Integer maxDecodeErrorNumTemp = S2iClientManager.mClientInit.getSoftware().getMaxDecodeErrorNum();
            if (maxDecodeErrorNumTemp != null && maxDecodeErrorNumTemp != 0) {
                maxDecodeErrorNum = maxDecodeErrorNumTemp;
            }
        }

        return maxDecodeErrorNum;
    }

    public static int getImageColor() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().getImageColor() : 0;
    }

    public static boolean isCompress() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isCompress() : false;
    }

    public static boolean isBeStrict() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isBeStrict() : false;
    }

    public static boolean isForceUploadOfValidGps() {
        // Defaults to true without a software block.
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isForceUploadOfValidGps() : true;
    }

    public static boolean isOpencvDetectMseq() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isOpencvDetectMseq() : false;
    }

    /**
     * Builds a fresh OpenCV detection parameter set from the device config and several software
     * flags, or returns null when the device config is missing. Callers that call it twice get two
     * independent objects.
     */
    public static OpenCVDetectParam buildOpenCvDetectParam() {
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            DeviceConfig deviceConfig = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig();
            OpenCVDetectParam param = new OpenCVDetectParam();
            // Debug pro builds use the locally tuned sharpness and reflection limits instead of
            // the server thresholds.
            if (GlobInfo.isDebug() && GlobInfo.isPro()) {
                param.min_sharpness = GlobInfo.getLocalOpenCvSharpness();
                param.max_reflection = GlobInfo.getLocalOpenCvReflectionMax();
            } else {
                param.min_sharpness = deviceConfig.getOpencvMinSharpness();
                param.max_reflection = deviceConfig.getOpencvMaxReflection();
            }

            param.min_size_ratio = deviceConfig.getOpencvMinSizeRatio();
            param.max_size_ratio = deviceConfig.getOpencvMaxSizeRatio();
            param.auto_zoom = deviceConfig.getOpencvAutoZoom();
            param.border_size = deviceConfig.getOpencvBorderSize();
            param.resize_width = getS2iPicWidthValue();
            // resize_height is filled from the width getter, so both sides get the same value.
            param.resize_height = getS2iPicWidthValue();
            param.min_brightness = deviceConfig.getOpencvMinBrightness();
            param.max_brightness = deviceConfig.getOpencvMaxBrightness();
            // A frame width of 0 means unset and becomes 500. getFocusBoxWidth and
            // computeZoomRatio read this field.
            param.frame_width = deviceConfig.getOpencvFrameWidth() == 0 ? 500 : deviceConfig.getOpencvFrameWidth();
            param.is_auto_zoomed = 0;
            param.rescale_factor = deviceConfig.getOpencvRescaleFactor();
            // no_opencv is the inverse of shape detection: 1 when isDetectShape is false.
            param.no_opencv = !isDetectShape() ? 1 : 0;
            param.detect_mseq = isOpencvDetectMseq() ? 1 : 0;
            param.qrcode_with_selvara = 0;
            // In the custom scan state, the dpi comes from GlobInfo.maskDpi. Otherwise it parses
            // the stored DPI string, which defaults to getNanogridDpiValue; a stored value that is
            // not an integer makes parseInt throw.
            if (TextUtils.equals(GlobInfo.getConfigValue(S2I_SCAN_CODE_KEY, ""),BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM.toString())) {
                param.current_dpi = GlobInfo.maskDpi;
            } else {
                param.current_dpi = Integer.parseInt(GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(getNanogridDpiValue())));
            }

            // Sharpness is reduced to 0.8 for any dpi other than 2000, for example 1200.
            param.reduce_sharpness_ratio = param.current_dpi == 2000 ? 1.0F : 0.8F;
            param.partition_width_num = 12;
            param.partition_height_num = 10;
            param.double_pixel = isDoublePixel() ? 1 : 0;
            param.validate_size_ratio = isValidateSizeRatio() ? 1 : 0;
            param.is_allow_90_upload = isLowPercentUploadEnabled() ? 1 : 0;
            param.detect_rotate = isDetectRotate() ? 1 : 0;
            param.detect_block = getDetectBlockFlag();
            param.image_color = getImageColor();
            return param;
        } else {
            return null;
        }
    }

    /**
     * 1 when the software block asks for block detection, and 0 otherwise, including when no
     * software block is loaded.
     */
    public static int getDetectBlockFlag() {
        return S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null ? S2iClientManager.mClientInit.getSoftware().isDetectBlock() ? 1 : 0 : 0;
    }

    /**
     * Builds slavi detection parameters for a crop the size of rect, filling thresholds from the
     * device config (or local values in debug pro builds), then forcing a fixed code type and
     * rescale range at the end.
     */
    public static SlaviDetectParam buildSlaviDetectParam(Rect rect) {
        SlaviDetectParam param = new SlaviDetectParam();
        param.crop_width = rect.width();
        param.crop_height = rect.height();
        param.image_rotate = 1;
        param.border_size = getS2iPicBorderValue();
        // A non-zero OpenCV border size overrides the device border, which defaults to 40.
        if (buildOpenCvDetectParam() != null && buildOpenCvDetectParam().border_size != 0) {
            param.border_size = buildOpenCvDetectParam().border_size;
        }

        // -1 for both center coordinates is passed to the detector as is; this method sets no
        // actual center.
        param.crop_center_x = -1;
        param.crop_center_y = -1;
        if (GlobInfo.isDebug() && GlobInfo.isPro()) {
            param.min_dist_bw = GlobInfo.getMinDistBW();
            param.min_sharpness = GlobInfo.getMinSharpness();
            param.min_mseq_intensitive = GlobInfo.getMinIntensitive();
            param.min_mseq_snr = GlobInfo.getMinSNR();
        } else {
            param.min_dist_bw = getMinDistBwValue();
            param.min_sharpness = getMinSharpnessValue();
            param.min_mseq_intensitive = getMinIntensitiveValue();
            param.min_mseq_snr = getMinSnr();
        }

        param.max_brightness = getMaxBrightnessValue();
        param.min_brightness = getMinBrightnessValue();
        param.max_rescale_factor = getMaxRescaleFactor();
        param.min_rescale_factor = getMinRescaleFactor();
        param.resize_width = param.resize_height = getS2iPicWidthValue();
        param.improve_histogram = 0;
        param.detect_rotate = getDetectRotationValue();
        param.invert_image = getInvertImageFlag();
        param.color_channel = getColorChannelValue();
        // With shape detection on, detection and m-sequence processing are switched off.
        if (isDetectShape()) {
            param.no_detect = 1;
            param.no_mseq = 1;
            param.rescale_factor = 0.0F;
        }

        // These assignments run last, so the returned param always carries 1.32, 0.98 and 0.015.
        // They replace the getMaxRescaleFactor and getMinRescaleFactor values and the 0 set for
        // shape detection above.
        param.code_type = 24;
        param.max_rescale_factor = 1.32F;
        param.min_rescale_factor = 0.98F;
        param.rescale_factor = 0.015F;
        return param;
    }

    /**
     * Accepts server rotation values 0 to 3 and maps anything else, or a missing software block,
     * to 1.
     */
    private static int getDetectRotationValue() {
        if (S2iClientManager.mClientInit == null || S2iClientManager.mClientInit.getSoftware() == null) {
            return 1;
        } else {
            int detectRotation = S2iClientManager.mClientInit.getSoftware().getDetectRotation();
            return detectRotation >= 0 && detectRotation < 4 ? detectRotation : 1;
        }
    }

    /**
     * 1 only when the software block exists and asks for the image to be inverted.
     */
    private static int getInvertImageFlag() {
        return S2iClientManager.mClientInit == null || S2iClientManager.mClientInit.getSoftware() == null || !S2iClientManager.mClientInit.getSoftware().isInvertImage() ? 0 : 1;
    }

    /**
     * Formats slavi detector metrics as "label threshold:value" segments separated by tabs and
     * newlines. Each segment is colored opaque red (ARGB -65536) when it misses its threshold and
     * white (-1) otherwise.
     */
    public static SpannableStringBuilder buildDetectResultText(SlaviDetectResult detectResult, SlaviDetectParam detectParam) {
        try {
            SpannableStringBuilder result = new SpannableStringBuilder();
            int runnableIndex = result.length();
            result.append("dist_bw ");
            result.append(String.valueOf(detectParam.min_dist_bw)).append(":").append(String.valueOf(detectResult.dist_bw)).append("\t");
            int runnableIntent;
            if (detectResult.dist_bw < detectParam.min_dist_bw) {
                // Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE; each span covers only the text just
                // appended for this metric. For example, "dist_bw 30:25" turns red because 25 is
                // below 30.
                result.setSpan(new ForegroundColorSpan(-65536), runnableIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), runnableIndex, result.length(), 17);
            }

            runnableIntent = result.length();
            result.append("brightness ");
            result.append(String.valueOf(detectParam.min_brightness)).append("-").append(String.valueOf(detectParam.max_brightness)).append(":").append(String.valueOf(detectResult.brightness)).append("\t");
            // Brightness passes only inside the closed range [min, max]; both bounds count as
            // passing.
            if (detectResult.brightness >= detectParam.min_brightness && detectResult.brightness <= detectParam.max_brightness) {
                result.setSpan(new ForegroundColorSpan(-1), runnableIntent, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-65536), runnableIntent, result.length(), 17);
            }

            int sharpnessIndex = result.length();
            result.append("sharpness ");
            result.append(String.valueOf(detectParam.min_sharpness)).append(":").append(String.valueOf(detectResult.sharpness)).append("\t");
            if (detectResult.sharpness < detectParam.min_sharpness) {
                result.setSpan(new ForegroundColorSpan(-65536), sharpnessIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), sharpnessIndex, result.length(), 17);
            }

            result.append("\n");
            int m1Index = result.length();
            result.append("m1 ");
            result.append(String.valueOf(detectParam.min_mseq_intensitive)).append(":").append(String.valueOf(detectResult.mseq_x1_intensitive)).append("\t");
            if (detectResult.mseq_x1_intensitive < detectParam.min_mseq_intensitive) {
                result.setSpan(new ForegroundColorSpan(-65536), m1Index, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), m1Index, result.length(), 17);
            }

            int m2Index = result.length();
            // m2 is compared against the same minimum as m1, and the minimum is printed only once.
            result.append("m2").append(":").append(String.valueOf(detectResult.mseq_x2_intensitive)).append("\t");
            if (detectResult.mseq_x2_intensitive < detectParam.min_mseq_intensitive) {
                result.setSpan(new ForegroundColorSpan(-65536), m2Index, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), m2Index, result.length(), 17);
            }

            int snr1Index = result.length();
            result.append("snr1 ");
            // SNR values are formatted with two decimals through BinarySearchUtil.formatDecimal
            // before they are appended.
            result.append(BinarySearchUtil.formatDecimal(detectParam.min_mseq_snr, 2)).append(":").append(BinarySearchUtil.formatDecimal(detectResult.mseq_x1_snr, 2)).append("\t");
            if (detectResult.mseq_x1_snr < detectParam.min_mseq_snr) {
                result.setSpan(new ForegroundColorSpan(-65536), snr1Index, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), snr1Index, result.length(), 17);
            }

            int snr2Index = result.length();
            result.append("snr2").append(":").append(BinarySearchUtil.formatDecimal(detectResult.mseq_x2_snr, 2)).append("\t");
            if (detectResult.mseq_x2_snr < detectParam.min_mseq_snr) {
                result.setSpan(new ForegroundColorSpan(-65536), snr2Index, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), snr2Index, result.length(), 17);
            }

            result.append("\n");
            int refactorIndex = result.length();
            result.append("re_factor ");
            result.append(BinarySearchUtil.formatDecimal(detectParam.min_rescale_factor, 2)).append("-").append(BinarySearchUtil.formatDecimal(detectParam.max_rescale_factor, 2)).append(":").append(BinarySearchUtil.formatDecimal(detectResult.rescale_factor, 2)).append("\t");
            // The rescale factor is red when it falls outside [min, max] from the param; with
            // buildSlaviDetectParam's values, that range is 0.98 to 1.32.
            if (detectResult.rescale_factor < detectParam.min_rescale_factor || detectResult.rescale_factor > detectParam.max_rescale_factor) {
                result.setSpan(new ForegroundColorSpan(-65536), refactorIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), refactorIndex, result.length(), 17);
            }

            // The trailing x2-x1 difference is appended without any color span.
            result.append(" ");
            result.append("x2-x1: ");
            result.append(String.valueOf(detectResult.mseq_x2 - detectResult.mseq_x1));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats OpenCV detection metrics, using red for values outside their limits and white
     * otherwise. It also marks the detected color channel with a background span.
     */
    public static SpannableStringBuilder buildOpenCvResultText(OpenCVDetectParam opencvCparam, OpenCVDetectResult detectResult, SlaviDetectResult detectResultForOpencv) {
        try {
            SpannableStringBuilder result = new SpannableStringBuilder();
            int binarizationIndex = result.length();
            int color;
            result.append("color :").append(String.valueOf(detectResultForOpencv.detected_color_channel)).append("\t");
            color = 0;
            // Channels 1, 2 and 3 map to opaque red, green and blue ARGB values. Other channels
            // get no background span because of the range check below.
            switch (detectResultForOpencv.detected_color_channel) {
                case 1:
                    color = -65536;
                    break;
                case 2:
                    color = -16711936;
                    break;
                case 3:
                    color = -16776961;
            }

            if (detectResultForOpencv.detected_color_channel >= 1 && detectResultForOpencv.detected_color_channel <= 3) {
                result.setSpan(new BackgroundColorSpan(color), binarizationIndex, result.length(), 17);
            }

            int symbolTypeIndex = result.length();
            result.append("symbol_size: ").append(String.valueOf(detectResult.symbol_size)).append("\t");
            // Symbol sizes 8 to 19 pass; 7 and 20 are both shown in red.
            if (detectResult.symbol_size > 7 && detectResult.symbol_size < 20) {
                result.setSpan(new ForegroundColorSpan(-1), symbolTypeIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-65536), symbolTypeIndex, result.length(), 17);
            }

            int validSizeIndex = result.length();
            result.append("valid_size: ").append(String.valueOf(detectResult.valid_size)).append("\t");
            if (detectResult.valid_size == 0) {
                result.setSpan(new ForegroundColorSpan(-65536), validSizeIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), validSizeIndex, result.length(), 17);
            }

            int sharpnessIndex = result.length();
            // Writes into the caller's result object: a calculated sharpness of 0 is replaced by
            // the param's minimum before it is shown.
            if (detectResult.calculated_sharpness == 0) {
                detectResult.calculated_sharpness = opencvCparam.min_sharpness;
            }

            // The displayed sharpness comes from the OpenCV result when valid_size is 1 and from
            // the slavi result otherwise. The color check below always uses the OpenCV value.
            result.append("sharpness(").append(String.valueOf(detectResult.calculated_sharpness)).append(") :").append(String.valueOf(detectResult.valid_size == 1 ? detectResult.sharpness : detectResultForOpencv.sharpness)).append("\t");
            if (detectResult.sharpness < opencvCparam.min_sharpness) {
                result.setSpan(new ForegroundColorSpan(-65536), sharpnessIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), sharpnessIndex, result.length(), 17);
            }

            result.append("\n");
            // The rescale factor line is appended without a color span.
            result.append("rescale_factor ").append(String.valueOf(opencvCparam.rescale_factor)).append(":").append(String.valueOf(detectResult.rescale_factor)).append("\t");
            int reflectionDiffIndex = result.length();
            result.append("reflection_diff ").append(String.valueOf(opencvCparam.max_reflection)).append(":").append(String.valueOf(detectResult.reflection_diff)).append("\t");
            // Reflection is the one metric here that fails when above its limit, not below.
            if (detectResult.reflection_diff > opencvCparam.max_reflection) {
                result.setSpan(new ForegroundColorSpan(-65536), reflectionDiffIndex, result.length(), 17);
            } else {
                result.setSpan(new ForegroundColorSpan(-1), reflectionDiffIndex, result.length(), 17);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts from the configured slavi zoom, lets a stored custom ratio override it under the same
     * device-id rule as computeZoomRatio, and falls back to 100 when decoding is disabled and the
     * zoom is still 0.
     */
    public static int getDeviceDefaultZoom() {
        RLog.i(logTag,"getDeviceDefaultZoom");
        int defaultZoom = 0;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            defaultZoom = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getSlaviZoom();
        }
        // Config id 1, or no config, takes any non-zero custom ratio. Other devices take it only
        // in debug builds or after the optimize-config step, whereas computeZoomRatio ignores the
        // debug flag.
        if((getDeviceConfigOrNull() == null
         || getDeviceConfigOrNull().getId() == 1)){
            int customZoomRatio = GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
            if(customZoomRatio != 0){
                defaultZoom = customZoomRatio;
            }
        }else {
            if(GlobInfo.isDebug() || GlobInfo.getConfigValue(GlobInfo.S2I_OPTIMIZE_CONFIG_EXECUTED,false)){
                if(GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0) != 0){
                    defaultZoom = GlobInfo.getConfigValue(GlobInfo.S2I_CUSTOM_ZOOM_RATIO, 0);
                }
            }
        }
        if(defaultZoom == 0){
            if(isDecodeDisabled()){//设备不解码时 zoom 不能是 0，取 100
                defaultZoom = 100;
            }
        }
        RLog.i(logTag,"getDeviceDefaultZoom "+defaultZoom);
        return defaultZoom;
    }

    /**
     * Flag bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. The result is "debug:" or "release:" followed
     * by the signature hash, for example "release:" plus 40 hex digits, or "release:unknown".
     */
    public static String getAppBuildInfo() {
        int debugFlag = (S2iClientManager.ThisApplication.getApplicationInfo().flags & 2) != 0 ? 1 : 0;
        String buildInfo = debugFlag != 0 ? "debug:" : "release:";
        buildInfo = buildInfo + getAppSignatureSha1(S2iClientManager.ThisApplication);
        return buildInfo;
    }


    /**
     * Hashes the first signing certificate with SHA-1 into lowercase hex. It returns "unknown"
     * when the package lookup fails, no signatures are present or hashing fails.
     */
    public static String getAppSignatureSha1(Context context) {
        String sha1 = "unknown";

        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which fills packageInfo.signatures.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(packageInfo.signatures[0].toByteArray());
                byte[] publicKey = md.digest();
                StringBuilder hexString = new StringBuilder();

                for (byte aPublicKey : publicKey) {
                    // Masking with 255 turns the signed byte into 0..255, and the single-digit
                    // case is zero-padded. For example, byte 0x0a becomes "0a", so 20 digest bytes
                    // always give 40 characters.
                    String appendString = Integer.toHexString(255 & aPublicKey);
                    if (appendString.length() == 1) {
                        hexString.append("0");
                    }

                    hexString.append(appendString);
                }

                sha1 = hexString.toString();
            }

            RLog.e("sha1", sha1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            RLog.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            RLog.e("exception", e.toString());
        } finally {
            // The return inside finally returns whatever sha1 holds at that point, so every caught
            // failure ends in "unknown" rather than propagating.
            return sha1;
        }

    }

    /**
     * Calls Display.getRealMetrics through reflection and returns its height in pixels. The
     * "window" service name is Context.WINDOW_SERVICE.
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService("window");
        Display display = null;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        }

        int realHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();

        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            // With no WindowManager, display stays null, the invoke call throws, and the catch
            // leaves the result at 0. Any reflection failure also gives 0.
            method.invoke(display, displayMetrics);
            realHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realHeight;
    }

    /**
     * Replaces the shared static tag for every later getCameraTag call.
     */
    public static void setCameraTag(String cameraTag) {
        Constants.cameraTag = cameraTag;
    }

    public static String getCameraTag() {
        return cameraTag;
    }

    /**
     * Sets the matching upload flag to true for each non-null argument; this method never clears a
     * flag.
     */
    public static void markCameraFeatureUpload(String camera1Feature, String camera2Feature) {
        if (camera1Feature != null) {
            GlobInfo.setConfigValue(GlobInfo.CAMERA1_FEATURE_UPLOAD, true);
        }
        if (camera2Feature != null) {
            GlobInfo.setConfigValue(GlobInfo.CAMERA2_FEATURE_UPLOAD, true);
        }
    }

    /**
     * Clamps the configured thumbnail width to [minWidth, maxWidth], with 0 used when no device
     * config exists. For example, with min 200 and max 800, 0 gives 200, 500 stays 500 and 1200
     * gives 800. When minWidth exceeds maxWidth, the lower bound is checked first.
     */
    public static int clampThumbnailWidth(int maxWidth, int minWidth) {
        int thumbnailWidth = 0;
        if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null) {
            thumbnailWidth = S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().getThumbnailImageWidth();
        }

        if (thumbnailWidth < minWidth) {
            return minWidth;
        } else {
            return Math.min(thumbnailWidth, maxWidth);
        }
    }

    /**
     * Any exception while reading the flag is swallowed and leaves the result false, the same as a
     * missing config.
     */
    public static boolean isDecodeDisabled() {
        boolean disableDecode = false;
        try{
            disableDecode = S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getUniqueDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice() != null && S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig() != null ? S2iClientManager.mClientInit.getUniqueDevice().getDevice().getDeviceConfig().isDisableDecode() : false;
        }catch (Exception e){

        }
        return disableDecode;
    }

    /**
     * 0: 二维码为空; 1: 命中白名单; -1: 未命中白名单; -2: 命中黑名单; 2: 未命中黑名单; 3: 未配置名单
     */
    public static int checkQrCodeListStatus(Software software, String qrCode) {
        RLog.i(logTag,"checkQrCodeWhiteBlackList: " + qrCode);
        // A null code returns before the software check and before any list is read.
        if (qrCode == null) {
            return 0;
        }
        if (software != null) {
            String whiteList;
            String[] whitePrefix;
            int length;
            int i;
            // A non-empty whitelist takes precedence, and the blacklist is read only when the
            // whitelist is null or empty.
            if (software.getQrcodeWhitelist() != null && software.getQrcodeWhitelist().length() > 0) {
                whiteList = software.getQrcodeWhitelist();
                // Entries are separated by "|" and matched as prefixes. For example, with "ab|cd",
                // "cdx" gives 1 and "zz" gives -1. An empty entry, as in "ab||cd", matches every
                // code.
                whitePrefix = whiteList.split("\\|");
                // split drops trailing empty strings, so a list made only of separators, such as
                // "|", yields an empty array and falls through to 3.
                if (whitePrefix != null && whitePrefix.length > 0) {
                    length = whitePrefix.length;

                    for(i = 0; i < length; ++i) {
                        if (qrCode.startsWith(whitePrefix[i])) {
                            RLog.i(logTag, "qrcodeWhiteList found; continue");
                            return 1;
                        }
                    }
                    return -1;
                }
            } else if (software.getQrcodeBlacklist() != null && software.getQrcodeBlacklist().length() > 0) {
                whiteList = software.getQrcodeBlacklist();
                // The blacklist uses the same "|" separation and prefix matching as the whitelist.
                // For example, with "ab|cd", "abc" gives -2 and "zz" gives 2.
                whitePrefix = whiteList.split("\\|");
                if (whitePrefix != null && whitePrefix.length > 0) {
                    length = whitePrefix.length;

                    for(i = 0; i < length; ++i) {
                        if (qrCode.startsWith(whitePrefix[i])) {
                            RLog.i(logTag, "qrcodeBlackList found, show error message");
                            return -2;
                        }
                    }
                    RLog.i(logTag, "qrcodeBlackList not found; continue");
                    return 2;
                }
            }
        }

        // Reached with a null software, with no list configured, or when the chosen list splits
        // into no entries.
        return 3;
    }


}
