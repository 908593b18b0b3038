/*
 * Fallback strategy that reports no notch and leaves the window untouched.
 */
package com.selvara.util.notch

import android.view.Window

internal class DefaultNotchStrategy : NotchStrategy {
    override fun hasNotch(window: Window): Boolean {
        return false
    }

    override fun extendIntoNotch(window: Window) {}
}
