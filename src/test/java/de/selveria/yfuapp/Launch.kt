/*
 * Starts the app as a launcher would, taking the activity class from the package's launch intent
 * rather than naming it. It waits until every visible ImageView has a drawable, so images that
 * load in the background appear in the picture. The decor view is then drawn into a bitmap and
 * saved as a PNG, and the non-empty texts of all visible views are printed. The private helpers
 * walk the view tree depth-first and skip any view that is not VISIBLE, together with its whole
 * subtree.
 */
package de.selveria.yfuapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: opens the manifest's MAIN/LAUNCHER activity as a launcher does, renders the screen
 * that shows to target/launch.png and prints the texts of its visible views.
 * Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun launch() {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass fails at once if the manifest's launcher entry is not an Activity.
        val activityClass = Class.forName(launchIntent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get()
        val screen = activity.window.decorView
        waitUntil { images(screen).all { it.drawable != null } }

        // The size comes from the decor view, which setup() has already laid out. The native
        // graphics mode is what makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/launch.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Started ${activityClass.name}, the launcher activity")
        texts(screen).forEach { println("  shows: $it") }
        println("Screen: ${png.absolutePath}")
    }

    private fun views(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun images(view: View) = views(view).filterIsInstance<android.widget.ImageView>()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }
}
