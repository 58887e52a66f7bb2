/*
 * Robolectric tests of the study-abroad area, parallel to the host-family tests but with its own
 * login screen and web portal. They cover login success and failure, the portal's start URL and
 * link routing, logout, and downloads. A successful login stores the token and auto-login, then
 * registers the device token with the local server. The tests poll the server's printed lines for
 * that registration and for the DELETE sent at logout.
 */
package de.selveria.yfuapp

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import de.selveria.yfuapp.helpers.NetworkHelper
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadLogin
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyAbroadTest {
    private val deviceToken = FirebaseInstanceId.getInstance().token

    @Test
    fun loginSavesTokenRegistersDeviceAndOpensPortal() {
        Intranet.start()
        val activity = Robolectric.buildActivity(StudyAbroadLogin::class.java).setup().get()
        typeCredentials(activity, "student@example.org", "abroad-2026")
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingIndicator_studyAbroad_login).visibility)

        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(StudyAbroadWebView::class.java.name, activity.nextStarted())
        val token = NetworkHelper().getJsonWebToken("studyAbroad", activity)!!
        // The token itself is the assertion message, so a failure shows what was stored. It must
        // be non-empty, with the server's quotes removed.
        assertTrue(token, token.isNotEmpty() && '"' !in token)
        assertTrue(User.autoLoginEnabled("studyAbroad", activity))
        waitUntil { Intranet.printed("device token $deviceToken stored for student@example.org (studyAbroad)") }
    }

    @Test
    fun wrongPasswordOrNoConnectionTypedWithDoneShowsAlert() {
        Intranet.start()
        val activity = Robolectric.buildActivity(StudyAbroadLogin::class.java).setup().get()
        typeCredentials(activity, "student@example.org", "guessed")
        // IME_ACTION_DONE on the password field starts the same login as the button.
        activity.findViewById<EditText>(R.id.editTextUserpassword).onEditorAction(EditorInfo.IME_ACTION_DONE)

        val alert = activity.findViewById<TextView>(R.id.textViewAlert)
        waitUntil { alert.visibility == View.VISIBLE }
        // A refused login gives the wrong-password text, hides the loading indicator again and
        // leaves auto-login off.
        assertEquals(activity.getString(R.string.textViewAlert_wrong_password), alert.text.toString())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loadingIndicator_studyAbroad_login).visibility)
        assertFalse(User.autoLoginEnabled("studyAbroad", activity))

        // With the server stopped, the same credentials meet a refused connection. The alert is
        // hidden as the new attempt starts and comes back with the no-connection text, so the app
        // must tell the two failures apart.
        Intranet.stop()
        activity.findViewById<EditText>(R.id.editTextUserpassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.INVISIBLE, alert.visibility)
        waitUntil { alert.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.textViewAlert_no_connection), alert.text.toString())
    }

    @Test
    fun portalLoadsTimelineWithTokenRoutesLinksAndLogsOut() {
        Intranet.start()
        logIn("studyAbroad", "student@example.org", "abroad-2026")
        NetworkHelper().saveJsonWebToken("t0ken", "studyAbroad", context)
        val activity = Robolectric.buildActivity(StudyAbroadWebView::class.java).setup().get()
        // The portal URL carries the stored token as yfu_app_outbound_auth_token, the outbound
        // counterpart of the dashboard's parameter.
        assertEquals(BuildConfig.STUDY_ABROAD_WEBVIEW_URL + "?yfu_app_outbound_auth_token=t0ken", shadowOf(activity.webView()).lastLoadedUrl)

        // Intranet message pages stay in the WebView. Outside links open through ACTION_VIEW with
        // the exact URL as data.
        assertFalse(activity.overrides("$intranet/exchange_app/outbound/messages"))
        assertTrue(activity.overrides("https://www.example.org/visa"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://www.example.org/visa", outside.dataString)
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.overrides("mailto:office@example.org"))

        // In this area, taking over the login path is the logout. It clears auto-login, returns to
        // the main screen with CLEAR_TOP, and the device token is then deleted on the server.
        assertTrue(activity.overrides("$intranet/teilnehmer/anmelden"))
        assertFalse(User.autoLoginEnabled("studyAbroad", activity))
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        waitUntil { Intranet.printed("DELETE /exchange_app/outbound/api/destroy -> 200: device token $deviceToken") }

        assertBackWalksHistory(activity)
    }

    @Test
    fun portalDownloadsNeedStoragePermission() {
        assertDownloadsNeedStoragePermission(Robolectric.buildActivity(StudyAbroadWebView::class.java).setup().get())
    }
}
