/*
 * Detects a Flyme notch by reading a vendor feature flag through reflection, then checking a
 * global setting; extendIntoNotch clears one bit of the decor view's system UI visibility.
 */
package com.selvara.util.notch

import android.provider.Settings
import android.view.Window

/**
 * Meizu notch
 */
internal class FlymeNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        var isFringeDevice = false
        try {
            val flymeFeature = Class.forName("flyme.config.FlymeFeature")
            val field = flymeFeature.getDeclaredField("IS_FRINGE_DEVICE")
            // A missing class or field is swallowed and leaves isFringeDevice false.
            isFringeDevice = field[null] as Boolean
        } catch (e: Exception) {
        }
        if (isFringeDevice) {
            // A setting of 1 reports no notch; an absent setting defaults to 0 and counts as a
            // notch.
            return Settings.Global.getInt(
                window.context.contentResolver,
                "mz_fringe_hide", 0
            ) != 1
        }
        return false
    }

    override fun extendIntoNotch(window: Window) {
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and 0x80.inv()
    }
}
