package studio.britetia.android

import android.app.NotificationManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun loadedUrl(activity: MainActivity): String {
        val web = activity.shown() as WebView
        assertTrue(idleUntil { shadowOf(web).lastLoadedUrl != null })
        return shadowOf(web).lastLoadedUrl
    }

    @Test
    fun launchShowsTokenPageWithBridgeAndStopsBackendOnDestroy() {
        val controller = launch()
        val web = controller.get().shown() as WebView
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        val url = loadedUrl(controller.get())
        val match = Regex("""http://127\.0\.0\.1:(\d+)/\?token=([0-9a-f]{64})""").matchEntire(url)!!
        assertTrue(shadowOf(web).getJavascriptInterface("SlopAndroid") is Bridge)
        assertTrue(idleUntil { shadowOf(web).lastEvaluatedJavascript == Bridge.SCRIPT })
        val (code, page) = get(url)
        assertEquals(200, code)
        assertTrue(page.contains("Slop Studio"))
        val port = match.groupValues[1].toInt()
        assertEquals(403, get("http://127.0.0.1:$port/?token=wrong").first)

        controller.pause().stop().destroy()
        assertTrue(idleUntil { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException })
    }

    @Test
    fun failedStartShowsNodeExitAndOutput() {
        val ctx = RuntimeEnvironment.getApplication()
        File(Assets.install(ctx), "host.js").writeText("console.log('no engine here'); process.exit(3)")
        val activity = launch().get()
        assertTrue(idleUntil { activity.shown() is TextView })
        val text = (activity.shown() as TextView).text.toString()
        assertTrue(text, text.contains("exit 3") && text.contains("no engine here"))
    }

    @Test
    fun apiStatusShowsNotificationUntilApiIsOff() {
        val controller = launch()
        val url = loadedUrl(controller.get())
        val nm = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
        val api = url.replace("/?", "/api?")

        get("$api&on=1&model=tiny")
        assertTrue(idleUntil { nm.size() == 1 })
        val note = nm.allNotifications.single()
        assertEquals(R.drawable.ic_stat_api, note.smallIcon.resId)
        val text = note.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.startsWith(url.substringBefore("/?") + "/v1") && text.contains("tiny"))

        get("$api&on=0")
        assertTrue(idleUntil { nm.size() == 0 })
        controller.pause().stop().destroy()
    }
}
