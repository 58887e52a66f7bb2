/*
 * Opens the host-family registration site in a JavaScript-enabled WebView and watches the URLs it
 * navigates to, reacting to four path fragments by closing the screen, opening the main activity,
 * enabling auto-login or handing over to the native Login screen. Once auto-login is enabled, the
 * back button leads to the main activity instead of the previous screen.
 */
package de.selveria.yfuapp.viewControllers.hostAStudent

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.MainActivity
import de.selveria.yfuapp.R
import de.selveria.yfuapp.User

class RegistrationWebView: AppCompatActivity() {
    private lateinit var mWebView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderRegistrationView()
    }

    override fun onBackPressed() {
        // True once the welcome page was reached here or a login succeeded in Login.
        if (User.autoLoginEnabled("hostAStudent", this)) {
            goToMainViewAndRedirectToDashboard()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun renderRegistrationView() {
        setContentView(R.layout.webview_layout)
        mWebView = findViewById(R.id.webview)
        mWebView.settings.javaScriptEnabled = true
        setWebViewClient()
        val url = BuildConfig.HOST_A_STUDENT_REGISTRATION_URL
        mWebView.loadUrl(url)
    }

    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Branches are tested in order and only the first matching fragment acts; a null
                // request turns into the string null, which matches none of them.
                when {
                    // Finishing while still returning false lets the page load start as the
                    // activity closes.
                    request?.url.toString().contains("host_family/home") -> finish()
                    request?.url.toString().contains("host_family/dashboard") -> goToMainViewAndRedirectToDashboard()
                    request?.url.toString().contains("host_family/welcome") -> User.setAutoLoginEnabled(true, "hostAStudent", this@RegistrationWebView)
                    request?.url.toString().contains("gastfamilie/anmelden") -> {
                        // Show the native login screen instead of the web login page
                        redirectToLoginView()
                        return true
                    }
                }
                // False lets the WebView load the URL itself, so the first three branches act
                // alongside the normal page load.
                return false
            }
        }
    }

    private fun goToMainViewAndRedirectToDashboard() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun redirectToLoginView() {
        val intent = Intent(this, Login::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Read by Login.showRegistrationAlert to show the email-registered notice.
        intent.putExtra("comingFrom", "registrationWebView")
        startActivity(intent)
    }
}
