/*
 * Sits between the web view and HomeRepository. On each finished page it reads the repository's
 * alarm and credentials, and it writes external links and load failures back into the repository's
 * observable values for the activity to act on. The alarm gates both page reading and error
 * reporting. Once it is raised, the client only routes links.
 */
package com.example.registerlogin.data.webview

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.registerlogin.data.constants.Constants
import com.example.registerlogin.data.repository.HomeRepository

import org.json.JSONObject

/**
 * Logs in to the webmail with the repository's credentials and reports what the pages say:
 * each page goes to the HTMLOUT interface until the outcome is known, links to other hosts go to
 * externalLink, and a page that fails to load during the login sets loginErrorStatus.
 */
class RegisterWebViewClient(private val homeRepository: HomeRepository) : WebViewClient() {

    /**
     * Hosts of both the start page and the login constant. A link to either keeps loading in
     * place, and any other host is opened outside.
     */
    private val webmailHosts = setOf(
        Uri.parse(RegisterWebView.REG_URL).host,
        Uri.parse(Constants.REGISTER_LOGIN).host
    )

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // A raised alarm means the outcome is already known, so no more pages are read and no
        // forms are filled.
        if (homeRepository.getJavascriptInterfaceAlarm()) return
        // Without credentials there is nothing to type, so the script is skipped entirely.
        val credentials = homeRepository.credentials ?: return
        // The page is handed over first, so a page that shows the outcome is read before its form.
        view.evaluateJavascript(
            "(function() {" +
                "HTMLOUT.processHTML(document.documentElement.outerHTML);" +
                "var password = document.querySelector('input[type=password]');" +
                "if (!password || !password.form) return;" +
                "var email = password.form.querySelector('input[type=email], input[type=text]');" +
                "if (email) email.value = ${JSONObject.quote(credentials.email)};" +
                "password.value = ${JSONObject.quote(credentials.password)};" +
                "if (password.form.requestSubmit) password.form.requestSubmit(); else password.form.submit();" +
                "})();",
            null
        )
    }

    @Deprecated("Still called by the newer form for every link")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        // Returning false lets the web view load the page itself.
        if (uri.host in webmailHosts) return false
        // Returning true cancels the load; the activity is expected to open the posted Uri.
        homeRepository.externalLink.value = uri
        return true
    }

    @Deprecated("Still called by the newer form for the main frame")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        // Errors after the outcome is known are ignored, so a failing page inside the inbox does
        // not end the session.
        if (!homeRepository.getJavascriptInterfaceAlarm()) homeRepository.loginErrorStatus.value = true
    }
}
