/*
 * Shows an attached file inside a dialog and picks one of four views in a fixed order: a loading
 * spinner, a decoded picture, a document with a button that hands the bytes to the phone, or a
 * failure message. The decoded image is remembered per bytes reference, and the open-failure flag
 * is remembered per file id, so showing another file recomputes both. The close button, dismissing
 * the dialog and the system back action all call the same onClose.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.decodeImage
import ru.pelvovan.app.openFile

/**
 * Просмотрщик приложенного файла в диалоге.
 * Пока файл загружается — спиннер; с байтами — фото во всю ширину,
 * документ — кнопкой «Открыть» через системный просмотрщик телефона;
 * ошибка открытия видна прямо в окне.
 */
@Composable
fun FileViewer(
    file: ViewedFile,
    onClose: () -> Unit,
    /** Если задано и есть байты — рядом с «Закрыть» появляется «Сохранить». */
    onSave: (() -> Unit)? = null,
    saving: Boolean = false,
) {
    // Decoding reruns only when the bytes reference changes. A null result comes from having no
    // bytes or from bytes that do not decode to a picture, and in that case the file goes down the
    // later branches.
    val bitmap = remember(file.bytes) { file.bytes?.let { decodeImage(it) } }
    // Не удалось ли открыть на телефоне; после неудачи показываем объяснение.
    var openFailed by remember(file.id) { mutableStateOf(false) }

    // The save button exists only when a save callback is given and bytes are present. While
    // saving, it is disabled and its label changes.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        dismissButton = if (onSave != null && file.bytes != null) {
            { TextButton(onClick = onSave, enabled = !saving) { Text(if (saving) "Сохраняю…" else "Сохранить") } }
        } else null,
        title = { Text(file.title) },
        text = {
            // Системная «Назад» закрывает просмотрщик.
            PoolBackHandler(onBack = onClose)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Branches are tried from top to bottom, and the last one covers a file that has
                // no bytes and is not loading.
                when {
                    // Loading is checked first, so the spinner wins even if bytes are already set.
                    file.loading -> Loading()
                    bitmap != null -> Image(
                        bitmap = bitmap,
                        contentDescription = "Приложенный файл",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Reached only when bytes exist but did not decode to a picture.
                    file.bytes != null -> {
                        Text(
                            "Это документ, а не фотография — он откроется просмотрщиком телефона.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(10.dp))
                        // openFile reports success as a Boolean. A false result sets openFailed
                        // and reveals the message below, and a later successful tap hides it
                        // again.
                        TextButton(onClick = {
                            openFailed = !openFile(file.bytes, file.title, file.mime)
                        }) { Text("Открыть на телефоне") }
                        // если не вышло — объясняем почему
                        if (openFailed) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Открыть не удалось: на телефоне нет программы для таких файлов. " +
                                    "Поставьте любой просмотрщик PDF.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    else -> Text("Файл не открылся", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}
