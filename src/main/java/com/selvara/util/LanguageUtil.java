/*
 * Resolves the SDK's display language: an explicit language set in the GlobInfo config takes
 * priority, otherwise the device locale decides. The resulting language code is mapped onto a
 * SelvaRaModule.Language value. getCurrentLanguage and isCurrentChinese both go through
 * getLanguageStr, so they read the same source.
 */
package com.selvara.util;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.selvara.main.SelvaRaModule;

import java.util.Locale;

/**
 * 语言操作类
 */
public class LanguageUtil {
    // 当前设备系统默认语言列表是否发生改变变化，false表示未改变，true表示改变
    public static boolean isDefaultLanguageListChanged = false;

    /**
     * 获取当前语言
     *
     * @return Language
     */
    public static SelvaRaModule.Language getCurrentLanguage() {
        // Only the bare ISO language code is compared, so region variants such as zh-TW or en-GB
        // map the same way as zh or en.
        String language = getLanguageStr();

        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(language)) {
            return SelvaRaModule.Language.S2I_LANGUAGE_ZH;
        } else if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(language)) {
            return SelvaRaModule.Language.S2I_LANGUAGE_EN;
        } else if (Locale.FRENCH.getLanguage().equalsIgnoreCase(language)) {
            return SelvaRaModule.Language.S2I_LANGUAGE_FR;
        } else if (Locale.GERMAN.getLanguage().equalsIgnoreCase(language)) {
            return SelvaRaModule.Language.S2I_LANGUAGE_DE;
        } else if (Locale.JAPAN.getLanguage().equalsIgnoreCase(language)) {
            // Locale.JAPAN contributes only its language code "ja", which maps to the JP constant.
            return SelvaRaModule.Language.S2I_LANGUAGE_JP;
        } else {
            // Any other code, for example "es" from a Spanish device, falls back to English.
            return SelvaRaModule.Language.S2I_LANGUAGE_EN;
        }
    }

    /**
     * 获取当前语言
     *
     * @return 语言标识：简体中文为：zh，英文为：en，法语：fr，德语：de，日语：ja
     */
    private static String getLanguageStr() {
        // When the config holds none of the five SDK language values, none of the checks below
        // match and the device locale decides.
        String localLanguage = GlobInfo.getConfigValue(GlobInfo.SDK_LANGUAGE, "");
        if (TextUtils.equals(localLanguage, GlobInfo.SDK_LANGUAGE_CH)) {
            return Locale.SIMPLIFIED_CHINESE.getLanguage();
        }
        if (TextUtils.equals(localLanguage, GlobInfo.SDK_LANGUAGE_EN)) {
            return Locale.ENGLISH.getLanguage();
        }
        if (TextUtils.equals(localLanguage, GlobInfo.SDK_LANGUAGE_FR)) {
            return Locale.FRANCE.getLanguage();
        }
        if (TextUtils.equals(localLanguage, GlobInfo.SDK_LANGUAGE_DE)) {
            return Locale.GERMANY.getLanguage();
        }
        if (TextUtils.equals(localLanguage, GlobInfo.SDK_LANGUAGE_JP)) {
            return Locale.JAPAN.getLanguage();
        }

        // Below API 24 there is only the single default locale. From API 24 on, the first entry of
        // the user's preferred-locale list is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Locale.getDefault().getLanguage();
        } else {
            return LocaleList.getDefault().get(0).getLanguage();
        }
    }

    public static boolean isCurrentChinese() {
        // True for any locale whose language code is "zh", whether it came from the config or from
        // the device.
        return Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(getLanguageStr());
    }
}
