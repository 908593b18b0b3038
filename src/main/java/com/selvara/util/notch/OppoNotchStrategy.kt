/*
 * Detects an Oppo notch through a package manager system feature; extendIntoNotch clears the
 * fullscreen and translucent status window flags and removes layout-fullscreen and layout-stable
 * from the decor view's system UI visibility.
 */
package com.selvara.util.notch

import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Oppo mobile phone notch
 */
internal class OppoNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        var result = false
        try {
            // Any exception during the lookup leaves the result false.
            result = window.context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
        } catch (e: Exception) {
        }
        return result
    }

    override fun extendIntoNotch(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv() and
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
    }
}
