/*
 * Detects a MIUI notch from the ro.miui.notch system property, and calls Window.clearExtraFlags by
 * reflection to clear three extra flags combined into one mask.
 */
package com.selvara.util.notch

import android.view.Window
import java.lang.reflect.Method

/**
 * Xiaomi notch
 */
internal class MiuiNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        var result = false
        try {
            // Only the exact value "1" counts; a missing property yields null, so the result is
            // false.
            result = "1" == SystemProperties.getProperty("ro.miui.notch", null)
        } catch (e: Exception) {
        }
        return result
    }

    override fun extendIntoNotch(window: Window) {
        try {
            val method: Method = Window::class.java.getMethod("clearExtraFlags", Int::class.javaPrimitiveType)
            method.invoke(window, 0x00000100 or 0x00000200 or 0x00000400) // Flags for notch
        } catch (e: Exception) {
        }
    }
}
