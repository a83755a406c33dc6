/*
 * Shows a payment QR image decoded from a viewed file's bytes, with text placeholders while the
 * file is absent, loading or undecodable, followed by an optional amount line and a hint.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.decodeThumbnail

/** QR для оплаты: картинка из открытого файла, пока её нет — ожидание, без файла — [waitingText]. */
@Composable
fun QrBody(file: ViewedFile?, fallbackAmount: Long, waitingText: String, hintText: String) {
    val bytes = file?.bytes
    // Decoding is remembered per byte array, so it reruns only when the bytes change; a decode
    // error yields null and falls through to the waiting text.
    val bitmap = remember(bytes) { bytes?.let { runCatching { decodeThumbnail(it, 900) }.getOrNull() } }
    when {
        file == null -> DialogText(waitingText, neutral700)
        file.loading -> DialogText("Загружаю QR…", neutral700)
        bitmap != null -> Image(bitmap, "QR для оплаты", Modifier.fillMaxWidth().padding(vertical = 8.dp))
        else -> DialogText(waitingText, neutral700)
    }
    Spacer(Modifier.height(8.dp))
    // Zero or negative amounts print no amount line.
    if (fallbackAmount > 0) DialogText("К оплате: ${money(fallbackAmount)}")
    DialogText(hintText, neutral700)
}
