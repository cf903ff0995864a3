/*
 * Shows a web page in a WebView behind a bouncing splash icon, and sends the user back to the
 * login screen when the view model reports an error, a logout or a failed restore of stored
 * credentials. onCreate builds a HomeViewModel backed by private shared preferences and observes
 * its login-status and external-link streams. It then either takes credentials from the launching
 * intent or asks the view model to restore them, and either path ends in initWebView. A page's
 * file-upload request passes through onShowFileChooser, a read-storage permission check and a
 * content chooser, and comes back through onActivityResult to the pending mUploadMessage, which is
 * answered and then cleared.
 */
package com.example.registerlogin.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanvelor.registermail.R
import com.example.registerlogin.data.constants.Constants
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.prefsstore.PrefsStoreImpl
import com.example.registerlogin.data.utils.Result
import com.example.registerlogin.data.webview.RegisterWebView
import com.example.registerlogin.data.webview.RegisterWebViewClient
import com.example.registerlogin.ui.home.viewmodel.HomeViewModel
import com.example.registerlogin.ui.home.viewmodel.HomeViewModelFactory
import com.example.registerlogin.ui.login.LoginActivity

class HomeActivity : AppCompatActivity() {

    val context: Context = this

    /**
     * Request code used by both chooser launches and matched in onActivityResult to deliver the
     * picked file.
     */
    private val FILECHOOSERCODE = 1
    /**
     * Request code for the read-storage request made in requestStoragePermission, matched in
     * onRequestPermissionsResult.
     */
    private  val STORAGE_PERMISSION_CODE = 123
    /**
     * Checked in both onActivityResult and onRequestPermissionsResult, where it decides
     * writeAccess.
     */
    private  val WRITE_STORAGE_PERMISSION_CODE = 321

    private lateinit var webView: WebView
    private lateinit var splashScreen: ConstraintLayout
    private lateinit var splashIcon: ImageView
    private lateinit var animBounce: Animation

    /**
     * Pending callback from onShowFileChooser; it is null whenever no chooser result is awaited.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null

    /**
     * Set true only when a result for WRITE_STORAGE_PERMISSION_CODE reports success.
     */
    private var writeAccess = false
    /**
     * Callback kept by the legacy openFileChooser path.
     */
    private var registerWebViewFileMessage: ValueCallback<Uri>? = null
    private lateinit var homeViewModel: HomeViewModel

    /**
     * These are copied from RegisterWebView when the companion is first loaded, so later reads use
     * the copies, and the internal ones can be reassigned elsewhere in the module.
     */
    companion object {
        private var REG_URL = RegisterWebView.REG_URL
        private var REG_FILE_TYPE = RegisterWebView.REG_FILE_TYPE
        internal var REG_OFFLINE = RegisterWebView.REG_OFFLINE
        internal var REG_JAVASCRIPT = RegisterWebView.REG_JAVASCRIPT
        internal var REG_FILE_UPLOAD = RegisterWebView.REG_FILE_UPLOAD
        internal var REG_MULTIFILES = RegisterWebView.REG_MULTIFILES
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILECHOOSERCODE) {
            if (resultCode == RESULT_OK) {
                val result = intent?.data
                // With no pending callback the elvis return leaves the whole method, so the result
                // is dropped.
                val uploadMessage = mUploadMessage ?: return
                // A result with no data Uri is reported as null, which WebView treats as a
                // cancelled selection.
                if (result == null) uploadMessage.onReceiveValue(null)
                else uploadMessage.onReceiveValue(arrayOf(result))

                // Clearing the field lets the next onShowFileChooser start with no stale callback.
                mUploadMessage = null
            } else {
                // A cancelled chooser is still answered, because WebView will not open another
                // chooser while a callback is left unanswered.
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
            }
        }
        else if (requestCode == WRITE_STORAGE_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                writeAccess = true
            } else {
                writeAccess = false
                Toast.makeText(
                    context,
                    getString(R.string.permission_negated_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.w("READ_PERM = ", Manifest.permission.READ_EXTERNAL_STORAGE)
        Log.w("WRITE_PERM = ", Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Runtime permission requests exist only from API 23, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                val permissionList = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermissions(permissionList, 1)
            }
        }

        setContentView(R.layout.activity_home)

        webView = findViewById(R.id.webview_main)
        splashScreen = findViewById(R.id.splash)
        animBounce = AnimationUtils.loadAnimation(this, R.anim.icon_splash_animation)
        splashIcon = findViewById(R.id.img_splash_logo)
        // The icon keeps bouncing until stopAnimation runs on the first non-null login status.
        splashIcon.startAnimation(animBounce)

        val prefs = getSharedPreferences(
            Constants.PREFS_NAME,
            MODE_PRIVATE
        )

        // A factory is needed because HomeViewModel takes a PrefsStoreImpl, and ViewModelProvider
        // keeps the same instance across configuration changes.
        homeViewModel = ViewModelProvider(
            this,
            HomeViewModelFactory(
                PrefsStoreImpl(
                    prefs
                )
            )
        ).get(HomeViewModel::class.java)

        homeViewModel.loginStatus.observe(this, Observer { result ->
            result ?: return@Observer
            stopAnimation()

            // The checks run in order: error, then logout, then success. A result carrying both an
            // error and a success therefore returns to login with the error flag set.
            if (result.error != null) backToLogin(false, true)
            else if (result.logout == true) backToLogin(true, false)
            else if (result.success != null) {
                webView.visibility = View.VISIBLE
                splashScreen.visibility = View.GONE
            }
        })

        homeViewModel.observeLoginError(this)
        homeViewModel.observeExternalLink(this)

        // Every non-null Uri emitted here leaves the app through an ACTION_VIEW intent.
        homeViewModel.externalLink.observe(this, Observer { uri ->
            uri ?: return@Observer

            Log.d("STATUS", "URI ESTERNO: $uri")

            openExternalLink(uri)
        })

        val extras = intent.extras
        val credentials = extras?.get(Constants.EXTRA_CREDENTIALS)

        // The view model gets the WebView and its JavaScript interface before either login path
        // calls initWebView, which loads the page.
        homeViewModel.setWebView(webView)
        homeViewModel.setJavascriptInterface()

        if (credentials != null) {
            // The cast throws ClassCastException if the extra holds any other type.
            homeViewModel.setCredentials(credentials as Credentials)
            startLogin()
        }
        else
            init()
    }

    private fun init() {
        // Only Result.Success counts as restored credentials, and any other result returns to
        // login with both flags false.
        val initResult = homeViewModel.init()

        if (initResult is Result.Success<*>)
            startLogin()
        else
            backToLogin(false, false)
    }

    private fun startLogin() {
        initWebView()
    }

    private fun stopAnimation() {
        splashIcon.clearAnimation()
        animBounce.cancel()
        animBounce.reset()
    }

    /**
     * Passes the view model's current credentials back to LoginActivity along with the two flags.
     * This activity is not finished here.
     */
    private fun backToLogin(logout: Boolean, error: Boolean) {
        val intent = Intent(this, LoginActivity::class.java)

        intent.putExtra(Constants.EXTRA_LOGOUT, logout)
        intent.putExtra(Constants.EXTRA_LOGIN_ERROR, error)
        intent.putExtra(Constants.EXTRA_CREDENTIALS, homeViewModel.getCredentials())

        startActivity(intent)
    }

    // Back presses are ignored
    override fun onBackPressed() {
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun initWebView() {

        // Cookies are set before any settings or loading, so the first request to REG_URL already
        // carries them.
        getInfo()

        val webSettings: WebSettings = webView.settings

        // In offline mode javaScriptEnabled is left at the WebView default, which is off.
        if (!REG_OFFLINE) {
            webSettings.javaScriptEnabled = REG_JAVASCRIPT
        }

        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true
        // Consuming every long click stops the WebView's text-selection and context-menu handling.
        webView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                return true
            }
        })
        webView.isHapticFeedbackEnabled = false
        // Downloads started by the page are handed to the system DownloadManager instead of being
        // shown in the WebView.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val request = DownloadManager.Request(Uri.parse(url))

            request.setMimeType(mimetype)

            // Copying the WebView's cookies and user agent lets the download request carry the
            // same session as the page.
            val cookies = CookieManager.getInstance().getCookie(url)

            request.addRequestHeader(
                "cookie",
                cookies
            )

            request.addRequestHeader(
                "User-Agent",
                userAgent
            )

            request.setDescription(getString(R.string.downloading_file_text))

            // Extract the file name from the Content-Disposition header
            val tmpFilename = contentDisposition
                .replaceBeforeLast("filename=", "")
                .replace("filename=\"", "")
                .replace("\"", "")

            // Worked example: `attachment; filename="a.pdf"` becomes `filename="a.pdf"`, then
            // `a.pdf"`, then `a.pdf`. Without "filename=", replaceBeforeLast returns the whole
            // header unchanged.
            request.setTitle(tmpFilename)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // The file is saved in the public Downloads folder under the same name used as the
            // title.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tmpFilename)

            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)

            Toast.makeText(
                applicationContext,
                getString(R.string.downloading_file_short),
                Toast.LENGTH_LONG
            ).show()
        }

        // From API 21 a secure page may load some insecure content in compatibility mode, and both
        // branches use hardware layers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        webView.isVerticalScrollBarEnabled = false
        webView.loadUrl("https://inbox.example/")

        val homeRepository = homeViewModel.homeRepository

        // The client is built on the view model's repository, so page navigation can feed the view
        // model's state.
        webView.webViewClient = RegisterWebViewClient(homeRepository)

        val registerWebChromeClient = object : WebChromeClient() {
            // Legacy chooser path. It runs only when REG_FILE_UPLOAD is set and uses REG_FILE_TYPE
            // and REG_MULTIFILES for the intent.
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                if (REG_FILE_UPLOAD) {
                    registerWebViewFileMessage = uploadMsg
                    var i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = REG_FILE_TYPE
                    if (REG_MULTIFILES) {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    startActivityForResult(
                        Intent.createChooser(i, getString(R.string.fl_chooser)),
                        FILECHOOSERCODE
                    )
                }
            }

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A newer request replaces any callback still pending, and returning true tells
                // WebView the answer will come later.
                mUploadMessage = filePathCallback
                requestStoragePermission()
                return true
            }
        }

        webView.webChromeClient = registerWebChromeClient
    }

    /**
     * If read access is already granted the chooser opens at once; otherwise the request's outcome
     * arrives in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openFileExplorer()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
            }
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileExplorer()
            } else {
                // On denial the page's pending callback gets null so its upload control is
                // released.
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
                Toast.makeText(this, getString(R.string.permission_negated_error), Toast.LENGTH_LONG)
                    .show()
            }
        } else if (requestCode == WRITE_STORAGE_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                writeAccess = true
            } else {
                writeAccess = false
                Toast.makeText(this, getString(R.string.permission_negated_error), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Accepts any MIME type with single selection, unlike the legacy path's REG_FILE_TYPE.
     */
    private fun openFileExplorer() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(
            Intent.createChooser(i, "File Chooser"),
            FILECHOOSERCODE
        )
    }

    /**
     * Puts two cookies on REG_URL; on an API 33 device the second one is DEV_API=33.
     */
    private fun getInfo() {
        val cookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        cookieManager.setCookie(
            REG_URL,
            "DEVICE=android"
        )

        cookieManager.setCookie(
            REG_URL,
            "DEV_API=" + Build.VERSION.SDK_INT
        )
    }

    private fun openExternalLink(uri: Uri) {
        // startActivity throws ActivityNotFoundException when no app can view the Uri.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
