/*
 * Shows a dialog for sending a certificate on behalf of an athlete: the user picks a certificate
 * kind, for some kinds a period of illness, and a file, and the dialog passes them to the caller
 * through onSend. The chosen kind, dates and file live only in this composable's remembered state.
 * The caller owns busy, estimate and sent and feeds them back in. When a kind needs a period and
 * has a start date, each edit asks the caller for an estimate via onEstimate, which is shown under
 * the date fields.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.ui.common.estimateText

@Composable
fun CertificateDialog(
    kind: CertKind,
    athleteName: String,
    busy: Boolean,
    estimate: CertEstimate? = null,
    sent: List<Certificate> = emptyList(),
    onEstimate: (from: String, to: String?) -> Unit = { _, _ -> },
    onSend: (certKind: String, from: String?, to: String?, file: PickedFile) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered without a key, so the selection starts from kind and later changes to kind do not
    // reset it.
    var picked by remember { mutableStateOf(kind) }
    // Dates are kept as raw text from DateField; a blank string means the date is not set.
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<PickedFile?>(null) }

    // The effect restarts whenever the kind or a date changes, so onEstimate runs after each edit.
    // A kind without a period never triggers it, and a blank end date is passed as null, meaning
    // still ill.
    LaunchedEffect(picked, from, to) {
        if (picked.needsPeriod && from.isNotBlank()) {
            onEstimate(from, to.ifBlank { null })
        }
    }

    // With a file picked and a kind that needs a period, a blank start date keeps sending off; a
    // kind without a period only needs the file and not busy.
    val canSend = file != null && (!picked.needsPeriod || from.isNotBlank()) && !busy
    PoolDialog(
        title = "Отправить справку",
        onDismiss = remember(busy, onClose) {
            {
                // Dismiss requests are ignored while busy; the lambda is remembered per busy and
                // onClose, so it is rebuilt only when they change.
                if (!busy) {
                    onClose()
                }
            }
        },
        footer = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            PoolButton(
                text = if (busy) "Отправляю…" else "Отправить",
                onClick = {
                    file?.let {
                        // Blank date fields are sent as null, not as empty strings; a kind without a
                        // period sends no dates at all.
                        onSend(picked.key, from.takeIf { picked.needsPeriod }?.ifBlank { null }, to.takeIf { picked.needsPeriod }?.ifBlank { null }, it)
                    }
                },
                enabled = canSend,
            )
        },
    ) {
        DialogText("$athleteName · администратор проверит подпись, дату и фамилию.", Neutral700)
        Spacer(Modifier.height(12.dp))
        // Switching kind keeps the typed dates and file, even when the new kind hides the date
        // fields.
        PoolSegment(
            options = CertKind.entries.toList(),
            selected = picked,
            label = { it.title },
            onSelected = { picked = it },
        )
        Spacer(Modifier.height(8.dp))
        Text(picked.about, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        // Only the first pending entry whose kind string equals the selected key is reported;
        // since is empty when createdAt is null or blank, otherwise a space plus the formatted
        // date.
        sent.firstOrNull { it.status == "pending" && it.kind == picked.key }?.let { waiting ->
            val since = waiting.createdAt?.takeIf { it.isNotBlank() }?.let { " ${formatDate(it)}" } ?: ""
            Spacer(Modifier.height(8.dp))
            DialogText("Справка этого вида уже отправлена$since и ждёт проверки.", Neutral700)
        }
        if (picked.needsPeriod) {
            Spacer(Modifier.height(12.dp))
            DateField(
                value = from,
                onChange = { from = it },
                label = "Болел с",
                enabled = !busy,
            )
            Spacer(Modifier.height(8.dp))
            DateField(
                value = to,
                onChange = { to = it },
                label = "По какое",
                enabled = !busy,
                hint = "Если ещё болеет — оставьте пустым",
            )
            // An estimate held by the caller stays hidden until a start date is typed.
            if (from.isNotBlank() && estimate != null) {
                Spacer(Modifier.height(10.dp))
                Text(estimateText(estimate), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        FilePickBlock(file = file, busy = busy, onPicked = { file = it })
        if (busy) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Cyan,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "Отправляю справку, не закрывайте окно",
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}

/**
 * Forwards its arguments unchanged to the design-system FilePickBlock.
 */
@Composable
fun FilePickBlock(file: PickedFile?, busy: Boolean, onPicked: (PickedFile) -> Unit) =
    ru.pelvovan.app.core.design.FilePickBlock(file, busy, onPicked)
