/*
 * Detects a display cutout on API 28 and later from the decor view's root window insets, and sets
 * the window's cutout layout mode through its layout params.
 */
package com.selvara.util.notch

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi

/**
 * Android P version handling
 */
@RequiresApi(api = Build.VERSION_CODES.P)
internal class AndroidPNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        val displayCutout = window.decorView.rootWindowInsets
            ?.displayCutout
        // A cutout counts only when insets exist and at least one safe inset is nonzero; before
        // the view is attached, rootWindowInsets is null, giving false.
        return displayCutout != null && (
            displayCutout.safeInsetTop != 0 || displayCutout.safeInsetBottom != 0 ||
                displayCutout.safeInsetLeft != 0 || displayCutout.safeInsetRight != 0
            )
    }

    override fun extendIntoNotch(window: Window) {
        val attributes = window.attributes
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        // Reassigning attributes is what makes the window apply the changed mode.
        window.attributes = attributes
    }
}
