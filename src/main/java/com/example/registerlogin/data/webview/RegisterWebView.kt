/*
 * Constants fixing the web view's start page, file chooser type, and JavaScript, upload and
 * offline switches.
 */
package com.example.registerlogin.data.webview

/**
 * Settings of the webmail's web view.
 */
object RegisterWebView {
    const val REG_URL = "https://inbox.example/"
    const val REG_FILE_TYPE = "*/*"
    const val REG_OFFLINE = false
    const val REG_JAVASCRIPT = true
    const val REG_FILE_UPLOAD = true
    const val REG_MULTIFILES = false
}
