/*
 * Shows a modal for writing a free-text message; the caller gets the trimmed text through onSend,
 * and the dialog then closes itself through onDismiss.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.neutral700

/** Сообщение родителю или группе: [text] говорит, кто получит; «Отправить» отдаёт текст и закрывает. */
@Composable
fun MessageDialog(title: String, text: String, onSend: (String) -> Unit, onDismiss: () -> Unit) {
    // Held with remember, so the draft starts empty each time the dialog enters composition and is
    // dropped when it closes.
    var message by remember { mutableStateOf("") }
    // «Отправить» stays disabled for empty or whitespace-only input.
    PoolDialog(
        title = title,
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { onSend(message.trim()); onDismiss() }, enabled = message.isNotBlank())
        },
    ) {
        Text(text, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        PoolField(value = message, onValueChange = { message = it }, label = "Сообщение", singleLine = false, minLines = 3)
    }
}
