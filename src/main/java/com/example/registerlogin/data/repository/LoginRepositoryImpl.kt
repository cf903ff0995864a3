/*
 * Puts an in-memory credentials cache in front of LoginLocalDataSource. getInitState restores a
 * session only when keep-connected is set and the stored credentials read successfully.
 * areCredentialsOk resets prefs before accepting non-empty input and saves that input only when
 * the flag was already on.
 */
package com.example.registerlogin.data.repository

import com.lanvelor.registermail.R
import com.example.registerlogin.data.datasources.LoginLocalDataSource
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.utils.Result

import java.io.IOException

class LoginRepositoryImpl(private val loginLocalDataSource: LoginLocalDataSource) : LoginRepository {

    // in-memory cache of the loggedInUser object
    var credentials: Credentials? = null
        private set

    override fun getCredentials(): Result<Credentials> {

        // The cache takes priority over prefs; only getInitState or a successful areCredentialsOk
        // fills it.
        return if (credentials != null) {
            Result.Success(credentials!!)
        } else {
            val credentialsResult = loginLocalDataSource.getCredentials()
            if (credentialsResult is Result.Success) {
                Result.Success(credentialsResult.data)
            } else {
                // The data source's own error and its cause are dropped and replaced by a new
                // IOException.
                Result.Error(IOException(R.string.getCredentials_error.toString()))
            }
        }
    }

    // Returns the stored credentials when keep-connected is enabled and they are available.
    override fun getInitState(): Result<Credentials> {

        if (keepConnected()) {
            val getCredentialsResult = getCredentials()
            if (getCredentialsResult is Result.Success) {
                setLoggedInUser(getCredentialsResult.data)
                return Result.Success(getCredentialsResult.data)
            }
        }
        return Result.Error(Exception(R.string.getInitState_error.toString()))
    }

    override fun areCredentialsOk(credentials: Credentials): Result<Credentials> {
        try {
            // The flag is read before clearPrefs sets it to false, so the earlier choice is
            // written back below; if it was true, prefs briefly hold false, then the credentials
            // and true are saved again.
            val keepConnected = keepConnected()
            loginLocalDataSource.clearPrefs()
            // Only emptiness is checked, so an empty field returns Error after prefs have already
            // been cleared.
            return if (credentials.email.isNotEmpty() && credentials.password.isNotEmpty())   {
                // Without keep-connected the credentials stay blank in prefs and live only in the
                // cache.
                if (keepConnected)
                    loginLocalDataSource.saveCredentials(credentials)
                loginLocalDataSource.saveKeepConnected(keepConnected)
                setLoggedInUser(credentials)
                Result.Success(credentials)
            } else {
                Result.Error(IOException(R.string.login_field_error.toString()))
            }
        } catch (e: Exception) {
            return Result.Error(IOException(R.string.generic_error.toString(), e ) )
        }
    }

    override fun keepConnected(): Boolean {
        return loginLocalDataSource.keepConnected()
    }

    override fun switchKeepConnected(isChecked: Boolean) {
        loginLocalDataSource.saveKeepConnected(isChecked)
    }

    override fun clearPrefs() {
        loginLocalDataSource.clearPrefs()
    }

    private fun setLoggedInUser(personalCredentials: Credentials) {
        this.credentials = personalCredentials
    }
}
