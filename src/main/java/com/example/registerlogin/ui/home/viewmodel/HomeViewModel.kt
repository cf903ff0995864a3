/*
 * Connects a WebView login page to the UI through two LiveData streams, loginStatus and
 * externalLink. The observe methods copy values from the repository's own LiveData into these
 * streams, under the given lifecycle owner. The JavaScript bridge reads page HTML and posts a
 * failure or success LoginResult. init loads stored credentials through the login repository, and
 * the setters hand credentials and the WebView to the home repository that the bridge reads from.
 */
package com.example.registerlogin.ui.home.viewmodel

import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.lanvelor.registermail.R
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.model.LoggedInUserView
import com.example.registerlogin.data.model.LoginResult
import com.example.registerlogin.data.repository.HomeRepository
import com.example.registerlogin.data.repository.LoginRepository
import com.example.registerlogin.data.utils.Result

class HomeViewModel(
    val homeRepository: HomeRepository,
    private val loginRepository: LoginRepository
) : ViewModel() {

    /**
     * Written from two places: repository observers set it on the main thread, and the JavaScript
     * bridge posts to it from a background thread.
     */
    val loginStatus: MutableLiveData<LoginResult> by lazy {
        MutableLiveData<LoginResult>()
    }

    val externalLink: MutableLiveData<Uri> by lazy {
        MutableLiveData<Uri>()
    }

    fun observeLoginError(lifecycleOwner: LifecycleOwner) {
        // Only a true value posts a failure, so a later false never clears an earlier error.
        homeRepository.loginErrorStatus.observe(lifecycleOwner, Observer { isLoginError ->
            if (isLoginError) {
                loginStatus.value = LoginResult(error = R.string.login_failed)
            }
        })
    }

    fun observeExternalLink(lifecycleOwner: LifecycleOwner) {
        homeRepository.externalLink.observe(lifecycleOwner, Observer { externalLinkValue ->
            externalLinkValue?.let {
                externalLink.value = it
            }
        })
    }

    fun setCredentials(credentials: Credentials?) {
        // Passing null keeps any credentials already stored rather than clearing them.
        if (credentials != null) {
            homeRepository.credentials = credentials
        }
    }

    fun getCredentials(): Credentials? {
        return homeRepository.credentials
    }

    fun setWebView(webView: WebView) {
        homeRepository.webView = webView
    }

    fun init() : Result<Credentials> {
        // Only a successful result replaces the stored credentials; a failure is returned to the
        // caller unchanged.
        val result = loginRepository.getInitState()
        if (result is Result.Success) {
            homeRepository.credentials = result.data
        }
        return result
    }

    fun setJavascriptInterface() {
        // Each call builds a new bridge instance with its own alarm flag.
        homeRepository.setJavascriptInterface(MyJavascriptInterface())
    }

    inner class MyJavascriptInterface {

        /**
         * Set to true when either marker is found and never reset here.
         */
        var alarm = false

        // Receives the page HTML from the WebView and derives the login outcome from markers in it
        @JavascriptInterface
        fun processHTML(html: String?) {
            val regexErrorLoginStatus = Regex("id=\"error-alert\" role=\"alert\" style=\"display: block;")
            val regexLoginOkStatus = Regex("<meta name=\"google\" value=\"notranslate\"><meta name=\"robots\" content=\"noindex, nofollow\">")

            try {
                // Bridge methods run on a WebView background thread, which is why postValue is
                // used instead of assigning value. The error marker is checked first, so a page
                // matching both patterns reports failure.
                if (html != null && regexErrorLoginStatus.containsMatchIn(html)) {
                    alarm = true
                    loginStatus.postValue(LoginResult(error = R.string.login_failed))
                } else if (html != null && regexLoginOkStatus.containsMatchIn(html) ) {
                    alarm = true
                    loginStatus.postValue(
                        LoginResult(
                            success = homeRepository.credentials?.let {
                                LoggedInUserView(
                                    email = it.email
                                )
                            }
                        )
                    )
                } else {
                    // Null HTML or a page with neither marker only logs and leaves loginStatus
                    // unchanged.
                    Log.e("Error", "ARGH $html")
                }
            } catch (e: Exception) {
                Log.e("Error", "${e.message} caused by ${e.cause}")
            }
        }
    }
}
