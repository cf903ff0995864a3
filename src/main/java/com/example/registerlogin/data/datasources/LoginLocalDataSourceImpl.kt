/*
 * Stores login credentials and the keep-connected flag through a PrefsStore, under the keys from
 * Constants. Credential reads become a Success only when both email and password come back
 * non-null, and any exception while reading becomes an Error wrapping it. Clearing resets the flag
 * to false and blanks both strings rather than removing the keys.
 */
package com.example.registerlogin.data.datasources

import com.lanvelor.registermail.R
import com.example.registerlogin.data.constants.Constants.Companion.PREFS_CREDENTIALS_EMAIL
import com.example.registerlogin.data.constants.Constants.Companion.PREFS_CREDENTIALS_PASSWORD
import com.example.registerlogin.data.constants.Constants.Companion.PREFS_KEEP_CONNECTED
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.prefsstore.PrefsStore
import com.example.registerlogin.data.utils.Result

import java.io.IOException

class LoginLocalDataSourceImpl(private val preferencesStore: PrefsStore) : LoginLocalDataSource {

    /**
     * With PrefsStoreImpl an unset key reads as false, so nothing is kept connected until the flag
     * is saved.
     */
    override fun keepConnected(): Boolean =preferencesStore.getValueBoolean(PREFS_KEEP_CONNECTED)


    /**
     * GET CREDENTIALS FROM PREFS
     */
    override fun getCredentials(): Result<Credentials> {
        return try {
            val email = preferencesStore.getValueString(PREFS_CREDENTIALS_EMAIL)
            val password = preferencesStore.getValueString(PREFS_CREDENTIALS_PASSWORD)
            // After clearPrefs both values are empty strings, not null, so this check still yields
            // Success holding empty credentials.
            if (email != null && password != null){
                Result.Success(Credentials(email, password))
            } else {
                Result.Error(IOException(R.string.getCredentials_error.toString()))
            }
        } catch (e: Throwable) {
            Result.Error(IOException(R.string.getCredentials_error.toString(), e))
        }
    }

    /**
     * SAVE CREDENTIALS TO PREFS
     */
    override fun saveCredentials(credentials: Credentials) {
        preferencesStore.save(PREFS_CREDENTIALS_EMAIL, credentials.email)
        preferencesStore.save(PREFS_CREDENTIALS_PASSWORD, credentials.password)
    }

    /**
     * SAVE KEEP BOOLEAN VALUE TO PREFS
     */
    override fun saveKeepConnected(keepConnected: Boolean) {
        preferencesStore.save(PREFS_KEEP_CONNECTED, keepConnected)
    }

    /**
     * CLEAR ALL PREFS
     */
    override fun clearPrefs() {
        // Keys are overwritten rather than removed, so later reads see empty values instead of a
        // missing key.
        preferencesStore.save(PREFS_KEEP_CONNECTED, false)
        preferencesStore.save(PREFS_CREDENTIALS_EMAIL, "")
        preferencesStore.save(PREFS_CREDENTIALS_PASSWORD, "")
    }
}
