/*
 * Resolves android.os.SystemProperties.get(String) by reflection once, when the object is
 * initialized. getProperty returns the trimmed property value or the caller's default. If the
 * class or the method can't be found, the cached method is null and every lookup returns the
 * default.
 */
package com.selvara.util.notch

import java.lang.reflect.Method

/**
 * Utility class for obtaining system properties
 */
object SystemProperties {
    private val getPropertyMethod: Method? = findGetMethod(loadClassByName("android.os.SystemProperties"))
    private fun loadClassByName(className: String): Class<*>? {
        var objectClass: Class<*>? = null
        try {
            // If Class.forName fails, the system class loader is tried next; if both fail, the
            // result is null.
            objectClass = Class.forName(className)
        } catch (e: ClassNotFoundException) {
            try {
                objectClass = ClassLoader.getSystemClassLoader().loadClass(className)
            } catch (ignored: ClassNotFoundException) {
            }
        }
        return objectClass
    }

    private fun findGetMethod(clazz: Class<*>?): Method? {
        var method: Method? = null
        if (clazz != null) {
            try {
                method = clazz.getMethod("get", String::class.java)
            } catch (e: Exception) {
            }
        }
        return method
    }

    fun getProperty(key: String, value: String?): String? {
        var result = value
        try {
            val porName = getPropertyMethod!!.invoke(null, key) as? String
            // A blank or null value keeps the default; for example, " 1 " returns "1". A null
            // cached method throws above, and the exception is caught.
            if (!porName?.trim().isNullOrEmpty()) {
                result = porName!!.trim()
            }
        } catch (e: Exception) {
        }
        return result
    }
}
