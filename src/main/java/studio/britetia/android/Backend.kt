/*
 * Launches the node host script as a child process, with its environment pointing at app files,
 * native libraries and a random session token. It then blocks reading the merged stdout until a
 * ready line gives the port. After that, a daemon thread keeps draining stdout, forwards status
 * frames, keeps other lines in a bounded log, and reports idle when the stream ends. stop asks
 * node to exit by closing stdin and force-kills it after a timeout. The start, stop and reader
 * paths share the volatile process, stdin and port fields.
 */
package studio.britetia.android

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Runs the node backend from nativeLibraryDir and reads its stdout.
 *
 * Lines from node:
 *   SLOP_READY {"port":N,...}   the backend is listening on port N
 *   SLOP_STATUS {...}           a status frame, passed to onStatus
 * Anything else is kept in a short log. Closing stdin asks node to exit.
 */
class Backend(
    private val ctx: Context,
    private val onStatus: (String) -> Unit = {},
) {
    companion object {
        const val PORT = 47321
        private const val TAG = "SlopBackend"
    }

    // 32 random bytes rendered as 64 lowercase hex characters. Each Backend instance gets a new
    // token, passed to node as SLOP_SESSION_TOKEN.
    val token: String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    @Volatile var port = 0; private set
    @Volatile private var process: Process? = null
    @Volatile private var stdin: OutputStream? = null

    // Holds at most the 200 newest lines. Both the caller's thread and the reader thread touch it,
    // so every access goes through synchronized(log).
    private val log = ArrayDeque<String>()

    val running: Boolean get() = process?.isAlive == true

    fun recentLog(): String = synchronized(log) { log.joinToString("\n") }

    private fun remember(line: String) = synchronized(log) {
        log.addLast(line)
        while (log.size > 200) log.removeFirst()
    }

    /** Starts node and waits for it to report ready. Throws with the tail of
     *  the node log on failure. Idempotent when already running. */
    fun start(): Int {
        // Returns early only when a live process has already reported a port. Otherwise a new
        // process is launched.
        if (running && port > 0) return port
        val appDir = Assets.install(ctx)
        val nodeBin = "${ctx.applicationInfo.nativeLibraryDir}/libnodehost.so"
        val userData = File(ctx.filesDir, "userdata").apply { mkdirs() }
        // Cache dir for compiled OpenCL kernels.
        val kernelCache = File(ctx.cacheDir, "cl-cache").apply { mkdirs() }

        val pb = ProcessBuilder(nodeBin, File(appDir, "host.js").path)
            .directory(appDir)
            .redirectErrorStream(true)
        val e = pb.environment()
        e["HOME"] = ctx.filesDir.path
        e["TMPDIR"] = ctx.cacheDir.path
        // Let node find the shared libraries shipped next to it.
        e["LD_LIBRARY_PATH"] = ctx.applicationInfo.nativeLibraryDir
        e["SLOP_USER_DATA"] = userData.path
        e["SLOP_PORT"] = PORT.toString()
        e["SLOP_SESSION_TOKEN"] = token
        e["SLOP_PLATFORM"] = "android"
        e["LLAMA_SERVER"] = "${ctx.applicationInfo.nativeLibraryDir}/libllama_server.so"
        // CPU-only llama-server build, next to the OpenCL one.
        e["LLAMA_SERVER_CPU"] = "${ctx.applicationInfo.nativeLibraryDir}/libllama_server_cpu.so"
        e["GGML_OPENCL_KERNEL_CACHE_DIR"] = kernelCache.path
        e["OCL_ICD_FILENAMES"] = "libOpenCL_adreno.so"
        e["SLOP_ECHO_ENGINE"] = "1"
        e["SLOP_DEVICE"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        e["SLOP_STATUS_LINES"] = "1"

        val launchedAt = System.currentTimeMillis()
        val p = pb.start()
        process = p
        stdin = p.outputStream
        val reader = p.inputStream.bufferedReader()
        var readyPort = 0
        while (true) {
            val line = reader.readLine() ?: break
            remember(line)
            Log.i(TAG, line)
            if (line.startsWith("SLOP_READY ")) {
                // Takes the first "port":digits match; for example, SLOP_READY {"port":47321}
                // gives 47321. No match leaves 0, which is treated as failure below.
                readyPort = Regex("\"port\":(\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: 0
                break
            }
        }
        // Reached when stdout closed before any ready line, or when the ready line held no port.
        // Waiting up to 2 seconds lets exitValue report a code rather than throw. A node still
        // running then is killed and forgotten, so the next start does not run a second one.
        if (readyPort == 0) {
            p.waitFor(2, TimeUnit.SECONDS)
            val code = runCatching { p.exitValue().toString() }.getOrElse { "still running" }
            p.destroyForcibly()
            process = null
            stdin = null
            val stdout = recentLog().ifBlank { "(nothing on stdout)" }
            // Output that never reached stdout may still be in logcat.
            val nativeCrash = nodeLogcat(launchedAt)
            throw IllegalStateException(
                "node exited before it was ready (exit $code)." +
                "\n\n$stdout\n\n$nativeCrash"
            )
        }
        port = readyPort

        // Keep reading node's output: status lines go to onStatus, the rest to the log.
        Thread({
            // Reuses the same buffered reader as the startup loop, so lines already buffered after
            // the ready line are not lost.
            while (true) {
                val line = try {
                    reader.readLine()
                } catch (e: Exception) {
                    break
                } ?: break
                if (line.startsWith("SLOP_STATUS ")) {
                    Log.i(TAG, line)
                    // 12 is the length of "SLOP_STATUS ", so onStatus receives only the frame that
                    // follows the prefix.
                    onStatus(line.substring(12))
                } else {
                    remember(line)
                    Log.i(TAG, line)
                }
            }
            val code = runCatching { p.waitFor() }.getOrNull()
            Log.i(TAG, "node exited: $code")
            // Report idle once node is gone.
            onStatus("""{"api":false,"url":null,"model":null,"state":"idle"}""")
        }, "slop-node-log").apply { isDaemon = true }.start()
        return readyPort
    }

    /** Closes node's stdin and waits for it to exit; if it does not, kills it
     *  and the recorded inference server. */
    fun stop() {
        val p = process ?: return
        // Fields are cleared before waiting, so running reports false and start would launch a new
        // process even while the old one is still exiting.
        process = null
        port = 0
        try { stdin?.close() } catch (e: Exception) {}
        stdin = null
        // node is killed only if it is still alive 4 seconds after stdin closes. Only on that path
        // is the recorded server killed as well.
        if (!p.waitFor(4, TimeUnit.SECONDS)) {
            Log.w(TAG, "node did not exit on EOF, killing it")
            p.destroyForcibly()
            killRecordedServer()
        }
    }

    /** The last 40 non-blank logcat lines under the nodejs tag since [since]. */
    private fun nodeLogcat(since: Long): String {
        val text = runCatching {
            // Formats epoch milliseconds as seconds.millis for logcat -T; for example, 1234567
            // gives 1234.567. -s limits output to the nodejs tag, and -v raw drops line headers.
            val ts = String.format("%d.%03d", since / 1000, since % 1000)
            val p = ProcessBuilder("logcat", "-d", "-v", "raw", "-T", ts, "-s", "nodejs:*")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(3, TimeUnit.SECONDS)
            out.lines().filter { it.isNotBlank() && !it.startsWith("-----") }.takeLast(40).joinToString("\n")
        }.getOrNull().orEmpty()
        return text.ifBlank { "(no node output in logcat)" }
    }

    /** Kills the pid recorded in userdata/engine.pid if it still is a
     *  libllama_server process, and removes the record. */
    private fun killRecordedServer() {
        val f = File(File(ctx.filesDir, "userdata"), "engine.pid")
        // An unreadable file or a missing pid field returns without killing anything.
        val pid = runCatching { Regex("\"pid\":(\\d+)").find(f.readText())?.groupValues?.get(1)?.toInt() }.getOrNull() ?: return
        val cmdline = runCatching { File("/proc/$pid/cmdline").readText().substringBefore('\u0000') }.getOrNull().orEmpty()
        // The first NUL-separated entry of /proc cmdline is the program path. Its file name is
        // checked so that a reused pid belonging to another program is not killed.
        if (cmdline.substringAfterLast('/').startsWith("libllama_server")) {
            android.os.Process.killProcess(pid)
            f.delete()
        }
    }
}
