package ru.pelvovan.app

import java.awt.Desktop
import java.io.File
import java.net.URI

// Desktop stand-ins for opening things outside the program: links (web, tel:, maps), files, sharing.

/** Opens [url] with the system's handler; nothing happens where there is none (a server, tests). */
fun openUrl(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}

/** Opens the bytes in the system's viewer through a temporary file; false when that is not possible. */
fun openFile(bytes: ByteArray?, title: String, mime: String?): Boolean = runCatching {
    if (bytes == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false
    val ext = mime.orEmpty().substringAfter('/', "bin").substringBefore(';').take(8)
    val file = File.createTempFile(title.filter { it.isLetterOrDigit() }.ifEmpty { "file" }.take(40) + "-", ".$ext")
    file.deleteOnExit()
    file.writeBytes(bytes)
    Desktop.getDesktop().open(file)
    true
}.getOrDefault(false)

/** A desktop has no share sheet: false, so callers copy the text instead. */
fun shareText(@Suppress("UNUSED_PARAMETER") text: String): Boolean = false
