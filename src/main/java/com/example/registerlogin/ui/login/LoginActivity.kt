/*
 * Drives a login screen by wiring the email and password fields, the login button, the
 * keep-connected switch and the recovery link to a LoginViewModel built over shared preferences,
 * then reacting to that view model's form-state and result LiveData. Every edit sends the trimmed
 * email and raw password to loginDataChanged, and the resulting form state sets or clears the
 * field errors. Pressing login calls login, and a success result fetches the stored credentials
 * and opens HomeActivity with them. Launch extras can prefill the email, clear preferences after
 * logout, or clear them and show an error dialog.
 */
package com.example.registerlogin.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanvelor.registermail.R
import com.example.registerlogin.data.constants.Constants
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.prefsstore.PrefsStoreImpl
import com.example.registerlogin.data.utils.Result
import com.example.registerlogin.ui.home.HomeActivity
import com.example.registerlogin.ui.login.viewmodel.LoginViewModel
import com.example.registerlogin.ui.login.viewmodel.LoginViewModelFactory
import com.example.registerlogin.ui.login.viewmodel.states.LoginFormState
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.system.exitProcess

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any observer or listener is registered, so every callback below
     * can use it.
     */
    private lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // setDefaultNightMode applies app-wide, so this forces the light theme on every activity,
        // not only this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        //Shared preferences
        val sharedPrefs = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        // Handed to the factory so the view model reads and writes the keep-connected flag and
        // credentials through these preferences.
        val sharedPrefsStore = PrefsStoreImpl(sharedPrefs)

        val email = findViewById<TextInputEditText>(R.id.ed_mail_text)
        val password = findViewById<TextInputEditText>(R.id.ed_password_text)
        val login = findViewById<Button>(R.id.btn_login)
        val emailWrapper = findViewById<TextInputLayout>(R.id.ed_mail)
        val passwordWrapper = findViewById<TextInputLayout>(R.id.ed_password)
        val switchKeepConnected = findViewById<SwitchCompat>(R.id.sw_keepConnected)
        val tvRecoveryPassword = findViewById<TextView>(R.id.tv_forgottenPassword)

        //Login screen ViewModel
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory(sharedPrefsStore)).get(LoginViewModel::class.java)

        // The email end icon is shown only while the email has no error, and each field's error
        // text is cleared as soon as its error in the state is null.
        loginViewModel.loginFormState.observe(this@LoginActivity, Observer<LoginFormState> {
            val loginState = it ?: return@Observer

            when {
                loginState.emailError != null -> {
                    emailWrapper.isEndIconVisible = false
                    emailWrapper.error = getString(loginState.emailError)
                }
                else -> {
                    emailWrapper.error = null
                    emailWrapper.isEndIconVisible = true
                }
            }
            when {
                loginState.passwordError != null -> passwordWrapper.error = getString(loginState.passwordError)
                else -> passwordWrapper.error = null
            }
        })

        // A result with neither success nor error does nothing beyond the log line.
        loginViewModel.loginResult.observe(this@LoginActivity, Observer {
            val loginResult = it ?: return@Observer
            Log.d("LOGIN", "${loginResult.success} ${loginResult.logout} ${loginResult.error}")
            if (loginResult.success != null) { //SUCCESS
                tryToLogin()
            } else if (loginResult.error != null) { //ERROR
                val screenState = loginViewModel.loginFormState.value
                // Reports which fields currently fail validation; for example, a state with an
                // emailError and no passwordError gives loginFailed(true, false), while a null
                // state gives (false, false).
                loginViewModel.loginFailed(screenState?.emailError != null, screenState?.passwordError != null)
                showLoginFailed(loginResult.error)
            }
        })

        // The email is trimmed but the password is not, so spaces in the password count towards
        // validation and login.
        email.afterTextChanged {
            loginViewModel.loginDataChanged(
                email.text.toString().trim(),
                password.text.toString()
            )
        }

        password.apply {
            afterTextChanged {
                loginViewModel.loginDataChanged(
                    email.text.toString().trim(),
                    password.text.toString()
                )
            }

            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // action handling still runs.
            setOnEditorActionListener { _, _, _ ->
                false
            }

            login.setOnClickListener {
                loginViewModel.login(email.text.toString().trim(), password.text.toString())
            }
        }

        // Keep user logged in
        switchKeepConnected.setOnClickListener {
            loginViewModel.setKeepConnected(switchKeepConnected.isChecked)
        }

        // Recovery password view logic
        tvRecoveryPassword.setOnClickListener { openRecoveryPasswordPage() }

        // Hidden until the first form state without an email error arrives.
        emailWrapper.isEndIconVisible = false

        // Setting isChecked in code does not fire the click listener, so this restores the stored
        // value without writing it back.
        switchKeepConnected.isChecked = loginViewModel.keepConnected()

        //When logout go to login
        intent.extras?.get(Constants.EXTRA_CREDENTIALS)?.let {
            // The text watchers are already attached, so this prefill also triggers
            // loginDataChanged and validates the email.
            email.setText((it as Credentials).email)
        }

        // getBoolean yields false when the key is absent, so preferences are cleared only when the
        // extra is explicitly true.
        intent.extras?.getBoolean(Constants.EXTRA_LOGOUT)?.let {
            if (it) {
                loginViewModel.clearPrefs()
            }
        }

        intent.extras?.getBoolean(Constants.EXTRA_LOGIN_ERROR)?.let {
            if (it) {
                // Preferences are cleared before the dialog is shown, so a failed session is not
                // kept.
                loginViewModel.clearPrefs()
                openErrorDialog()
            }
        }
    }

    private fun showLoginFailed(@StringRes errorString: Int) {
        // errorString is a string resource id, which makeText resolves itself.
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_LONG).show()
    }

    private fun tryToLogin() {
        val intentHome = Intent(this@LoginActivity, HomeActivity::class.java)

        val credentials = loginViewModel.getCredentials()
        // Navigation happens only when the stored credentials load as Result.Success; any other
        // result leaves the user on this screen with no message.
        if(credentials is Result.Success) {
            intentHome.putExtra(Constants.EXTRA_CREDENTIALS, credentials.data)
            startActivity(intentHome)
        }
    }

    private fun openRecoveryPasswordPage() {
        val webPage = Uri.parse("https://www.mailprovider.example/assistenza/password-email/")
        val intent = Intent(Intent.ACTION_VIEW, webPage)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Sends the task to the background and then ends the whole process with status 0, instead
        // of the default back navigation.
        moveTaskToBack(true)
        exitProcess(0)
    }

    private fun openErrorDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        // Being non-cancelable, the dialog ignores back presses and outside touches; only the OK
        // button closes it.
        dialogBuilder.setMessage(getString(R.string.login_error_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK)) { dialog, _ -> dialog.cancel() }

        val alert = dialogBuilder.create()
        alert.setTitle(getString(R.string.app_name))
        alert.show()
    }
}

/**
 * Calls afterTextChanged with the new text after each change of the field.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Each call adds another watcher, so calling it twice on one field runs both callbacks on
    // every change.
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
