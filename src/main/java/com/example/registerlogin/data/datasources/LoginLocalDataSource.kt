/*
 * Declares local storage of saved credentials and the keep-connected flag, with credential reads
 * returning a Result instead of throwing.
 */
package com.example.registerlogin.data.datasources

import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.utils.Result

/**
 * CLASS USED TO GET DATA FROM LOCAL PREFERENCES
 */
interface LoginLocalDataSource {

    fun getCredentials(): Result<Credentials>

    fun saveCredentials(credentials: Credentials)

    fun keepConnected(): Boolean

    fun saveKeepConnected(keepConnected: Boolean)

    fun clearPrefs()
}
