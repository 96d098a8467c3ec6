/*
 * Reads and writes values in one private SharedPreferences file named "ant_poly". Every method
 * opens that same file by name, so a value stored by putValue can be read through getPrefs or
 * getBoolean.
 */
package com.cytaren.poly.util

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("ant_poly", Context.MODE_PRIVATE)
    }

    /**
     * Stores at most one value under key, taking the first non-null argument in the order Boolean,
     * Int, String, Long. For example, intValue = 3 with stringValue = "a" writes only the Int, and
     * passing none applies an empty edit.
     */
    fun putValue(context: Context, key: String, boolValue: Boolean? = null, intValue: Int? = null, stringValue: String? = null, longValue: Long? = null) {
        val editor = context.getSharedPreferences("ant_poly", Context.MODE_PRIVATE).edit()
        if (boolValue != null) {
            editor.putBoolean(key, boolValue)
        } else if (intValue != null) {
            editor.putInt(key, intValue)
        } else if (stringValue != null) {
            editor.putString(key, stringValue)
        } else if (longValue != null) {
            editor.putLong(key, longValue)
        }
        editor.apply()
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        val prefs = context.getSharedPreferences("ant_poly", Context.MODE_PRIVATE)
        return prefs.getBoolean(key, defaultValue)
    }
}
