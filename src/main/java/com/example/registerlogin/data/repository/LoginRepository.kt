/*
 * Declares login operations: reading stored credentials, restoring a kept session at start,
 * checking new input, and managing the keep-connected flag and prefs.
 */
package com.example.registerlogin.data.repository

import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.utils.Result

interface LoginRepository {

    fun getCredentials(): Result<Credentials>

    fun getInitState(): Result<Credentials>

    fun areCredentialsOk(credentials: Credentials): Result<Credentials>

    fun keepConnected(): Boolean

    fun switchKeepConnected(isChecked: Boolean)

    fun clearPrefs()
}
