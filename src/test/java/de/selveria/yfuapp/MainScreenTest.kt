/*
 * Robolectric tests of the main screen, the launcher activity that leads to the two areas. They
 * check what its creation sets up: the notification channel, the Flurry log entry and the
 * pictures. They check which area activity it opens by itself or on a button press, depending on
 * each area's auto-login flag, and the unread badges it fetches from the local server. Two helpers
 * it uses, the badge-count parser and the Basic header builder, are tested directly. The strings
 * "studyAbroad" and "hostAStudent" are the keys under which User keeps each area's flag and
 * credentials.
 */
package de.selveria.yfuapp

import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import de.selveria.yfuapp.helpers.JsonHelper
import de.selveria.yfuapp.helpers.NetworkHelper
import de.selveria.yfuapp.viewControllers.hostAStudent.DashboardWebView
import de.selveria.yfuapp.viewControllers.hostAStudent.HomeWebView
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadLogin
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun launcherStartsMainScreenWithChannelAnalyticsAndPictures() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel("messageChannel")
        assertEquals(context.getString(R.string.channel_name), channel.name)
        // The FlurryAgent on the classpath logs under this tag only when built with logging on, so
        // any entry shows the app started it that way.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isNotEmpty())
        val pictures = listOf(R.id.imageView_activityMain_studyAbroad, R.id.imageView_activityMain_hostAStudent)
            .map { activity.findViewById<ImageView>(it) }
        // The pictures load asynchronously, so the looper is idled until both have a drawable.
        waitUntil { pictures.all { it.drawable != null } }
        // With nothing logged in, the badge is expected to stay hidden.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.badgeCount_activityMain_studyAbroad).visibility)
        // With nothing logged in, no area opens on its own.
        assertNull(activity.nextStarted())
    }

    @Test
    fun autoLoginOnStartOpensTheOnlyLoggedInArea() {
        // The keys are the auto-login flags of studyAbroad and hostAStudent, in that order. The
        // main screen opens an area only when exactly that one is on; both on or both off leave it
        // showing.
        val opened = mapOf(
            listOf(true, false) to StudyAbroadWebView::class.java.name,
            listOf(false, true) to DashboardWebView::class.java.name,
            listOf(true, true) to null,
            listOf(false, false) to null)
        for ((areas, expected) in opened) {
            User.setAutoLoginEnabled(areas[0], "studyAbroad", context)
            User.setAutoLoginEnabled(areas[1], "hostAStudent", context)
            // Only create() runs, so the area has to be opened during creation. A fresh activity
            // per case keeps the started intents apart.
            val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
            assertEquals("auto login $areas", expected, activity.nextStarted())
        }
    }

    @Test
    fun studyAbroadButtonOpensLoginUntilLoggedIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.button_activityMain_studyAbroad)
        // The same button leads to the login while auto-login is off and to the portal once it is
        // on, so the choice is made at click time, not at creation.
        button.performClick()
        assertEquals(StudyAbroadLogin::class.java.name, activity.nextStarted())
        User.setAutoLoginEnabled(true, "studyAbroad", context)
        button.performClick()
        assertEquals(StudyAbroadWebView::class.java.name, activity.nextStarted())
    }

    @Test
    fun hostAStudentButtonOpensHomeUntilLoggedIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.button_activityMain_hostAStudent)
        // Here the logged-out destination is the public home page rather than a login screen.
        button.performClick()
        assertEquals(HomeWebView::class.java.name, activity.nextStarted())
        User.setAutoLoginEnabled(true, "hostAStudent", context)
        button.performClick()
        assertEquals(DashboardWebView::class.java.name, activity.nextStarted())
    }

    @Test
    fun badgesShowUnreadCountsOfLoggedInAreas() {
        // The server's entries for these two accounts must carry 3 and 5 unread messages; the
        // badges show the counts in area order.
        Intranet.start()
        logIn("studyAbroad", "student@example.org", "abroad-2026")
        logIn("hostAStudent", "family@example.org", "host-2026")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badges = listOf(R.id.badgeCount_activityMain_studyAbroad, R.id.badgeCount_activityMain_hostAStudent)
            .map { activity.findViewById<Button>(it) }
        waitUntil { badges.all { it.visibility == View.VISIBLE } }
        assertEquals(listOf("3", "5"), badges.map { it.text.toString() })
    }

    @Test
    fun badgeHidesWithoutUnreadMessages() {
        Intranet.start()
        logIn("hostAStudent", "newfamily@example.org", "welcome-2026")
        // The activity is driven step by step so the badge can be forced visible between start and
        // resume. Resume must then fetch the count for an account with nothing unread and hide the
        // badge.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val badge = controller.get().findViewById<Button>(R.id.badgeCount_activityMain_hostAStudent)
        badge.visibility = View.VISIBLE
        controller.resume()
        waitUntil { badge.visibility == View.INVISIBLE }
    }

    @Test
    fun badgeCountOfABodyThatIsNotJsonIsZero() {
        // A body that does not parse as JSON counts as zero rather than throwing; otherwise the
        // total_unread field is the count.
        assertEquals(0, JsonHelper().getBadgeCountFrom("<html>maintenance</html>"))
        assertEquals(4, JsonHelper().getBadgeCountFrom("{\"total_unread\": 4}"))
    }

    @Test
    fun basicHeaderIsBuiltFromStoredCredentials() {
        User.saveCredentials(mapOf("username" to "a", "password" to "b"), "hostAStudent", context)
        // The map holds only the Authorization entry, built with the Basic scheme from the stored
        // username and password.
        assertEquals(mapOf("Authorization" to "Basic YTpi"), NetworkHelper().getHeaders("hostAStudent", context))
    }
}
