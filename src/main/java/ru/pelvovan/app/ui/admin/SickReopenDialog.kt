/*
 * Renders the admin dialog for returning a sick certificate to review, in two states driven by a
 * ReopenAsk. While done is null it shows a confirmation whose body comes from an optional preview,
 * with a loading line until that preview exists. Once done is set, it swaps to a result dialog
 * built from the ReopenResult. The confirm buttons only call onReopen and onClose, and both
 * dialogs draw their bulleted rows through ReopenLine.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.data.remote.ReopenResult
import ru.pelvovan.app.ui.common.sickPeriod

@Composable
fun SickReopenDialog(
    ask: ReopenAsk,
    onReopen: () -> Unit,
    onClose: () -> Unit,
) {
    // A present result replaces the confirmation entirely; the early return keeps the confirm
    // dialog from also being emitted in the same composition.
    ask.done?.let { done ->
        ReopenDoneDialog(done = done, onClose = onClose)
        return
    }

    val preview = ask.preview
    // Falls back from a non-blank preview name to the certificate's name, then to the literal; for
    // example, preview name "" and certificate name null give "Справка".
    val name = preview?.athleteName?.takeIf { it.isNotBlank() }
        ?: ask.cert.athleteName ?: "Справка"
    // Prefers the preview's non-blank period text, otherwise formats the certificate's absence
    // dates with sickPeriod.
    val period = preview?.period?.takeIf { it.isNotBlank() }
        ?: sickPeriod(ask.cert.absentFrom, ask.cert.absentTo)

    // "Вернуть" is enabled only once a preview has loaded and no request is busy. "Отмена" calls
    // onClose directly but is disabled while busy, which matches the guarded dismissal.
    PoolDialog(
        title = "Вернуть на проверку — $name",
        // Dismissal is ignored while a request is in flight.
        onClose = remember(ask, onClose) { { if (!ask.busy) onClose() } },
        footer = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !ask.busy,
            )
            PoolButton(
                text = "Вернуть",
                onClick = onReopen,
                enabled = preview != null && !ask.busy,
            )
        },
    ) {
        // weight with fill = false lets the body shrink to fit the dialog and scroll when long,
        // without stretching a short body to fill the space.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // With a blank period, the note is just the word, with no trailing space.
            SickNote("больничный" + (if (period.isNotBlank()) " $period" else ""))
            Spacer(Modifier.height(8.dp))
            if (preview == null) {
                Text(
                    text = "Смотрим, что снимется…",
                    fontSize = 14.sp,
                    color = Neutral700,
                    lineHeight = 19.sp,
                )
            } else {
                // Only the first preview line is drawn in Ink; later lines use the muted colour.
                preview.lines.forEachIndexed { idx, line ->
                    ReopenLine(line, isFirst = idx == 0)
                }
                // The family-message block appears only when the message exists and its text is
                // non-blank.
                preview.message?.text?.takeIf { it.isNotBlank() }?.let { text ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Семье придёт сообщение:",
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                        lineHeight = 18.sp,
                    )
                    Text(
                        text = "«$text»",
                        modifier = Modifier.padding(top = 4.dp),
                        fontSize = 14.sp,
                        fontStyle = FontStyle.Italic,
                        color = Neutral700,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReopenDoneDialog(
    done: ReopenResult,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Больничный на проверке",
        onClose = onClose,
        footer = {
            PoolButton(text = "Понятно", onClick = onClose)
        },
    ) {
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // The toast is shown only when it is non-null and non-blank.
            done.toast?.takeIf { it.isNotBlank() }?.let { toast ->
                Text(
                    text = toast,
                    fontSize = 14.sp,
                    color = Ink,
                    lineHeight = 19.sp,
                )
            }
            // Entries whose text is null or blank are dropped. The spacer and rows appear only if
            // something remains, and every row uses the muted non-first style.
            val left = done.leftToCheck.mapNotNull { it.text?.takeIf { s -> s.isNotBlank() } }
            if (left.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                left.forEach { line -> ReopenLine(line, isFirst = false) }
            }
        }
    }
}

/**
 * A fixed 14dp bullet column plus text weighted to the remaining width keeps wrapped lines aligned
 * under the text rather than under the bullet.
 */
@Composable
private fun ReopenLine(text: String, isFirst: Boolean) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    ) {
        Text(
            text = "•",
            fontSize = 14.sp,
            color = Neutral700,
            lineHeight = 19.sp,
            modifier = Modifier.width(14.dp),
        )
        Text(
            text = text,
            fontSize = 14.sp,
            color = if (isFirst) Ink else Neutral700,
            lineHeight = 19.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
