/*
 * Holds the fixed strings and limits shared by the login flow: the web page loaded for sign-in,
 * the password recovery page, the minimum password length, and the keys used for preferences and
 * intent extras.
 */
package com.example.registerlogin.data.constants

sealed class Constants {

    companion object {
        internal const val REGISTER_LOGIN = "https://webmail.mailhost.example/"
        internal const val REGISTER_RECOVER_PASSWORD = "https://www.provider.example/assistenza/password-email/"
        internal const val REGISTER_LOGIN_MIN_CHAR_PASSWORD = 4
        internal const val PREFS_NAME = "REGISTER_SHARED_PREFS"
        internal const val PREFS_CREDENTIALS_EMAIL = "EMAIL"
        internal const val PREFS_CREDENTIALS_PASSWORD = "PASSWORD"
        internal const val PREFS_KEEP_CONNECTED = "KEEP"
        const val EXTRA_LOGIN_ERROR = "LOGIN_ERROR"
        const val EXTRA_CREDENTIALS = "INTENT_EXTRA_CREDENTIALS"
        const val EXTRA_LOGOUT = "LOGOUT"
    }
}
