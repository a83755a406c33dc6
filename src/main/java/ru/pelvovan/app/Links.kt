package ru.pelvovan.app

import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Открыть ссылку (https:, tel:, карта) обработчиком системы. Где его нет, ничего не происходит.
 */
fun openUrl(url: String) {
    androidHost?.let { AndroidHost.openUrl(it, url); return }
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}

/**
 * Открыть файл программой системы: байты пишутся во временный файл с именем [name].
 * false — открыть нечем или не удалось.
 */
fun openFile(bytes: ByteArray, name: String, mime: String?): Boolean = runCatching {
    androidHost?.let { return AndroidHost.openFile(it, bytes, name, mime) }
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false
    val file = File(openedFilesDir(), fileNameOf(name, mime))
    file.writeBytes(bytes)
    Desktop.getDesktop().open(file)
    true
}.getOrDefault(false)

/**
 * Поделиться текстом через системное «Поделиться». На компьютере такого окна нет: false,
 * и вызывающий копирует текст в буфер обмена сам.
 */
fun shareText(text: String): Boolean = androidHost?.let { AndroidHost.shareText(it, text) } ?: false

/** Папка для открываемых файлов, во временном каталоге. */
internal fun openedFilesDir(): File = File(System.getProperty("java.io.tmpdir"), "pool-files").apply { mkdirs() }

/**
 * Имя файла без разделителей пути; расширение по [mime], если в имени его нет
 * (цифры после точки, как в «pool-0.21.0», — не расширение).
 */
internal fun fileNameOf(name: String, mime: String?): String {
    val base = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "file" }
    if (base.substringAfterLast('.', "").let { it.length in 1..5 && it.any(Char::isLetter) }) return base
    val ext = when (mime.orEmpty().substringBefore(';').trim().lowercase()) {
        "application/pdf" -> "pdf"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "video/mp4" -> "mp4"
        "text/csv" -> "csv"
        "application/vnd.android.package-archive" -> "apk"
        else -> return base
    }
    return "$base.$ext"
}
