package studio.britetia.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    @Test
    fun copiesTreeSkipsOnStampAndCopiesAgainAfterUpdate() {
        val ctx = RuntimeEnvironment.getApplication()
        val host = File(ctx.filesDir, "app/host.js")
        val bundled = ctx.assets.open("app/host.js").use { it.readBytes().decodeToString() }

        assertEquals(File(ctx.filesDir, "app"), Assets.install(ctx))
        assertEquals(bundled, host.readText())

        host.writeText("changed")
        Assets.install(ctx)
        assertEquals("changed", host.readText())

        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).lastUpdateTime = 1234L
        Assets.install(ctx)
        assertEquals(bundled, host.readText())
        assertEquals("1234", File(ctx.filesDir, "app/.installed").readText())
    }
}
