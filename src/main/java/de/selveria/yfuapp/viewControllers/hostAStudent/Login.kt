/*
 * Shows the host-family login screen, posts the typed username and password to the login endpoint
 * and, on success, stores the returned web token, registers the device's push token and opens the
 * main activity. Both the keyboard Done action and the login button run the same three steps in
 * order: save the credentials into User, send the request, which reads them back from User, and
 * show the spinner. The alert text and the loading indicator are switched by shared helpers, so
 * only one of them is visible at a time. Arriving from RegistrationWebView with the comingFrom
 * extra shows a registration notice when the screen opens.
 */
package de.selveria.yfuapp.viewControllers.hostAStudent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.iid.FirebaseInstanceId
import com.wang.avi.AVLoadingIndicatorView

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.MainActivity
import de.selveria.yfuapp.R
import de.selveria.yfuapp.User
import de.selveria.yfuapp.helpers.NetworkHelper

import java.util.HashMap

class Login: AppCompatActivity() {
    /**
     * Both views are bound in renderLoginView, so the alert and spinner helpers must not run
     * before the layout is set.
     */
    private lateinit var loadingBar : AVLoadingIndicatorView
    private lateinit var tvAlert: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        renderLoginView()
    }


    private fun renderLoginView() {
        setContentView(R.layout.activity_hostastudent_login)

        loadingBar = findViewById(R.id.loadingIndicator_hostAStudent_login)
        tvAlert = findViewById(R.id.textViewAlert)

        setEditTextPasswordListener()
        setButtonLoginListener()
        setTextViewClickListener()

        showRegistrationAlert()
    }

    private fun showRegistrationAlert() {
        // Only the value registrationWebView, sent by RegistrationWebView.redirectToLoginView,
        // shows a notice; a missing extra or any other value leaves the alert hidden.
        when(intent.getStringExtra("comingFrom")) {
            "registrationWebView" -> {
                val alertText = getString(R.string.textViewAlert_email_registered)
                showTextViewAlert(alertText)
            }
        }
    }


    private fun setEditTextPasswordListener() {
        val et = findViewById<EditText>(R.id.editTextUserpassword)
        et.setOnEditorActionListener { _, actionId, _ ->
            when(actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Credentials must be saved before the request is built, because
                    // sendLoginRequestToServer reads them back through User.getCredentials.
                    saveCredentialsInUserObject()
                    sendLoginRequestToServer()
                    showLoadingSpinner()
                }
            }
            // Returning false leaves the action unconsumed, so the system's default handling for
            // it still runs.
            false
        }
    }

    private fun setButtonLoginListener() {
        val btnLogin = findViewById<Button>(R.id.buttonLogin)
        btnLogin.setOnClickListener {
            saveCredentialsInUserObject()
            sendLoginRequestToServer()
            showLoadingSpinner()
        }
    }

    private fun setTextViewClickListener() {
        val tvRegistration = findViewById<TextView>(R.id.textViewRegistration)
        tvRegistration.setOnClickListener {
            navigateToRegistrationPage()
        }
    }

    private fun sendLoginRequestToServer() {
        val context = this@Login
        val credentials = User.getCredentials("hostAStudent", context)
        // Each login attempt gets its own queue, which is stopped in both the success and error
        // callbacks.
        val queue = Volley.newRequestQueue(context)
        val url = BuildConfig.HOST_A_STUDENT_LOGIN_URL

        val request = object : StringRequest(Request.Method.POST, url,
            { response ->
                // The token is returned as a quoted JSON string
                val token = response.replace("\"", "")
                // For example, a response body of "abc" with its surrounding quotes is saved as
                // abc.
                NetworkHelper().saveJsonWebToken(token, "hostAStudent",this@Login)

                // Runs only after the web token is saved; its outcome is not awaited before
                // navigating on.
                sendDeviceTokenToServer()
                // Marks the host account for auto-login, which RegistrationWebView checks when
                // Back is pressed.
                User.setAutoLoginEnabled(true, "hostAStudent", this@Login)

                queue.stop()
                goToMainViewAndRedirectToDashboard()
            },
            { error ->
                showTextViewAlertDependingOnErrorStatus(error)
                queue.stop()
            }
        )
        { override fun getParams(): Map<String, String> { return credentials } }
        queue.add(request)
    }

    private fun sendDeviceTokenToServer() {
        val networkHelper = NetworkHelper()
        val context = this@Login
        val headers = networkHelper.getHeaders("hostAStudent", context)
        // No token is issued yet: nothing to register.
        val deviceToken = FirebaseInstanceId.getInstance().token ?: return
        // The device token and app type travel as query parameters on the URL rather than in the
        // request body.
        val url = "${BuildConfig.HOST_A_STUDENT_DEVICE_TOKEN_URL}?device_token=$deviceToken&app_type=Android"

        val queue = Volley.newRequestQueue(context)
        val request = object : StringRequest(Method.POST, url,
            { response ->
                queue.stop()
            },
            { error ->
                queue.stop()
            }
        )
        { override fun getHeaders(): MutableMap<String, String> { return headers } }
        queue.add(request)
    }


    private fun showTextViewAlertDependingOnErrorStatus(error: VolleyError) {
        // Only timeouts and missing connections are reported as a connection problem. Every
        // other failure, including server errors, shows the wrong-password alert.
        if (error.toString().contains("TimeoutError") || error.toString().contains("NoConnectionError")) {
            val alertText = getString(R.string.textViewAlert_no_connection)
            showTextViewAlert(alertText)
        } else {
            val alertText = getString(R.string.textViewAlert_wrong_password)
            showTextViewAlert(alertText)
        }
    }

    private fun showTextViewAlert(text: String) {
        // Also hides the spinner, so an alert always ends the loading state.
        tvAlert.text = text
        loadingBar.visibility = View.INVISIBLE
        tvAlert.visibility = View.VISIBLE
    }

    private fun goToMainViewAndRedirectToDashboard() {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // new copy stacking on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun showLoadingSpinner() {
        tvAlert.visibility = View.INVISIBLE
        loadingBar.visibility = View.VISIBLE
    }

    private fun saveCredentialsInUserObject() {
        val credentials = HashMap<String, String>()

        val username = findViewById<EditText>(R.id.editTextUsername)
        credentials["username"] = username.text.toString()

        val password = findViewById<EditText>(R.id.editTextUserpassword)
        credentials["password"] = password.text.toString()

        User.saveCredentials(credentials, "hostAStudent", this)
    }

    private fun navigateToRegistrationPage() {
        val intent = Intent(this, RegistrationWebView::class.java)
        startActivity(intent)
    }

}
