/*
 * Detects a Vivo notch by calling a static isFeatureSupport(int) on a vendor feature class through
 * reflection, with a fixed mask. It extends into the notch by clearing the same window flags and
 * system UI flags as the Oppo strategy. The loaded class is cached in the companion object and
 * shared by all instances.
 */
package com.selvara.util.notch

import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Vivo notch
 */
internal class VivoNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        var result = false
        try {
            if (ftFeatureClass == null) {
                ftFeatureClass = window.context.classLoader.loadClass("android.util.FtFeature")
            }
            val method = ftFeatureClass!!.getMethod("isFeatureSupport", Int::class.javaPrimitiveType)
            // The method is static, so the class passed as the receiver is ignored; any failure
            // leaves the result false.
            result = method.invoke(ftFeatureClass, 0x00000020) as Boolean
        } catch (e: Exception) {
        }
        return result
    }

    override fun extendIntoNotch(window: Window) {
        // Vivo is the same as Oppo
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv() and
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
    }

    companion object {
        private var ftFeatureClass: Class<*>? = null
    }
}
