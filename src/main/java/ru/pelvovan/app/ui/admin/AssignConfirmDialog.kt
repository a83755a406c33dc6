package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.AssignAsk

/**
 * Confirmation shown before assigning a bank statement line when the server
 * asks first, either because the payer doesn't look like the kid's family
 * (`payer_not_family`) or because the money may already be recorded.
 *
 * For `payer_not_family` the "no" button either lets the admin pick another
 * kid ([canRepick]) or returns the line to the unmatched list.
 */
@Composable
internal fun AssignConfirmDialog(
    ask: AssignAsk,
    kid: String,
    kidMiddleName: String?,
    amount: String?,
    line: String?,
    canRepick: Boolean,
    onYes: () -> Unit,
    onNo: () -> Unit,
    onCancel: () -> Unit,
) {
    // Only the exact reason "payer_not_family" gets the payer wording; any other reason falls
    // through to the "already recorded" title, buttons and fallback text.
    val isPayer = ask.reason == "payer_not_family"
    val title = if (isPayer) "Проверьте плательщика" else "Записать ещё раз?"
    // Dismissing the dialog calls onCancel, not onNo, so closing it neither confirms nor rejects
    // the line.
    PoolDialog(title = title, onDismiss = onCancel) {
        // Message plus the bank statement line details, scrollable so a long
        // text never pushes the buttons off-screen.
        val body = ask.message.ifBlank { fallbackMessage(ask, kid) }
        Column(
            modifier = Modifier
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(body, color = ink, fontSize = 14.5.sp, lineHeight = 20.sp)
            // The header appears only if amount or line has text; each is then shown on its own,
            // so one can be absent.
            if (!amount.isNullOrBlank() || !line.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Строка выписки",
                    color = neutral700,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                if (!amount.isNullOrBlank()) {
                    Text(
                        amount,
                        color = neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (!line.isNullOrBlank()) {
                    Text(
                        line,
                        color = ink,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        PoolButton(
            text = when {
                // Repicking is offered only in the payer case; otherwise "no" returns the line to
                // the unmatched list.
                isPayer && canRepick -> "Нет, выбрать другого"
                isPayer -> "Нет, вернуть в неопознанные"
                else -> "Не записывать"
            },
            onClick = onNo,
            fullWidth = true,
        )
        Spacer(Modifier.height(8.dp))
        PoolButton(
            text = if (isPayer) yesWord(kidMiddleName, ask.gender) else "Записать ещё раз",
            onClick = onYes,
            variant = PoolButtonVariant.Secondary,
            fullWidth = true,
        )
    }
}

// Picks the pronoun from the patronymic ending, falling back to the gender field.
private fun yesWord(middleName: String?, gender: String?): String {
    // A null or blank middle name becomes "", which matches no ending.
    val m = middleName?.trim()?.lowercase().orEmpty()
    // Patronymic endings win over the gender field, and female endings are tested first. "Ивановна
    // " trims and lowercases to "ивановна", ends in "вна" and gives "Да, её".
    val isFemale = m.endsWith("вна") || m.endsWith("чна") || m.endsWith("кызы")
    val isMale = m.endsWith("ич") || m.endsWith("оглы")
    return when {
        isFemale -> "Да, её"
        isMale -> "Да, его"
        // Gender is consulted only when the patronymic matched neither list; a null or other value
        // gives the neutral "Да, записать".
        gender == "f" -> "Да, её"
        gender == "m" -> "Да, его"
        else -> "Да, записать"
    }
}

// Used when the server sent no message text.
private fun fallbackMessage(ask: AssignAsk, kid: String): String =
    if (ask.reason == "payer_not_family") {
        // A blank payer switches to wording that names no payer.
        if (ask.payer.isNotBlank()) {
            "Плательщик — ${ask.payer}, а у ребёнка $kid и его родителей такой фамилии нет. Точно его платёж?"
        } else {
            "В строке выписки нет фамилии ни ребёнка $kid, ни его родителей. Точно его платёж?"
        }
    } else {
        "Похоже, эти деньги уже записаны вручную. Записать перевод ещё раз — только если семья действительно заплатила дважды."
    }
