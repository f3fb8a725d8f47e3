package studio.britetia.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.nio.file.Files
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun startReportsPortSplitsStatusFromLogAndStopEndsNode() {
        ctx.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val frames = Collections.synchronizedList(mutableListOf<String>())
        val backend = Backend(ctx) { frames.add(it) }
        val port = backend.start()
        assertTrue(port > 0)
        assertEquals(port, backend.start())
        assertTrue(idleUntil { frames.isNotEmpty() })
        assertTrue(frames[0].contains("\"state\":\"idle\""))
        assertTrue(backend.recentLog().contains("SLOP_READY"))
        assertFalse(backend.recentLog().contains("SLOP_STATUS"))

        val t = System.currentTimeMillis()
        backend.stop()
        assertTrue("node exits on EOF", System.currentTimeMillis() - t < 4000)
        assertFalse(backend.running)
        assertTrue(idleUntil { frames.size == 2 })
    }

    /** Points the native library dir at a node that prints [ready] and then ignores stdin. */
    private fun fakeNode(ready: String) = Files.createTempDirectory("native").toFile().also { dir ->
        File(dir, "libnodehost.so").apply {
            writeText("#!/bin/sh\necho '$ready'\nexec sleep 60\n")
            setExecutable(true)
        }
        ctx.applicationInfo.nativeLibraryDir = dir.path
    }

    @Test
    fun failedStartLeavesNoNodeRunning() {
        val backend = Backend(ctx)
        val dir = fakeNode("SLOP_READY {}")
        assertThrows(IllegalStateException::class.java) { backend.start() }
        assertFalse(backend.running)
        dir.deleteRecursively()
    }

    @Test
    fun stopKillsNodeThatIgnoresEofAndTheRecordedServer() {
        val dir = fakeNode("SLOP_READY {\"port\":1}")
        val server = ProcessBuilder("bash", "-c", "exec -a $dir/libllama_server.so sleep 60").start()
        val record = File(ctx.filesDir, "userdata/engine.pid")
        val backend = Backend(ctx)
        assertEquals(1, backend.start())
        record.writeText("{\"pid\":${server.pid()}}")

        backend.stop()
        assertFalse(backend.running)
        assertTrue(ShadowProcess.wasKilled(server.pid().toInt()))
        assertFalse(record.exists())
        server.destroyForcibly()
        dir.deleteRecursively()
    }
}
