/*
 * Drives the web login through a WebView that the caller must assign before setJavascriptInterface
 * or tryLogin, since both use the lateinit field. The interface object is exposed to page scripts
 * under the name HTMLOUT. tryLogin loads the login page and installs a RegisterWebViewClient,
 * handing it this repository.
 */
package com.example.registerlogin.data.repository

import android.net.Uri
import android.webkit.WebView

import androidx.lifecycle.MutableLiveData

import com.example.registerlogin.data.constants.Constants
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.webview.RegisterWebViewClient
import com.example.registerlogin.ui.home.viewmodel.HomeViewModel

class HomeRepositoryImpl: HomeRepository  {

    override lateinit var webView: WebView
    override var credentials: Credentials? = null
    override var loginErrorStatus = MutableLiveData<Boolean>()
    override var externalLink = MutableLiveData<Uri>()

    private lateinit var javascriptInterface: Any

    override fun setJavascriptInterface(javascriptInterface: Any) {
        this.javascriptInterface = javascriptInterface
        webView.addJavascriptInterface(javascriptInterface, "HTMLOUT")
    }

    /**
     * Reads alarm only after setJavascriptInterface has been called, and any interface that is not
     * a HomeViewModel.MyJavascriptInterface yields false.
     */
    override fun getJavascriptInterfaceAlarm(): Boolean {
        javascriptInterface.let {
            return if (it is HomeViewModel.MyJavascriptInterface) {
                it.alarm
            } else {
                false
            }
        }
    }

    override fun tryLogin() {
        webView.loadUrl(Constants.REGISTER_LOGIN)
        webView.webViewClient = RegisterWebViewClient(this)
    }
}
