/*
 * Works through reflection on Huawei-specific code: hasNotch calls a static hasNotchInScreen
 * method, and extendIntoNotch clears a bit in the hwFlags field of the window's layout params. The
 * loaded class and field are cached in the companion object, which all instances share, so after
 * the first success the lookups are not repeated.
 */
package com.selvara.util.notch

import android.view.Window
import java.lang.reflect.Field

/**
 * Huawei notch
 */
internal class HuaweiNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        var result = false
        try {
            if (notchUtilClass == null) {
                notchUtilClass = window.context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            }
            val method = notchUtilClass!!.getMethod("hasNotchInScreen")
            // The method is static, so it is invoked with a null receiver; any reflection failure
            // leaves the result false.
            result = method.invoke(null) as Boolean
        } catch (e: Exception) {
        }
        return result
    }

    override fun extendIntoNotch(window: Window) {
        val layoutParams = window.attributes

        // Huawei notch, flag bit: 0x00010000
        try {
            if (hwFlagsField == null) {
                hwFlagsField = layoutParams.javaClass.getDeclaredField("hwFlags")
                hwFlagsField!!.isAccessible = true
            }
            // Any failure here is swallowed, and the flags stay as they were.
            val value = hwFlagsField!![layoutParams] as Int
            hwFlagsField!![layoutParams] = value and 0x00010000.inv() // Clear the flag bit
        } catch (e: Exception) {
        }
    }

    companion object {
        private var notchUtilClass: Class<*>? = null
        private var hwFlagsField: Field? = null
    }
}
