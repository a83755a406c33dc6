package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Files

// Desktop stand-ins for picking a file and taking a photo: both open the system's file dialog.

/** A launcher of the file dialog; [onPicked] gets the file, or null when none was chosen. */
@Composable
fun rememberFilePicker(onPicked: (PickedFile?) -> Unit): () -> Unit {
    val callback = rememberUpdatedState(onPicked)
    return remember { { callback.value(pickFile()) } }
}

/** A desktop has no camera screen: a photo is picked from the files. */
@Composable
fun rememberCameraCapture(onPicked: (PickedFile?) -> Unit): () -> Unit = rememberFilePicker(onPicked)

private fun pickFile(): PickedFile? = runCatching {
    val dialog = FileDialog(null as Frame?, "Выберите файл", FileDialog.LOAD)
    dialog.isVisible = true
    val name = dialog.file ?: return null
    val file = File(dialog.directory, name)
    PickedFile(file.name, Files.probeContentType(file.toPath()) ?: "application/octet-stream", file.readBytes())
}.getOrNull()
