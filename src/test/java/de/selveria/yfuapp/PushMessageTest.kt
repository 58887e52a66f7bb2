/*
 * Sends the broadcast that push messages arrive by, and checks that its title and body extras
 * become a notification on messageChannel whose tap opens the main screen. It also checks that the
 * manifest routes the instance-id event to the app's own service. The main looper is idled once so
 * that the receiver runs before the notification is read.
 */
package de.selveria.yfuapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import de.selveria.yfuapp.firebase.MyFirebaseInstanceIDService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test
    fun messageBroadcastPostsNotificationThatOpensMainScreen() {
        context.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New message").putExtra("body", "Your host family wrote"))
        shadowOf(Looper.getMainLooper()).idle()

        // The notification is expected under id 0.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("messageChannel", notification.channelId)
        assertEquals("New message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your host family wrote", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Resolving by action within this package checks the manifest entry, not the service's
        // code. single() fails if none or several match.
        val idService = context.packageManager.queryIntentServices(Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.packageName), 0)
        assertEquals(MyFirebaseInstanceIDService::class.java.name, idService.single().serviceInfo.name)
    }
}
