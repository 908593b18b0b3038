package com.selvara.util.notch

import android.os.Build

/**
 * Tells which vendor ROM the device runs, from its system properties and build fields
 */
object RomDetector {
    fun isMiui(): Boolean = hasProperty("ro.miui.ui.version.name")

    fun isHuawei(): Boolean = hasProperty("ro.build.version.emui") || "HUAWEI".equals(Build.MANUFACTURER, true)

    fun isOppo(): Boolean = hasProperty("ro.build.version.opporom") || "OPPO".equals(Build.MANUFACTURER, true)

    fun isVivo(): Boolean = hasProperty("ro.vivo.os.version") || "vivo".equals(Build.MANUFACTURER, true)

    fun isFlyme(): Boolean = Build.DISPLAY?.contains("Flyme", true) == true

    /**
     * Other vendors that declare their notch through the framework's "config_screen_has_notch" flag.
     */
    fun isOtherRom(): Boolean = OtherRomNotchStrategy.notchFlagId() != 0

    private fun hasProperty(key: String): Boolean = !SystemProperties.getProperty(key, null).isNullOrEmpty()
}
