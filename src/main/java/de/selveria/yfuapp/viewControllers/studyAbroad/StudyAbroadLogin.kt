package de.selveria.yfuapp.viewControllers.studyAbroad

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.iid.FirebaseInstanceId
import com.wang.avi.AVLoadingIndicatorView

import de.selveria.yfuapp.BuildConfig
import de.selveria.yfuapp.R
import de.selveria.yfuapp.User
import de.selveria.yfuapp.helpers.NetworkHelper

import java.util.HashMap

/**
 * Login screen for the "studyAbroad" area. A successful login stores the returned token, turns on
 * auto login and opens StudyAbroadWebView.
 */
class StudyAbroadLogin : AppCompatActivity() {

    private lateinit var loadingBar: AVLoadingIndicatorView
    private lateinit var tvAlert: TextView

    // onCreate Lifecycle Method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderLoginView()
    }


    // render view xml and set listener for password input and login button
    // User can log in via taping the button or via taping the "enter key" on his keyboard
    private fun renderLoginView() {
        setContentView(R.layout.activity_studyabroad_login)
        loadingBar = findViewById(R.id.loadingIndicator_studyAbroad_login)
        tvAlert = findViewById(R.id.textViewAlert)
        setEditTextPasswordListener()
        setButtonLoginListener()
    }

    // enable user to press "enterkey" on his keyboard to start login
    private fun setEditTextPasswordListener() {
        val etPassword: EditText = findViewById(R.id.editTextUserpassword)

        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Credentials must be stored before the request is built, because
                // sendLoginRequestToServer reads them back from User under "studyAbroad".
                saveCredentialsInUserObject()
                sendLoginRequestToServer()
                // Volley delivers responses on the main thread, which is still running this
                // handler. So the spinner is always shown before a response can hide it.
                showLoadingSpinner()
            }
            // Returning false leaves the action unconsumed, so the default handling for it still
            // runs.
            false
        }
    }

    // enable user to tap the login button in the app
    private fun setButtonLoginListener() {
        val buttonLogin: Button = findViewById(R.id.buttonLogin)

        buttonLogin.setOnClickListener {
            saveCredentialsInUserObject()
            sendLoginRequestToServer()
            showLoadingSpinner()
        }
    }

    // send login request to server
    // if the login is successful we will be sent a json web token back
    // it will be saved for later outbound api access
    // if login was not successful, the errorListener will be called and a alert text will be shown
    private fun sendLoginRequestToServer() {
        // request to server
        val requestUrl = BuildConfig.STUDY_ABROAD_LOGIN_URL
        // get credentials from user object
        val postData = User.getCredentials("studyAbroad", this)
        // Each login attempt gets its own queue, which is stopped in both the success and the
        // error listener.
        val queue = Volley.newRequestQueue(this)

        // handle network request with "Volley" extension
        val postRequest = object : StringRequest(Method.POST, requestUrl,
                Response.Listener { response ->
                    // remove unnecessary quotes from jsonWebToken
                    val jsonWebToken = response.replace("\"", "")
                    // save jsonWebToken
                    NetworkHelper().saveJsonWebToken(jsonWebToken, "studyAbroad", this)
                    // This runs only after the token has been saved, so the follow-up request
                    // reads "studyAbroad" headers after the new token is stored.
                    sendDeviceTokenToServer()
                    User.setAutoLoginEnabled(true, "studyAbroad", this)
                    queue.stop()
                    startWebView()
                },
                Response.ErrorListener { error ->
                    Log.d("ErrorLOG",error.toString())
                    showTextViewAlert(error)
                    queue.stop()
                }) {
            // Volley sends these pairs form-encoded in the POST body.
            override fun getParams(): Map<String, String> {
                return postData
            }
        }
        queue.add(postRequest)
    }

    // send the device's token to the server
    private fun sendDeviceTokenToServer() {
        val networkHelper = NetworkHelper()
        val requestHeaders = networkHelper.getHeaders("studyAbroad", this)
        val instanceID: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        // No token is issued yet: nothing to register.
        val deviceToken = instanceID.token ?: return
        val url = "${BuildConfig.STUDY_ABROAD_DEVICE_TOKEN_URL}?device_token=$deviceToken&app_type=Android"
        val queue = Volley.newRequestQueue(this)
        val postRequest = object : StringRequest(Method.POST, url,
                Response.Listener {
                    queue.stop()
                },
                Response.ErrorListener { queue.stop() }) {
            override fun getHeaders(): Map<String, String> {
                return requestHeaders
            }
        }
        queue.add(postRequest)
    }


    // show an alert message if login was not successful
    // error message is different if error was caused by missing internet or wrong login credentials
    private fun showTextViewAlert(error: VolleyError) {
        // The message depends only on the error's text. Any failure other than a timeout or a
        // missing connection, including server errors, shows the wrong-password text.
        if (error.toString().contains("TimeoutError") || error.toString().contains("NoConnectionError")) {
            tvAlert.text = getString(R.string.textViewAlert_no_connection)
        } else {
            // the error was probably a wrong password
            tvAlert.text = getString(R.string.textViewAlert_wrong_password)
        }
        // Hiding the spinner before showing the alert reverses showLoadingSpinner, so only one of
        // the two is visible.
        loadingBar.visibility = View.INVISIBLE
        tvAlert.visibility= View.VISIBLE
    }

    // login was successful, start webview
    private fun startWebView() {
        val intent = Intent(this, StudyAbroadWebView::class.java)
        startActivity(intent)
    }

    // start spinner that indicates network activity to the user
    private fun showLoadingSpinner() {
        tvAlert.visibility= View.INVISIBLE
        loadingBar.visibility = View.VISIBLE
    }

    /**
     * The fields are stored as typed, empty strings included. Each tap or Done action overwrites
     * the stored pair.
     */
    private fun saveCredentialsInUserObject() {
        val userCredentials = HashMap<String,String>()

        val etUsername: EditText = findViewById(R.id.editTextUsername)
        userCredentials["username"] = etUsername.text.toString()

        val etPassword: EditText = findViewById(R.id.editTextUserpassword)
        userCredentials["password"] = etPassword.text.toString()

        User.saveCredentials(userCredentials, "studyAbroad", this)
    }
}
