/*
 * Validates login input and reports the outcome through two LiveData streams: form state carries
 * per-field error string ids and a validity flag, while the login result carries either a general
 * error id or the signed-in user's email. login checks both fields locally first and only calls
 * the repository when both pass, so invalid input never reaches it. The remaining public methods
 * pass preference calls through to the repository. Every update assigns value, so these methods
 * must be called on the main thread.
 */
package com.example.registerlogin.ui.login.viewmodel

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanvelor.registermail.R
import com.example.registerlogin.data.constants.Constants
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.model.LoggedInUserView
import com.example.registerlogin.data.model.LoginResult
import com.example.registerlogin.data.repository.LoginRepository
import com.example.registerlogin.data.utils.Result
import com.example.registerlogin.ui.login.viewmodel.states.LoginFormState

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    /**
     * Mutable backing fields stay private, and observers only get the read-only LiveData views
     * below them.
     */
    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    private val _loginFormState = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginFormState

    fun loginDataChanged(email: String, password: String) {
        if (!isEmailValid(email)) {
            _loginFormState.value = LoginFormState(emailError = R.string.login_email_error)
        } else {
            _loginFormState.value = LoginFormState(isDataValid = true)
        }
    }

    fun login(email: String, password: String) {
        val emailIsNotOk = !isEmailValid(email)
        val passwordIsNotOk = !isPasswordValid(password)
        if (emailIsNotOk || passwordIsNotOk) {
            // The both-invalid branch must be tested first, since either single-field branch would
            // also match that case.
            when {
                emailIsNotOk && passwordIsNotOk -> {
                    _loginFormState.value = LoginFormState(
                        emailError = R.string.login_email_error,
                        passwordError = R.string.login_password_error
                    )
                    _loginResult.value =
                        LoginResult(error = R.string.login_email_password_incorrect)
                }
                emailIsNotOk -> {
                    _loginFormState.value = LoginFormState(emailError = R.string.login_email_error)
                    _loginResult.value = LoginResult(error = R.string.login_invalid_email)
                }
                passwordIsNotOk -> {
                    _loginFormState.value =
                        LoginFormState(passwordError = R.string.login_password_error)
                    _loginResult.value = LoginResult(error = R.string.login_invalid_password)
                }
            }
        } else {
            val credentials = Credentials(email, password)
            // On Success the form is marked valid and the result holds the email from the returned
            // data.
            when (val result = loginRepository.areCredentialsOk(credentials)) {
                is Result.Success -> {
                    _loginFormState.value = LoginFormState(isDataValid = true)
                    _loginResult.value = LoginResult(success = LoggedInUserView(result.data.email))
                }
                is Result.Error -> {
                    // Form state is not updated on failure, so the previous form state stays
                    // visible.
                    _loginResult.value = LoginResult(error = R.string.login_failed)
                }
            }
        }
    }

    fun getCredentials() = loginRepository.getCredentials()
    fun keepConnected() = loginRepository.keepConnected()
    fun setKeepConnected(isChecked: Boolean) =
        loginRepository.switchKeepConnected(isChecked)

    fun clearPrefs() = loginRepository.clearPrefs()

    /**
     * Permet de gérer les erreurs en local.
     */
    fun loginFailed(emailError: Boolean?, passwordError: Boolean?) {
        // A null flag counts as no error, so its message id becomes null.
        val emailIsNotOk = emailError == true
        val passwordIsNotOk = passwordError == true
        val emailErrorId = if (emailIsNotOk) R.string.login_email_password_incorrect else null
        val passwordErrorId = if (passwordIsNotOk) R.string.login_password_error else null
        _loginFormState.value = LoginFormState(emailErrorId, passwordErrorId)
    }

    // Email format check
    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // Accepts passwords of at least 4 characters, or an empty one
    private fun isPasswordValid(password: String): Boolean {
        // An empty password passes, so a valid email with an empty password still reaches the
        // repository.
        return password.length >= Constants.REGISTER_LOGIN_MIN_CHAR_PASSWORD || password.isEmpty()
    }
}
