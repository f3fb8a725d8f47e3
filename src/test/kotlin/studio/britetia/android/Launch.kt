package studio.britetia.android

import android.os.Looper
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Launches MainActivity as the launcher does, with node's stand-in in the native library dir. */
fun launch(): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until [done], for at most 20 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return done()
}

/** The view the activity shows: its WebView, or the TextView of a failed start. */
fun MainActivity.shown() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** The status code and body of a GET of [url]. */
fun get(url: String): Pair<Int, String> {
    val c = URL(url).openConnection() as HttpURLConnection
    val code = c.responseCode
    return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
}
