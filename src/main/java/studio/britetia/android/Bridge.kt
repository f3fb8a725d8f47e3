package studio.britetia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The `window.slop` bridge for the Android WebView. */
class Bridge(private val activity: MainActivity, private val web: WebView) {

    // Resolves the pending JS promise for [id] with the JSON text of [value].
    private fun reply(id: Int, value: Any?) {
        val json = JSONObject.quote(value?.toString() ?: "null")
        web.post { web.evaluateJavascript("window.__slopReply($id, $json)", null) }
    }

    /**
     * Open the picker and let the user choose any number of documents; each one is
     * copied into the app's files and the copies' paths are sent back.
     */
    @JavascriptInterface
    fun pickFiles(id: Int) {
        activity.pickDocuments { uris ->
            Thread {
                val paths = JSONArray()
                for (uri in uris) runCatching { paths.put(importToFiles(uri).path) }
                reply(id, paths)
            }.start()
        }
    }

    /** Copy [text] to the system clipboard. */
    @JavascriptInterface
    fun copyText(id: Int, text: String) {
        activity.runOnUiThread {
            var ok = true
            try {
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("Slop Studio", text))
            } catch (_: Throwable) {
                ok = false
            }
            reply(id, ok)
        }
    }

    /**
     * Save a chat export. Opens the system create-document picker with [name] as the
     * starting file name and, once the user confirms the location, writes [text] there.
     */
    @JavascriptInterface
    fun saveText(id: Int, name: String, text: String, ext: String) {
        val suggested = File(name).name.ifBlank { "chat.txt" }
        activity.createDocument(suggested) { uri ->
            if (uri == null) {
                reply(id, JSONObject().put("saved", false))
            } else {
                Thread {
                    val result = runCatching {
                        activity.contentResolver.openOutputStream(uri, "wt")!!
                            .use { it.write(text.toByteArray(Charsets.UTF_8)) }
                        JSONObject().put("saved", true)
                            .put("name", displayName(uri) ?: name)
                    }
                    reply(id, result.getOrElse {
                        JSONObject().put("saved", false).put("error", it.message)
                    })
                }.start()
            }
        }
    }

    private fun displayName(uri: Uri): String? {
        return activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    private fun importToFiles(uri: Uri): File {
        val dir = File(activity.filesDir, "imports").apply { mkdirs() }
        val name = (displayName(uri) ?: "document").replace(Regex("[/\\\\:*?\"<>|\\p{Cntrl}]"), "_")
            .ifBlank { "document" }
        var dest = File(dir, name)
        var i = 2
        while (dest.exists()) {
            val dot = name.lastIndexOf('.')
            dest = if (dot > 0) File(dir, "${name.substring(0, dot)} ($i)${name.substring(dot)}")
            else File(dir, "$name ($i)")
            i++
        }
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        return dest
    }

    companion object {
        // JavaScript stub for renderer documents. It defines a frozen `window.slop`
        // whose promises resolve through window.__slopReply.
        val SCRIPT = """
        (() => {
          if (window.slop) return;
          const pending = new Map();
          let next = 1;
          window.__slopReply = (id, json) => {
            const p = pending.get(id); if (!p) return;
            pending.delete(id);
            try { p(JSON.parse(json)); } catch { p(null); }
          };
          const call = (op, ...args) => new Promise((resolve) => {
            const id = next++;
            pending.set(id, resolve);
            SlopAndroid[op](id, ...args);
          });
          Object.defineProperty(window, "slop", {
            value: Object.freeze({
              native: true,
              platform: "android",
              pickFiles: () => call("pickFiles").then((r) => Array.isArray(r) ? r : []),
              pathForFile: () => null,
              saveText: (name, text, ext) => call("saveText", String(name), String(text), String(ext || "")),
              apiStatusChanged: () => Promise.resolve(),
              copyText: (text) => call("copyText", String(text)).then((r) => r === true),
            }),
            writable: false,
            configurable: false,
          });
        })();
        """.trimIndent()
    }
}
