/*
 * Shared test support. An object runs the local HTTPS server as a child JVM and collects what it
 * prints. Top-level helpers supply the test context, the base URL, polling, a direct login, typing
 * of credentials and control of an activity's WebView. Tests call Intranet.start() before anything
 * that reaches the network, then poll Intranet.printed() through waitUntil(), which keeps the main
 * looper running so that answers get delivered. overrides(), nextStarted() and the two assert
 * helpers work on Robolectric shadows, so they only work inside a Robolectric test.
 */
package de.selveria.yfuapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The intranet stand-in of stubs/intranet in its own process; what it printed since [start] is in [lines]. */
object Intranet {
    /**
     * The list is copy-on-write because the reader thread appends to it while the test thread
     * reads it in printed() and in failure messages.
     */
    val lines: MutableList<String> = CopyOnWriteArrayList()
    /**
     * The process is kept across tests in the same JVM, so a server that is still running gets
     * reused.
     */
    private var server: Process? = null

    fun start() {
        // The list is cleared even when the server is reused, so printed() only sees lines from
        // the current test onward.
        lines.clear()
        // Only a live process is reused; after stop() or a crash, a new one is spawned.
        if (server?.isAlive == true) return
        // intranet.dir must be set as a system property of the test JVM. It names the folder
        // holding IntranetServer.java, which runs as a single-file source program and also
        // receives the folder as its argument.
        val dir = System.getProperty("intranet.dir")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Error output is merged into standard output, so startup failures show up in lines and in
        // the timeout message.
        val process = ProcessBuilder(java, "$dir/IntranetServer.java", dir).redirectErrorStream(true).start()
        server = process
        // The hook destroys the process when the test JVM exits, so a server that no test stops
        // does not outlive the run.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = CountDownLatch(1)
        // The reader runs as a daemon thread so it never keeps the JVM alive. It echoes each line,
        // stores it, and counts the latch down at the first line that contains "listening".
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { println(it); lines += it; if ("listening" in it) ready.countDown() }
        }
        // Waits up to 60 s for that line; on timeout the check fails with everything printed so
        // far.
        check(ready.await(60, TimeUnit.SECONDS)) { "the intranet stand-in did not start: $lines" }
    }

    /**
     * waitFor() blocks until the process has ended, so the port is free when stop() returns.
     * server stays set, and start() then sees the process as dead through isAlive.
     */
    fun stop() {
        server?.destroy()
        server?.waitFor()
    }

    /**
     * This is a substring match over every line so far, so a test can wait for one event without
     * knowing where it falls in the output.
     */
    fun printed(text: String) = lines.any { text in it }
}

/**
 * The getter reads anew on each access, so it always follows the application Robolectric created
 * for the current test.
 */
val context get() = RuntimeEnvironment.getApplication()

val intranet = "https://${BuildConfig.YFU_URL}"

/** Runs the main looper, where Volley and Glide deliver their results, until [done] holds. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    // Example: the default 20 s puts the deadline 20 000 ms ahead. The condition is checked first,
    // so one that already holds returns without idling.
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "gave up waiting after $seconds s; the intranet printed ${Intranet.lines}" }
        // Idling runs the work posted to the main thread, where results are delivered. The 20 ms
        // sleep lets background threads progress between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun logIn(area: String, username: String, password: String) {
    // Credentials and auto-login are stored directly, without a network request; later
    // Basic-authenticated calls use these credentials.
    User.saveCredentials(mapOf("username" to username, "password" to password), area, context)
    User.setAutoLoginEnabled(true, area, context)
}

fun typeCredentials(activity: Activity, username: String, password: String) {
    activity.findViewById<EditText>(R.id.editTextUsername).setText(username)
    activity.findViewById<EditText>(R.id.editTextUserpassword).setText(password)
}

fun Activity.webView(): WebView = findViewById(R.id.webview)

/** Asks the activity's WebViewClient whether it takes over [url] itself. */
fun Activity.overrides(url: String): Boolean = shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
})

/**
 * Each call consumes one started intent. It returns the class name, or the action when the intent
 * has no component (as with ACTION_VIEW), and null when nothing was started.
 */
fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.let { it.component?.className ?: it.action }

fun assertBackWalksHistory(activity: Activity) {
    // Pushing the loaded URL and one more page leaves exactly one step back. The first back press
    // must call goBack() and keep the activity; the second, with no history left, must finish it.
    val history = shadowOf(activity.webView())
    history.pushEntryToHistory(history.lastLoadedUrl)
    history.pushEntryToHistory("$intranet/second-page")
    activity.onBackPressed()
    assertEquals(1, history.goBackInvocations)
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
}

/** A download first asks for the storage permission, also after an earlier denial; once granted, it goes to DownloadManager. */
fun assertDownloadsNeedStoragePermission(activity: Activity) {
    // With the rationale flag true, the app must still answer with a fresh permission request
    // rather than give up.
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
    val listener = shadowOf(activity.webView()).downloadListener
    // The shadow of the system DownloadManager counts enqueued requests.
    val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    val download = { listener.onDownloadStart("$intranet/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10) }
    download()
    assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    // No request is enqueued while the permission is missing.
    assertEquals(0, downloads.requestCount)
    shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // The same download runs again after the grant. A count of exactly one means only this attempt
    // was enqueued.
    download()
    assertEquals(1, downloads.requestCount)
}
