package com.selvara.util.notch

import android.view.Window

/**
 * Notch compatibility strategy interface
 */
interface NotchStrategy {
    /**
     * NotchManager picks one implementation per process, by SDK level and ROM.
     */
    fun hasNotch(window: Window): Boolean
    fun extendIntoNotch(window: Window)
}
