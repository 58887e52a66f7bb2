package de.selveria.yfuapp.viewControllers.studyAbroad

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.iid.FirebaseInstanceId

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.MainActivity
import de.selveria.yfuapp.R
import de.selveria.yfuapp.User
import de.selveria.yfuapp.helpers.NetworkHelper

/**
 * Shows the portal timeline, authenticated by the stored token passed in the URL. It also handles
 * back navigation, link routing, downloads and logout.
 */
class StudyAbroadWebView : AppCompatActivity() {

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderStudyAbroadWebView()
    }

    // if we can go back in the page stack to see more content, we will do this
    // else use the default back behaviour
    override fun onBackPressed() {
        // Back first walks the WebView history. The activity closes only when no earlier page is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // set up webview for study abroad
    // enable javascript in webview
    private fun renderStudyAbroadWebView() {
        setContentView(R.layout.webview_layout)
        mWebView = findViewById(R.id.webview)
        mWebView.settings.javaScriptEnabled = true
        // Both listeners are set before loadUrl, so the first page's links and downloads are
        // already handled.
        setWebViewDownloadListener()
        setWebViewClient()

        // create url parameters for api calls
        // this includes the access token
        val urlParameters = "?yfu_app_outbound_auth_token=" +
                NetworkHelper().getJsonWebToken( "studyAbroad", this )

        mWebView.loadUrl(BuildConfig.STUDY_ABROAD_WEBVIEW_URL + urlParameters)  // study abroad start route
    }

    // listen for link clicks and handle them depending on their link url
    // intranet links stay in the webview, except the login page:
    //     then delete the device token, disable auto login and go back to MainActivity
    // all other links are opened outside the app
    private fun setWebViewClient() {
        mWebView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val host = request?.url?.host
                // Only this exact host, in any letter case, stays in the WebView. Subdomains count
                // as external.
                if (host != null && host.equals(BuildConfig.YFU_URL, ignoreCase = true)) {
                    // Reaching the portal's login page means the session ended, so the app logs
                    // out locally instead of showing it.
                    if ("${request?.url}".contains("teilnehmer/anmelden")) {
                        // The delete request reads its headers now, before auto login is disabled
                        // and the screen is left.
                        sendRequestDeleteDeviceTokenFromServer()
                        User.setAutoLoginEnabled(false,"studyAbroad", this@StudyAbroadWebView)
                        startMainActivity()
                        // Returning true stops the WebView from loading the login page.
                        return true
                    }
                    // Returning false lets the WebView load other portal pages itself.
                    return false
                } else {
                    // Other hosts are handed to whichever app handles ACTION_VIEW; with none, the
                    // link is not opened.
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("${request?.url}"))
                    try {
                        startActivity(viewIntent)
                    } catch (ignored: ActivityNotFoundException) {
                    }
                    return true
                }
            }
        }
    }

    // enable downloading in Webview
    private fun setWebViewDownloadListener() {
        mWebView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            // check if we have permission to write to external storage on device
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // No download starts on this path. Once permission is granted, the link has to be
                // triggered again.
                // request permission from user, also after an earlier denial
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 23)
            } else {
                // we already have permission to write to external storage
                // request to download
                val request = DownloadManager.Request(Uri.parse(url))
                // The name is derived from the URL, the Content-Disposition header and the MIME
                // type.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.allowScanningByMediaScanner()
                // The notification stays visible after the download completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        }
    }

    // on logout, we need to delete device_token from server
    private fun sendRequestDeleteDeviceTokenFromServer() {
        // request to server
        val networkHelper = NetworkHelper()
        val requestHeaders = networkHelper.getHeaders("studyAbroad", this)
        val queue = Volley.newRequestQueue(this)
        val instanceID: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        val urlParameters = "?device_token=${instanceID.token}"
        val url = "${BuildConfig.STUDY_ABROAD_DEVICE_TOKEN_URL}/destroy$urlParameters"

        val deleteRequest = object : StringRequest(Method.DELETE, url,
            Response.Listener { queue.stop() },
            Response.ErrorListener { queue.stop() }) {
            override fun getHeaders(): Map<String, String> {
                return requestHeaders
            }
        }
        queue.add(deleteRequest)
    }


    // user has logged out and wants to log in again
    // start MainActivity and clear stack
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the back stack, CLEAR_TOP finishes the activities above
        // it, including this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
