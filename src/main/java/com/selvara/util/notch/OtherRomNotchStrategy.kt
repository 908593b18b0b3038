/*
 * Reports a notch from the framework boolean resource config_screen_has_notch, treating a missing
 * resource (id 0) as no notch, and lets the window draw into the notch by laying it out without
 * limits.
 */
package com.selvara.util.notch

import android.content.res.Resources
import android.view.Window
import android.view.WindowManager

/**
 * Notch of other vendors, read from the framework's "config_screen_has_notch" flag
 */
internal class OtherRomNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        val id = notchFlagId()
        return id != 0 && Resources.getSystem().getBoolean(id)
    }

    override fun extendIntoNotch(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    companion object {
        fun notchFlagId(): Int = Resources.getSystem().getIdentifier("config_screen_has_notch", "bool", "android")
    }
}
