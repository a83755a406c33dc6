/*
 * Shows an upload dialog for one document kind in an athlete's file. The chosen file is kept in
 * local state, and the upload button passes the kind and that file to onSend. The caller controls
 * busy: while it is true, dismissal is ignored, both buttons are disabled and a progress row is
 * shown. The body text compares kind with the paper's existing items and says whether the new file
 * replaces a copy of the same kind or sits beside a copy of another kind.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PapersResponse

/** Диалог загрузки копии документа в дело. */
@Composable
fun PaperDialog(
    paper: PapersResponse, kind: String, athleteName: String, busy: Boolean,
    onSend: (String, PickedFile) -> Unit, onClose: () -> Unit,
) {
    // Remembered across recompositions; it starts as null, so the upload button stays disabled
    // until a file is picked.
    var file by remember { mutableStateOf<PickedFile?>(null) }
    val title = paper.titleOf(kind)
    // Closing outside the dialog goes through the busy check, so an upload in progress cannot be
    // abandoned by a stray tap.
    PoolDialog(
        title = title,
        onDismiss = { if (!busy) onClose() },
        footer = {
            PoolButton(label = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            val label = if (busy) "Загружаю…" else "Загрузить"
            PoolButton(label = label, onClick = { file?.let { onSend(kind, it) } }, enabled = file != null && !busy)
        },
    ) {
        DialogText(
            "$athleteName · бассейн хранит копию в деле: по ней оформляют договор. " +
                "Приносить бумагу не нужно — подойдёт фотография с телефона или PDF.",
            neutral700,
        )
        // Если такая бумага уже приложена — новый файл заменит её.
        val same = paper.copyOf(kind)
        // Первая другая бумага, у которой уже есть вложение.
        val other = paper.items.firstOrNull { it.kind != kind && it.attachmentId != null }
        // Empty when there is no same-kind copy or it has no createdAt; otherwise it holds " от "
        // followed by the formatted date.
        val since = same?.createdAt?.let { " от ${formatDate(it)}" }.orEmpty()
        // Only the first matching branch is shown: a same-kind copy wins over another kind's copy,
        // and with neither there is no note.
        when {
            same != null -> { Spacer(Modifier.height(8.dp)); DialogText("Сейчас в деле копия$since — новый файл её заменит.", neutral700) }
            other != null -> {
                val otherSince = other.createdAt?.let { " от ${formatDate(it)}" }.orEmpty()
                // A blank stored title falls back to the display title for that item's kind.
                val otherTitle = other.title.ifBlank { paper.titleOf(other.kind) }
                Spacer(Modifier.height(8.dp))
                // Подсказку о недостающей бумаге показываем, только когда загружается обязательная (kind == required).
                val also = if (kind == paper.required) " К договору нужна ещё одна: ${title.replaceFirstChar { it.lowercase() }}." else ""
                DialogText("Сейчас в деле: ${otherTitle.replaceFirstChar { it.lowercase() }}$otherSince — эта копия останется.$also", neutral700)
            }
        }
        // Загружается свидетельство о рождении, а обязательного паспорта в деле ещё нет.
        if (kind == "birth_certificate" && paper.required == "passport" && !paper.hasRequired) {
            Spacer(Modifier.height(8.dp))
            DialogText("Когда паспорт будет готов, приложите и его — к договору бассейну нужен паспорт.", neutral700)
        }
        Spacer(Modifier.height(14.dp))
        // Picking a file stores it in state, which enables the upload button if not busy.
        FilePickBlock(file = file, busy = busy, onPicked = { file = it })
        // Shown below the picker only while the caller reports an upload in progress.
        if (busy) {
            // Индикатор загрузки с просьбой не закрывать окно.
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Загружаю копию, не закрывайте окно", color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
    }
}
