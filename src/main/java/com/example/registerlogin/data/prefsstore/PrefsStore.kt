/*
 * Declares key-value storage of strings and booleans used by the login data source.
 */
package com.example.registerlogin.data.prefsstore

interface PrefsStore {

    fun save(key: String, value: String)

    fun save(key: String, value: Boolean)

    fun getValueString(key: String): String?

    fun getValueBoolean(key: String): Boolean
}
