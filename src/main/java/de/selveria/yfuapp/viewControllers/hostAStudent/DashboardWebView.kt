/*
 * Shows the hostAStudent dashboard page in a WebView and passes the stored JSON web token as a
 * query parameter on the first load. Its WebViewClient keeps links on the configured YFU host
 * inside the view, except for the logout and login paths, and hands links on other hosts to
 * external apps. Logout sends a DELETE that removes this device's messaging token from the server,
 * turns off auto login and returns to MainActivity. File downloads go through the system
 * DownloadManager once storage write permission is granted.
 */
package de.selveria.yfuapp.viewControllers.hostAStudent

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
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

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.iid.FirebaseInstanceId

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.MainActivity
import de.selveria.yfuapp.R
import de.selveria.yfuapp.User
import de.selveria.yfuapp.helpers.NetworkHelper

class DashboardWebView : AppCompatActivity() {

    /**
     * Assigned in renderDashboardView, so onBackPressed depends on onCreate having run first.
     */
    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        renderDashboardView()
    }

    override fun onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun renderDashboardView() {
        setContentView(R.layout.webview_layout)

        mWebView = findViewById(R.id.webview)
        mWebView.settings.javaScriptEnabled = true
        setWebViewDownloadListener()
        // The listener and client are set before loadUrl, so every navigation and download that
        // starts from the loaded page goes through them.
        setWebViewClientDashboardView()

        // With no saved token, this yields "", and the URL ends in "=" with an empty value.
        val urlParameters = "?yfu_app_inbound_auth_token=" + NetworkHelper().getJsonWebToken("hostAStudent", this)
        mWebView.loadUrl(BuildConfig.HOST_A_STUDENT_WEBVIEW_URL+urlParameters)
    }

    private fun setWebViewDownloadListener() {
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),23)
            } else {
                //Code for download
                val request = DownloadManager.Request(Uri.parse(url))
                // The name comes from the URL, the Content-Disposition header and the MIME type
                // together.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //Notify client once download is completed!
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        }
    }

    private fun setWebViewClientDashboardView() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The host is compared case-insensitively. A null request gives a null host, which
                // does not match, so it falls through to the external-app branch.
                return if (request?.url?.host.equals(BuildConfig.YFU_URL, ignoreCase = true)) {
                    // This is a substring match, so the path counts anywhere in the URL, including
                    // the query.
                    if (request?.url.toString().contains("gastfamilie/abmelden")) {
                        // The DELETE runs in the background, and the screen moves on without
                        // waiting for its outcome.
                        sendRequestDeleteDeviceTokenFromServer()

                        User.setAutoLoginEnabled(false,"hostAStudent", this@DashboardWebView)
                        startMainActivity()
                        true
                    } else if (request?.url.toString().contains("gastfamilie/anmelden")) {
                        // With CLEAR_TOP, an existing Login in the task is brought forward and the
                        // activities above it are closed.
                        val intent = Intent(this@DashboardWebView, Login::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        startActivity(intent)
                        true
                    } else {
                        // Returning false lets the WebView load the page itself.
                        false
                    }
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request?.url.toString()))
                    // A link that no installed app handles is not opened.
                    try {
                        startActivity(intent)
                    } catch (ignored: ActivityNotFoundException) {
                    }
                    // Returning true stops the WebView from loading the link even when no app
                    // could open it.
                    true
                }
            }
        }
    }

    private fun sendRequestDeleteDeviceTokenFromServer() {
        val headers = NetworkHelper().getHeaders("hostAStudent", this)

        // A new queue is made for each call. Both the success listener and the error listener stop
        // it, so it ends after this single request either way.
        val queue = Volley.newRequestQueue(this)
        val firebaseMessagingToken = FirebaseInstanceId.getInstance().token
        // The current messaging token is inserted into the query string as it is.
        val url = "${BuildConfig.HOST_A_STUDENT_DEVICE_TOKEN_URL}/destroy?device_token=$firebaseMessagingToken"

        val stringRequest = object : StringRequest(Request.Method.DELETE, url,
            Response.Listener<String> {
                queue.stop()
            }, Response.ErrorListener {
                queue.stop()
            }) {
            // Sends the Basic Authorization header built from the saved hostAStudent credentials.
            override fun getHeaders(): MutableMap<String, String> {
                return headers
            }
        }

        queue.add(stringRequest)
    }

    private fun startMainActivity() {
        // CLEAR_TOP returns to an existing MainActivity and closes the dashboard above it.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }
}
