/*
 * Declares state shared by the home screen and the web login: a WebView, cached credentials,
 * observable error and link values, and the login trigger.
 */
package com.example.registerlogin.data.repository

import android.net.Uri
import android.webkit.WebView

import androidx.lifecycle.MutableLiveData

import com.example.registerlogin.data.model.Credentials

interface HomeRepository {

    var webView: WebView

    var credentials: Credentials?

    var loginErrorStatus: MutableLiveData<Boolean>

    var externalLink: MutableLiveData<Uri>

    fun setJavascriptInterface(javascriptInterface: Any)

    fun getJavascriptInterfaceAlarm(): Boolean

    fun tryLogin()
}
