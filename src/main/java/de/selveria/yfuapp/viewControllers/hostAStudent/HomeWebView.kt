/*
 * Shows the hostAStudent home page in a WebView with JavaScript and DOM storage enabled. Links on
 * the YFU host that contain the login or registration path open the Login or RegistrationWebView
 * screens. Other links on that host load in place, and links to other hosts go to external apps.
 */
package de.selveria.yfuapp.viewControllers.hostAStudent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.R

class HomeWebView : AppCompatActivity() {

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        renderHomeView()
    }

    override fun onBackPressed() {
        // Back follows the WebView history before it closes the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun renderHomeView() {
        setContentView(R.layout.webview_layout)

        mWebView = findViewById(R.id.webview)
        mWebView.settings.javaScriptEnabled = true
        // Lets the page use localStorage and sessionStorage.
        mWebView.settings.domStorageEnabled = true
        // The client is attached before the first load so that links on the loaded page are
        // checked by it.
        setWebViewClient()

        mWebView.loadUrl(BuildConfig.HOST_A_STUDENT_HOME_URL)
    }

    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // A null request has no host, so it goes to the external branch.
                return if (request?.url?.host.equals(BuildConfig.YFU_URL, ignoreCase = true)) {
                    if (request?.url.toString().contains("gastfamilie/anmelden")) {
                        // Without CLEAR_TOP, Login opens on top of this screen, and Back returns
                        // here.
                        val intent = Intent(this@HomeWebView, Login::class.java)
                        startActivity(intent)
                        true
                    } else if (request?.url.toString().contains("gastfamilie/registrieren")) {
                        val intent = Intent(this@HomeWebView, RegistrationWebView::class.java)
                        startActivity(intent)
                        true
                    } else {
                        // Other pages on the YFU host stay inside this WebView.
                        false
                    }
                } else {
                    // Links to any other host leave the app through ACTION_VIEW, unless no
                    // installed app handles them.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request?.url.toString()))
                    try {
                        startActivity(intent)
                    } catch (ignored: ActivityNotFoundException) {
                    }
                    // The link is consumed even if no app could open it, so the WebView never
                    // shows it.
                    true
                }
            }
        }
    }
}
