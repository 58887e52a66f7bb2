/*
 * Robolectric tests of the host-family area. Each test builds one of the area's activities and
 * drives it through its WebView client, buttons or back key. It then checks which URL loads, what
 * starts next (an activity or an ACTION_VIEW intent) and what stays stored under the
 * "hostAStudent" key. The helpers in Intranet.kt do the shared work: overrides() feeds a URL to
 * the activity's WebViewClient, nextStarted() pops one started intent, and waitUntil() idles the
 * main looper while network answers arrive. Tests that log in or out start the local HTTPS server
 * first and wait for its printed lines to confirm the device-token calls.
 */
package de.selveria.yfuapp

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import de.selveria.yfuapp.helpers.NetworkHelper
import de.selveria.yfuapp.viewControllers.hostAStudent.DashboardWebView
import de.selveria.yfuapp.viewControllers.hostAStudent.HomeWebView
import de.selveria.yfuapp.viewControllers.hostAStudent.Login
import de.selveria.yfuapp.viewControllers.hostAStudent.RegistrationWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HostAStudentTest {
    /**
     * The FirebaseInstanceId on the classpath gives one token for the whole process, so this value
     * matches what the app sends to the server in the same run.
     */
    private val deviceToken = FirebaseInstanceId.getInstance().token

    @Test
    fun homeLoadsAndRoutesToLoginRegistrationAndOutside() {
        val activity = Robolectric.buildActivity(HomeWebView::class.java).setup().get()
        assertEquals(BuildConfig.HOST_A_STUDENT_HOME_URL, shadowOf(activity.webView()).lastLoadedUrl)
        // The FAQ page under the host_family path stays in the WebView. The login, registration
        // and outside links are taken over, and each starts something. nextStarted() pops one
        // intent per call, so every check has to follow its own overrides() call.
        assertFalse(activity.overrides("$intranet/exchange_app/inbound/host_family/faq"))
        assertTrue(activity.overrides("$intranet/gastfamilie/anmelden"))
        assertEquals(Login::class.java.name, activity.nextStarted())
        assertTrue(activity.overrides("$intranet/gastfamilie/registrieren"))
        assertEquals(RegistrationWebView::class.java.name, activity.nextStarted())
        // An outside host starts a bare ACTION_VIEW intent with no component, so nextStarted()
        // returns the action instead of a class name.
        assertTrue(activity.overrides("https://www.example.org/"))
        assertEquals(Intent.ACTION_VIEW, activity.nextStarted())
        assertBackWalksHistory(activity)
    }

    @Test
    fun loginSavesTokenRegistersDeviceAndGoesToMainScreen() {
        // The login request goes to the local server, so the server must be running before the
        // click.
        Intranet.start()
        val activity = Robolectric.buildActivity(Login::class.java).setup().get()
        typeCredentials(activity, "family@example.org", "host-2026")
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        // The indicator is checked right after the click, before any answer has come back.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingIndicator_hostAStudent_login).visibility)

        // Peeking leaves the intent in place, so the next line can still pop it and inspect its
        // flags.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // CLEAR_TOP means that, if the main screen is already in the task, the activities above it
        // are closed, the login included.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The server sends the token wrapped in double quotes. This regex accepts only a non-empty
        // string without any quote, so the stored token must have had the quotes stripped.
        assertTrue(NetworkHelper().getJsonWebToken("hostAStudent", activity)!!.matches(Regex("[^\"]+")))
        assertTrue(User.autoLoginEnabled("hostAStudent", activity))
        // The device token is registered by a separate request after the login, so the test waits
        // for the server's log line. The text must match that line word for word.
        waitUntil { Intranet.printed("device token $deviceToken stored for family@example.org (hostAStudent)") }

        // The activity is built from the very intent the login started and is only created. With
        // auto-login now on, it is expected to send the user straight on to the dashboard.
        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).create().get()
        assertEquals(DashboardWebView::class.java.name, mainActivity.nextStarted())
    }

    @Test
    fun loginTimeoutOrRefusedConnectionShowsNoConnection() {
        // Stopping the server frees port 443 on loopback, so the test can bind its own socket
        // there.
        Intranet.stop()
        val activity = Robolectric.buildActivity(Login::class.java).setup().get()
        typeCredentials(activity, "family@example.org", "host-2026")
        val alert = activity.findViewById<TextView>(R.id.textViewAlert)
        // This socket is never accept()ed, but connections still queue in its backlog of 50, and
        // nothing ever answers the TLS handshake. The login can therefore only end by timing out,
        // and the 30-second wait leaves room for that.
        ServerSocket(443, 50, InetAddress.getLoopbackAddress()).use {
            activity.findViewById<Button>(R.id.buttonLogin).performClick()
            waitUntil(30) { alert.visibility == View.VISIBLE }
            assertEquals(activity.getString(R.string.textViewAlert_no_connection), alert.text.toString())
        }
        // Once the socket is closed, nothing listens on the port, so this second click meets a
        // refused connection and must give the same no-connection text.
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        // The alert is hidden as soon as a new attempt starts; the failure then brings it back.
        assertEquals(View.INVISIBLE, alert.visibility)
        waitUntil { alert.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.textViewAlert_no_connection), alert.text.toString())
    }

    @Test
    fun loginLinksToRegistrationAndConfirmsIt() {
        val activity = Robolectric.buildActivity(Login::class.java).setup().get()
        // On a plain start the alert stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.textViewAlert).visibility)
        activity.findViewById<TextView>(R.id.textViewRegistration).performClick()
        assertEquals(RegistrationWebView::class.java.name, activity.nextStarted())

        // The comingFrom extra set to "registrationWebView" is what makes the login screen show
        // the email-registered notice.
        val fromRegistration = Intent(context, Login::class.java).putExtra("comingFrom", "registrationWebView")
        val confirmed = Robolectric.buildActivity(Login::class.java, fromRegistration).setup().get()
        val alert = confirmed.findViewById<TextView>(R.id.textViewAlert)
        assertEquals(View.VISIBLE, alert.visibility)
        assertEquals(confirmed.getString(R.string.textViewAlert_email_registered), alert.text.toString())
    }

    @Test
    fun registrationRoutesWelcomeLoginDashboardAndHome() {
        val activity = Robolectric.buildActivity(RegistrationWebView::class.java).setup().get()
        assertEquals(BuildConfig.HOST_A_STUDENT_REGISTRATION_URL, shadowOf(activity.webView()).lastLoadedUrl)

        // The welcome page stays in the WebView, but loading it turns on auto-login for the area,
        // as the next line checks.
        assertFalse(activity.overrides("$intranet/exchange_app/inbound/host_family/welcome"))
        assertTrue(User.autoLoginEnabled("hostAStudent", activity))
        assertTrue(activity.overrides("$intranet/gastfamilie/anmelden"))
        // The intent is read directly rather than through nextStarted() because its extra must be
        // checked as well.
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(Login::class.java.name, login.component!!.className)
        assertEquals("registrationWebView", login.getStringExtra("comingFrom"))
        // The dashboard URL is not taken over, yet it still starts the main screen while this
        // screen stays open. The home URL, by contrast, only finishes the screen.
        assertFalse(activity.overrides("$intranet/exchange_app/inbound/host_family/dashboard"))
        assertEquals(MainActivity::class.java.name, activity.nextStarted())
        assertFalse(activity.isFinishing)
        assertFalse(activity.overrides("$intranet/exchange_app/inbound/host_family/home"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationBackGoesToMainScreenOnceLoggedIn() {
        // With auto-login off, back closes the registration screen. With auto-login on, back
        // starts the main screen and keeps this one open.
        val loggedOut = Robolectric.buildActivity(RegistrationWebView::class.java).setup().get()
        loggedOut.onBackPressed()
        assertTrue(loggedOut.isFinishing)

        User.setAutoLoginEnabled(true, "hostAStudent", context)
        val loggedIn = Robolectric.buildActivity(RegistrationWebView::class.java).setup().get()
        loggedIn.onBackPressed()
        assertEquals(MainActivity::class.java.name, loggedIn.nextStarted())
        assertFalse(loggedIn.isFinishing)
    }

    @Test
    fun dashboardLoadsWithTokenRoutesLinksAndLogsOut() {
        Intranet.start()
        // This sets up a logged-in state without a network login, then saves a fixed token so that
        // the expected start URL can be spelled out.
        logIn("hostAStudent", "family@example.org", "host-2026")
        NetworkHelper().saveJsonWebToken("t0ken", "hostAStudent", context)
        val activity = Robolectric.buildActivity(DashboardWebView::class.java).setup().get()
        // The stored token is appended as the yfu_app_inbound_auth_token query parameter of the
        // dashboard URL.
        assertEquals(BuildConfig.HOST_A_STUDENT_WEBVIEW_URL + "?yfu_app_inbound_auth_token=t0ken", shadowOf(activity.webView()).lastLoadedUrl)

        assertFalse(activity.overrides("$intranet/exchange_app/inbound/host_family/student"))
        assertTrue(activity.overrides("https://www.example.org/"))
        assertEquals(Intent.ACTION_VIEW, activity.nextStarted())
        // With checkActivities on, Robolectric throws when no activity resolves a started intent.
        // The mailto link must therefore be taken over without an uncaught
        // ActivityNotFoundException.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.overrides("mailto:family@example.org"))
        assertTrue(activity.overrides("$intranet/gastfamilie/anmelden"))
        assertEquals(Login::class.java.name, activity.nextStarted())

        // Logout clears auto-login at once, starts the main screen and sends a DELETE for the
        // device token. The server answers 200 only to valid Basic credentials, which logIn()
        // stored above.
        assertTrue(activity.overrides("$intranet/gastfamilie/abmelden"))
        assertFalse(User.autoLoginEnabled("hostAStudent", activity))
        assertEquals(MainActivity::class.java.name, activity.nextStarted())
        waitUntil { Intranet.printed("DELETE /exchange_app/inbound/host_family/api/destroy -> 200: device token $deviceToken") }

        assertBackWalksHistory(activity)
    }

    @Test
    fun dashboardDownloadsNeedStoragePermission() {
        assertDownloadsNeedStoragePermission(Robolectric.buildActivity(DashboardWebView::class.java).setup().get())
    }
}
