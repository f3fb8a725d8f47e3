package studio.britetia.android

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part under Robolectric. It launches MainActivity, waits until the
 * WebView has loaded the backend's page (or the error shows), prints the URL and the page that
 * it serves, then destroys the activity. Not part of the test run: `mvn -q -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val controller = launch()
        val activity = controller.get()
        idleUntil { (activity.shown() as? WebView)?.let { shadowOf(it).lastLoadedUrl } != null || activity.shown() !is WebView }
        when (val view = activity.shown()) {
            is WebView -> {
                val url = shadowOf(view).lastLoadedUrl
                println("MainActivity loaded $url\n${get(url).second}")
            }
            is android.widget.TextView -> println("MainActivity shows the start failure:\n${view.text}")
            else -> println("MainActivity shows nothing after 20 s")
        }
        controller.pause().stop().destroy()
    }
}
