/*
 * Runs the phone-side actions for links, files, sharing and update installs, with `host` cast to
 * `Context`. File actions write the bytes into a cache subfolder, turn that file into a content
 * URI through `FileProvider`, and open it with a view intent that grants read access. Every launch
 * ends in `start`, which returns false when no app can handle it.
 */
package ru.pelvovan.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Ссылки, файлы, «Поделиться» и установка сборки на телефоне: через [App] ([androidHost]).
 * Файлы пишутся в кеш приложения и отдаются программам через FileProvider.
 */
internal object AndroidHost {
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun openUrl(host: Any, url: String) = start(host, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun openFile(host: Any, bytes: ByteArray, name: String, mime: String?): Boolean =
        view(host, cacheFile(host, "files", fileNameOf(name, mime), bytes), mime ?: "*/*")

    fun shareText(host: Any, text: String): Boolean =
        start(host, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

    /**
     * `fileNameOf` adds ".apk" because digits after a dot are not an extension, so "pool-0.21.0"
     * becomes "pool-0.21.0.apk". A second download of the same version overwrites that file.
     */
    fun installApk(host: Any, bytes: ByteArray, version: String): Boolean =
        view(host, cacheFile(host, "updates", fileNameOf("pool-$version", APK_MIME), bytes), APK_MIME)

    /**
     * `writeBytes` replaces any earlier file with the same name in the folder.
     */
    private fun cacheFile(host: Any, folder: String, name: String, bytes: ByteArray): File =
        File(File((host as Context).cacheDir, folder).apply { mkdirs() }, name).apply { writeBytes(bytes) }

    private fun view(host: Any, file: File, mime: String): Boolean {
        val context = host as Context
        // `getUriForFile` throws unless a provider is registered under this authority with paths
        // that cover the cache folders.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        return start(host, Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** false — на телефоне нет программы для такого действия. */
    private fun start(host: Any, intent: Intent): Boolean = try {
        (host as Context).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the host set in `App.onCreate` is the
        // Application, not an Activity. Only `ActivityNotFoundException` becomes false; any other
        // exception propagates.
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
