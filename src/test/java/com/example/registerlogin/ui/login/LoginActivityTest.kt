/*
 * Robolectric tests that drive LoginActivity through its real views and the shared preferences
 * file that the store reads. Each test types into the fields and clicks login through the login
 * helper, then reads the toast, the field errors, the stored keys or the next started activity.
 * The outcome is a toast, a field error or a start of HomeActivity with the typed credentials, and
 * the keep-connected switch decides what is written for the next launch. Extras from HomeActivity
 * prefill the email, clear any stored login and may show an error dialog.
 */
package com.example.registerlogin.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.ui.home.HomeActivity
import com.google.android.material.textfield.TextInputLayout
import com.lanvelor.registermail.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same file and keys that HomeActivity reads at launch.
     */
    private val prefs = app.getSharedPreferences("REGISTER_SHARED_PREFS", 0)

    private fun open(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Fills both fields and presses the button, as a user would.
     */
    private fun LoginActivity.login(email: String, password: String) {
        findViewById<TextView>(R.id.ed_mail_text).text = email
        findViewById<TextView>(R.id.ed_password_text).text = password
        findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun emailIsCheckedWhileTyping() {
        val activity = open()
        val mail = activity.findViewById<TextInputLayout>(R.id.ed_mail)
        val field = activity.findViewById<TextView>(R.id.ed_mail_text)

        // An invalid address sets the layout error at once and hides the end icon; a valid one
        // clears the error and shows it.
        field.text = "not-an-email"
        assertEquals(app.getString(R.string.login_email_error), mail.error)
        assertFalse(mail.isEndIconVisible)

        field.text = "user@mail.example"
        assertNull(mail.error)
        assertTrue(mail.isEndIconVisible)
    }

    @Test
    fun badInputIsRefusedWithItsMessage() {
        val activity = open()
        // Each row pairs input with its toast. A bad email, a three-character password, both
        // together, and an empty password each give a different message.
        val cases = listOf(
            Triple("not-an-email", "secret", R.string.login_invalid_email),
            Triple("user@mail.example", "abc", R.string.login_invalid_password),
            Triple("not-an-email", "abc", R.string.login_email_password_incorrect),
            Triple("user@mail.example", "", R.string.login_failed)
        )
        for ((email, password, message) in cases) {
            activity.login(email, password)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // A short password also marks the password field itself.
        activity.login("user@mail.example", "abc")
        assertEquals(
            app.getString(R.string.login_password_error),
            activity.findViewById<TextInputLayout>(R.id.ed_password).error
        )
        // No attempt in the list reached HomeActivity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun goodInputStartsHomeWithTheCredentials() {
        val activity = open()
        activity.login("user@mail.example", "secret")

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // Data class equality compares the email and password of the extra.
        assertEquals(Credentials("user@mail.example", "secret"), next.getSerializableExtra("INTENT_EXTRA_CREDENTIALS"))
    }

    @Test
    fun keepConnectedStoresTheLoginForTheNextLaunch() {
        // A stored KEEP of true must come back as a checked switch.
        prefs.edit().putBoolean("KEEP", true).commit()
        val activity = open()
        val switch = activity.findViewById<SwitchCompat>(R.id.sw_keepConnected)
        assertTrue(switch.isChecked)

        switch.performClick()
        // Each switch change is written at once, before any login.
        assertFalse(prefs.getBoolean("KEEP", true))
        activity.login("user@mail.example", "secret")
        // Logging in while keep-connected is off stores an empty email, not the typed one.
        assertEquals("", prefs.getString("EMAIL", null))

        switch.performClick()
        activity.login("user@mail.example", "secret")
        // With the switch on again, the login stores the flag and the password.
        assertTrue(prefs.getBoolean("KEEP", false))
        assertEquals("secret", prefs.getString("PASSWORD", null))

        // A bare launch of HomeActivity now uses the stored login. It does not go back to
        // LoginActivity and loads the start page.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertNotEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
        assertEquals("https://inbox.example/", shadowOf(home.findViewById<android.webkit.WebView>(R.id.webview_main)).lastLoadedUrl)
    }

    @Test
    fun forgottenPasswordOpensTheRecoveryPage() {
        val activity = open()
        activity.findViewById<TextView>(R.id.tv_forgottenPassword).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://www.mailprovider.example/assistenza/password-email/"), next.data)
    }

    @Test
    fun extrasFillTheEmailClearTheStoreAndShowTheError() {
        // A stale stored login, which the extras below must clear.
        prefs.edit().putBoolean("KEEP", true).putString("EMAIL", "old@mail.example").commit()
        val activity = open(
            Intent(app, LoginActivity::class.java)
                .putExtra("INTENT_EXTRA_CREDENTIALS", Credentials("user@mail.example", "secret"))
                .putExtra("LOGIN_ERROR", true)
        )
        assertEquals("user@mail.example", activity.findViewById<TextView>(R.id.ed_mail_text).text.toString())
        assertFalse(prefs.getBoolean("KEEP", true))
        // The shown email comes from the extra, while the stored one is emptied and KEEP turned
        // off.
        assertEquals("", prefs.getString("EMAIL", null))

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.app_name), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        assertEquals(app.getString(R.string.login_error_dialog_message), dialog.findViewById<TextView>(android.R.id.message)?.text)
        // The positive button only dismisses the dialog; the looper idle lets the dismissal
        // finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        prefs.edit().putBoolean("KEEP", true).commit()
        // A LOGOUT extra alone also turns KEEP off.
        open(Intent(app, LoginActivity::class.java).putExtra("LOGOUT", true))
        assertFalse(prefs.getBoolean("KEEP", true))
    }
}
