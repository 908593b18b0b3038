/*
 * Picks one NotchStrategy lazily on the first call and delegates both public methods to it. Below
 * API 26 and from API 28 on, only the SDK level decides; on API 26 and 27 the ROM checks run in
 * order, the first match wins, and the default strategy is the fallback.
 */
package com.selvara.util.notch

import android.os.Build
import android.view.Window

/**
 * Compatibility utility for screen cutout
 */
object NotchManager {
    /**
     * Set once by init and never reset, so the chosen strategy lasts for the process lifetime.
     */
    private var strategy: NotchStrategy? = null
    fun extendIntoNotch(window: Window) {
        init()
        strategy!!.extendIntoNotch(window)
    }

    fun hasNotch(window: Window): Boolean {
        init()
        return strategy!!.hasNotch(window)
    }

    private fun init() {
        if (strategy != null) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            strategy = DefaultNotchStrategy()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android P begins to provide screen cutout filling API
            strategy = AndroidPNotchStrategy()
        } else if (RomDetector.isMiui()) {
            strategy = MiuiNotchStrategy()
        } else if (RomDetector.isHuawei()) {
            strategy = HuaweiNotchStrategy()
        } else if (RomDetector.isOppo()) {
            strategy = OppoNotchStrategy()
        } else if (RomDetector.isVivo()) {
            strategy = VivoNotchStrategy()
        } else if (RomDetector.isFlyme()) {
            strategy = FlymeNotchStrategy()
        } else {
            strategy = if (RomDetector.isOtherRom()) {
                OtherRomNotchStrategy()
            } else {
                DefaultNotchStrategy()
            }
        }
    }
}
