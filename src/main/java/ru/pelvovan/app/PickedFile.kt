package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.remember
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URLConnection
import java.nio.file.Files

/** Выбранный пользователем файл: имя, MIME и содержимое целиком. */
class PickedFile(val name: String, val mime: String, val bytes: ByteArray)

/** Файл с диска как [PickedFile]; MIME по содержимому, затем по имени, иначе octet-stream. */
fun pickedFileOf(file: File): PickedFile = PickedFile(
    file.name,
    runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
        ?: URLConnection.guessContentTypeFromName(file.name)
        ?: "application/octet-stream",
    file.readBytes(),
)

/**
 * Выбор файла: возвращает запуск окна выбора; [onResult] получает файл или null при отмене.
 * На компьютере это системное окно выбора файла.
 */
@Composable
fun rememberFilePicker(onResult: (PickedFile?) -> Unit): () -> Unit = rememberChooser("Выбрать файл", null, onResult)

/** Снимок камерой; на компьютере камеры нет — то же окно выбора, только картинки. */
@Composable
fun rememberCameraCapture(onResult: (PickedFile?) -> Unit): () -> Unit =
    rememberChooser("Выбрать фото", setOf("jpg", "jpeg", "png", "webp", "heic", "gif", "bmp"), onResult)

@Composable
private fun rememberChooser(title: String, extensions: Set<String>?, onResult: (PickedFile?) -> Unit): () -> Unit {
    val latest = rememberUpdatedState(onResult)
    return remember(title) {
        {
            // Without a display there is no window to choose in: the pick ends as cancelled.
            val chosen = if (GraphicsEnvironment.isHeadless()) null else FileDialog(null as Frame?, title, FileDialog.LOAD).run {
                if (extensions != null) setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in extensions }
                isVisible = true
                files.firstOrNull()
            }
            latest.value(chosen?.let { runCatching { pickedFileOf(it) }.getOrNull() })
        }
    }
}
