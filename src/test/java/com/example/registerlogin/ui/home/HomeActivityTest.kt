/*
 * Robolectric tests that drive HomeActivity through its web view. The private getters read the
 * client and the HTMLOUT interface off the live web view. start() replaces the activity, so the
 * getters always follow the latest one. Pages are simulated by calling the JavaScript interface
 * directly and then idling the main looper, so the posted outcome lands before the assertions. The
 * outcome is either a visible inbox or a return to LoginActivity with the error flag and the same
 * credentials.
 */
package com.example.registerlogin.ui.home

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.webview.RegisterWebViewClient
import com.example.registerlogin.ui.home.viewmodel.HomeViewModel
import com.example.registerlogin.ui.login.LoginActivity
import com.lanvelor.registermail.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The double quote in the password checks the escaping of the injected script.
     */
    private val credentials = Credentials("user@mail.example", "pa\"ss")
    /**
     * A page carrying this alert counts as a failed login.
     */
    private val errorPage = "<div id=\"error-alert\" role=\"alert\" style=\"display: block;\">Wrong</div>"
    /**
     * A page carrying these two meta tags counts as a signed-in inbox.
     */
    private val inboxPage = "<meta name=\"google\" value=\"notranslate\"><meta name=\"robots\" content=\"noindex, nofollow\">"

    private lateinit var activity: HomeActivity
    /**
     * Getters rather than stored values, so they re-read the views after start() builds a new
     * activity.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webview_main)
    private val client get() = shadowOf(webView).webViewClient as RegisterWebViewClient
    private val page get() = shadowOf(webView).getJavascriptInterface("HTMLOUT") as HomeViewModel.MyJavascriptInterface

    /**
     * By default the activity gets the test credentials; other tests pass a launcher intent or a
     * bare intent.
     */
    private fun start(intent: Intent = Intent(app, HomeActivity::class.java).putExtra("INTENT_EXTRA_CREDENTIALS", credentials)) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    private fun pageSays(html: String?) {
        page.processHTML(html)
        // Runs the work the interface posted, so visibility and started activities are settled
        // before checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertBackToLoginWithError() {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("LOGIN_ERROR", false))
        // The credentials must come back unchanged so the login screen can refill the email.
        assertEquals(credentials, next.getSerializableExtra("INTENT_EXTRA_CREDENTIALS"))
    }

    @Test
    fun launcherWithNothingStoredOpensLogin() {
        // No extras and nothing stored in the preferences.
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // A default of true makes an absent extra fail, so both flags must be present and false.
        assertFalse(next.getBooleanExtra("LOGOUT", true))
        assertFalse(next.getBooleanExtra("LOGIN_ERROR", true))
    }

    @Test
    fun startWithCredentialsLoadsTheWebmail() {
        start()

        // The splash logo is animating while the page loads.
        assertNotNull(activity.findViewById<ImageView>(R.id.img_splash_logo).animation)
        val cookies = CookieManager.getInstance().getCookie("https://inbox.example/")
        // The cookie string is the failure message, to show what was actually set.
        assertTrue(cookies, cookies.contains("DEVICE=android") && cookies.contains("DEV_API=35"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(page)
        assertNotNull(client)
        assertEquals("https://inbox.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loginPageIsFilledAndSubmittedUntilTheOutcomeIsKnown() {
        start()
        client.onPageFinished(webView, "https://inbox.example/")

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("HTMLOUT.processHTML(document.documentElement.outerHTML)"))
        // Both values appear as quoted literals; the password's quote is escaped.
        assertTrue(script, script.contains("\"user@mail.example\"") && script.contains("\"pa\\\"ss\""))
        assertTrue(script, script.contains("requestSubmit()"))

        pageSays(inboxPage)
        // A marker script is run directly. If the next page finish evaluated anything, the last
        // script would no longer be the marker.
        webView.evaluateJavascript("before", null)
        client.onPageFinished(webView, "https://inbox.example/")
        assertEquals("before", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun pageOutcomeShowsTheWebmailOrSendsBackToLogin() {
        start()
        // A page with neither marker keeps the web view hidden and starts nothing.
        pageSays("<html>loading</html>")
        assertEquals(View.GONE, webView.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        pageSays(inboxPage)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)

        // A fresh activity, since the previous one already reached its outcome.
        start()
        pageSays(errorPage)
        assertBackToLoginWithError()
    }

    @Test
    fun launchWithStoredLoginUsesIt() {
        // KEEP set to true together with both values is a stored login. The intent below carries
        // no credentials.
        app.getSharedPreferences("REGISTER_SHARED_PREFS", 0).edit()
            .putBoolean("KEEP", true).putString("EMAIL", "kept@mail.example").putString("PASSWORD", "kept").commit()
        start(Intent(app, HomeActivity::class.java))

        assertEquals("https://inbox.example/", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "https://inbox.example/")
        // The stored email, not an extra, is what gets typed into the form.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"kept@mail.example\""))
    }

    @Test
    fun externalLinkOpensOutside() {
        start()
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/story"))

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        // The link leaves the web view as a view intent for the same address.
        assertEquals(Uri.parse("https://news.example/story"), next.data)
    }

    @Test
    fun pageThatFailsDuringLoginIsALoginError() {
        start()
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "unreachable", "https://inbox.example/")
        shadowOf(Looper.getMainLooper()).idle()
        assertBackToLoginWithError()
    }

    @Test
    fun fileInputGetsThePickedFileAfterThePermission() {
        start()
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Opening the chooser first asks for the read permission, which Robolectric records as an
        // activity for result. The helper then answers that request with the given grant result.
        fun tapFileInputAndAnswer(permission: Int) {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked += it }, params)
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(permission)))
        }
        tapFileInputAndAnswer(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permission_negated_error), ShadowToast.getTextOfLatestToast())
        // A refusal shows a toast and still answers the page's callback with null, once.
        assertEquals(listOf(null), picked)

        // After a grant, a chooser intent is started. Its result is delivered with the given code
        // and data.
        fun choose(resultCode: Int, data: Intent?) {
            tapFileInputAndAnswer(PackageManager.PERMISSION_GRANTED)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }
        choose(Activity.RESULT_CANCELED, null)
        // A cancelled chooser also answers null, so the list now holds two nulls.
        assertEquals(listOf(null, null), picked)
        val file = Uri.parse("content://files/report.pdf")
        choose(Activity.RESULT_OK, Intent().setData(file))
        // A picked file arrives as a one-element array, in the third callback.
        assertArrayEquals(arrayOf(file), picked[2])
    }

    @Test
    fun downloadIsEnqueuedWithCookiesAgentAndFileName() {
        start()
        // Arguments are URL, user agent, content disposition, MIME type and length. The title must
        // come from the quoted filename in the disposition.
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://inbox.example/get?id=7", "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )

        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "Agent/1")))
        // The request carries the web view's cookies for that URL, so the download runs in the
        // same session.
        assertTrue(request.requestHeaders.contains(Pair("cookie", CookieManager.getInstance().getCookie("https://inbox.example/get?id=7"))))
        assertEquals(app.getString(R.string.downloading_file_short), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backDoesNothing() {
        start()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // Back neither finishes the activity nor opens another screen.
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun errorMarkerWinsAndNothingIsReadOnceTheOutcomeIsKnown() {
        start()
        // With both markers on one page, the error marker takes precedence over the inbox.
        pageSays(inboxPage + errorPage)
        assertBackToLoginWithError()

        start()
        pageSays(inboxPage)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "unreachable", "https://inbox.example/")
        shadowOf(Looper.getMainLooper()).idle()
        // Once the inbox is shown, a later load error starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Suppress("DEPRECATION")
    @Test
    fun webmailHostsStayInTheWebView() {
        start()
        // Paths on the start host stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://inbox.example/folder/2"))
        // A second host is kept as well, since webmailHosts holds two entries.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webmail.mailhost.example/login"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
