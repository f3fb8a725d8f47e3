/*
 * Unpacks the bundled app asset tree into filesDir/app as real files. The copy is skipped when the
 * stamp file inside that tree already holds the package's current lastUpdateTime. install checks
 * the stamp and calls copy, which walks the asset tree recursively.
 */
package studio.britetia.android

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the assets/app tree out to real files, and copies it again when the
 * package's last update time changes.
 */
object Assets {
    fun install(ctx: Context): File {
        val dst = File(ctx.filesDir, "app")
        val stamp = File(dst, ".installed")
        val versionMark = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0L)).lastUpdateTime.toString()
        if (stamp.isFile && stamp.readText() == versionMark) return dst
        dst.deleteRecursively()
        copy(ctx, "app", dst)
        // The stamp is written only after the copy finishes, so an interrupted copy leaves no
        // matching stamp and is redone on the next install.
        stamp.writeText(versionMark)
        return dst
    }

    private fun copy(ctx: Context, from: String, to: File) {
        val names = ctx.assets.list(from).orEmpty()
        // An asset path that lists no children is opened and copied as a file. Otherwise it is
        // created as a directory and each child is copied in turn.
        if (names.isEmpty()) {
            to.parentFile?.mkdirs()
            ctx.assets.open(from).use { i -> FileOutputStream(to).use { o -> i.copyTo(o) } }
        } else {
            to.mkdirs()
            for (n in names) copy(ctx, "$from/$n", File(to, n))
        }
    }
}
