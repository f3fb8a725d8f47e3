/*
 * The launcher activity. It shows the backend's page in a WebView with the window.slop bridge,
 * starts the Backend off the UI thread and loads its page with the session token, or shows node's
 * log tail when the start fails. Status frames from the backend keep a notification up while the
 * API is on. The backend is stopped when the activity is destroyed.
 */
package studio.britetia.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        private const val PICK_DOCUMENTS = 1
        private const val CREATE_DOCUMENT = 2
        private const val API_CHANNEL = "api"
        private const val API_NOTIFICATION = 1
    }

    private lateinit var web: WebView
    private lateinit var backend: Backend
    private var pickCallback: ((List<Uri>) -> Unit)? = null
    private var createCallback: ((Uri?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    view.evaluateJavascript(Bridge.SCRIPT, null)
                }
            }
        }
        web.addJavascriptInterface(Bridge(this, web), "SlopAndroid")
        setContentView(web)

        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        backend = Backend(this, ::onStatus)
        Thread({
            val started = runCatching { backend.start() }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                started.onSuccess { port -> web.loadUrl("http://127.0.0.1:$port/?token=${backend.token}") }
                    .onFailure { e -> setContentView(TextView(this).apply { text = e.message; setTextIsSelectable(true) }) }
            }
        }, "slop-start").start()
    }

    override fun onDestroy() {
        Thread(backend::stop, "slop-stop").start()
        web.destroy()
        super.onDestroy()
    }

    /** Shows the API notification while the latest status frame says the API is on. */
    private fun onStatus(frame: String) {
        val status = runCatching { JSONObject(frame) }.getOrNull() ?: return
        val nm = getSystemService(NotificationManager::class.java)
        if (!status.optBoolean("api")) {
            nm.cancel(API_NOTIFICATION)
            return
        }
        nm.createNotificationChannel(NotificationChannel(API_CHANNEL, "API", NotificationManager.IMPORTANCE_LOW))
        val model = status.optString("model").takeUnless { status.isNull("model") || it.isEmpty() }
        val text = listOfNotNull(status.optString("url"), model).joinToString(" · ")
        nm.notify(API_NOTIFICATION, Notification.Builder(this, API_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_api)
            .setContentTitle("API running")
            .setContentText(text)
            .setOngoing(true)
            .build())
    }

    /** Lets the user choose any number of documents; [cb] gets them, or none when cancelled. */
    fun pickDocuments(cb: (List<Uri>) -> Unit) = runOnUiThread {
        pickCallback = cb
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_DOCUMENTS)
    }

    /** Lets the user choose where to create [name]; [cb] gets its Uri, or null when cancelled. */
    fun createDocument(name: String, cb: (Uri?) -> Unit) = runOnUiThread {
        createCallback = cb
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_TITLE, name), CREATE_DOCUMENT)
    }

    @Deprecated("Activity result API of android.app.Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = data?.takeIf { resultCode == RESULT_OK }
        when (requestCode) {
            PICK_DOCUMENTS -> pickCallback?.also { pickCallback = null }?.invoke(
                result?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
                    ?: listOfNotNull(result?.data))
            CREATE_DOCUMENT -> createCallback?.also { createCallback = null }?.invoke(result?.data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
