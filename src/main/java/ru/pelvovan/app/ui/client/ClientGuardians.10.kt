package ru.pelvovan.app.ui.client

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolFormField
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian

// Guardian-related dialogs: removing a second guardian, leaving a guarded athlete, and accepting an invite.
@Composable
fun RemoveGuardianDialog(
    guardian: Guardian,
    athlete: Athlete?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // A null or blank name falls back to the formatted phone, so the sentence always names
    // someone.
    val who = guardian.name?.takeIf { it.isNotBlank() } ?: formatPhone(guardian.phone)
    PoolDialog(
        title = "Убрать второго родителя?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Убрать", onConfirm, danger = true, enabled = !busy)
        },
    ) {
        // Without an athlete, the generic accusative "ребёнка" keeps the sentence grammatical.
        val child = athlete?.let { nameAccusative(it.firstName) } ?: "ребёнка"
        DialogText(
            "$who больше не увидит $child в кабинете и приложении. Пригласить снова можно в любой момент.",
            neutral700,
        )
    }
}

@Composable
fun LeaveGuardedDialog(
    athlete: Athlete,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Больше не видеть ${nameAccusative(athlete.firstName)}?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            // Необратимо со своей стороны: вернуть ребёнка может только новое приглашение от того,
            // кто его ведёт.
            PoolButton(
                "Больше не видеть",
                onConfirm,
                danger = true,
                enabled = !busy,
            )
        },
    ) {
        // A null or blank main parent gives an empty suffix, so the sentence reads "У основного
        // родителя всё…" with no empty parentheses.
        val parent = athlete.mainParent?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        DialogText(
            "${athlete.firstName} пропадёт из вашего кабинета и приложения — вместе с расписанием, квитанциями и перепиской. У основного родителя$parent всё останется как было. Вернуть ребёнка можно только новым приглашением от него.",
            neutral700,
        )
    }
}

@Composable
fun AcceptInviteDialog(
    busy: Boolean,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // remember keeps the typed link across recompositions only while the dialog stays in
    // composition. Reopening starts empty.
    var link by remember { mutableStateOf("") }
    // Accept stays disabled while the link is blank or a request is busy. The text is passed on
    // exactly as typed, untrimmed. Cancel stays enabled throughout, as in the other dialogs.
    PoolDialog(
        title = "Ссылка от другого родителя",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Принять", onClick = { onSend(link) }, enabled = link.isNotBlank() && !busy)
        },
    ) {
        Text(
            "Основной родитель прислал ссылку вида https://club.example/invite/… — она оформит вторым родителем. Вставьте её сюда.",
            color = neutral700,
            style = MaterialTheme.typography.bodyMedium,
        )
        // KeyboardType.Uri only picks the keyboard layout and does not validate the input.
        PoolFormField(
            label = "Ссылка-приглашение",
            required = true,
            value = link,
            onChange = { link = it },
            placeholder = "https://club.example/invite/YEnv4Q...",
            keyboardType = KeyboardType.Uri,
        )
    }
}
