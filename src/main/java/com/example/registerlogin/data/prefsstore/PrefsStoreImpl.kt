/*
 * Implements the store on SharedPreferences, writing each value through its own editor; unset
 * strings read as null and unset booleans as false.
 */
package com.example.registerlogin.data.prefsstore

import android.content.SharedPreferences

/**
 * Class based on SharedPreferences
 */
class PrefsStoreImpl(private val prefsStore: SharedPreferences) : PrefsStore {

    override fun save(key: String, value: String) {
        prefsStore.edit().apply {
            putString(key, value)
            // apply updates memory at once and persists to disk in the background.
            apply()
        }
    }

    override fun save(key: String, value: Boolean) {
        prefsStore.edit().apply {
            putBoolean(key, value)
            apply()
        }
    }

    override fun getValueString(key: String): String? {
        return prefsStore.getString(key, null)
    }

    override fun getValueBoolean(key: String): Boolean {
        return prefsStore.getBoolean(key, false)
    }
}
