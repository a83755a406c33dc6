package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.data.remote.GuardianInviteCreated

@Composable
internal fun GuardianLinkDialog(
    link: GuardianInviteCreated,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    // Label flips to "Скопировано" after a tap; resets when the link changes.
    var copied by remember(link.id) { mutableStateOf(false) }
    // Dismissing the dialog from outside calls the same onClose as "Готово".
    PoolDialog(
        title = "Ссылка готова",
        onDismiss = onClose,
        actions = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PoolButton("Готово", onClick = onClose, variant = PoolButtonVariant.Secondary, compact = true)
                // onCopy runs before the label changes. The label then stays "Скопировано" on
                // later taps.
                PoolButton(
                    if (copied) "Скопировано" else "Скопировать",
                    onClick = {
                        onCopy()
                        copied = true
                    },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
                PoolButton("Поделиться", onClick = onShare, compact = true)
            }
        },
    ) {
        DialogText(
            "Перешлите её второму родителю в мессенджере. Открыв ссылку, он придумает свой пароль — или войдёт своим, если уже заходил в кабинет с этим номером, — и увидит ребёнка.",
            color = neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // The link itself, set apart in a bordered box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(paper)
                .border(1.dp, divider, RoundedCornerShape(poolCornerSmall))
                .padding(12.dp),
        ) {
            // No line limit is set, so a long URL wraps instead of being cut off.
            Text(link.url, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Null expiry or phone is dropped, so the list holds zero, one or two parts joined by ",
        // ". With both set it reads "Действует до <date>, только для номера <phone>"; with neither
        // it is an empty string.
        val limits = listOfNotNull(
            link.expiresAt?.let { "Действует до ${it.formatDate()}" },
            link.phone?.let { "только для номера ${it.formatPhone()}" },
        ).joinToString(", ")
        DialogText(
            buildString {
                // The prefix and its ". " are added only when there is a limit, so the note never
                // opens with a stray period.
                if (limits.isNotBlank()) append(limits, ". ")
                append(
                    "Бассейн ссылку не хранит: потеряется — нажмите «Пригласить заново», прежняя перестанет работать.",
                )
            },
            color = neutral700,
        )
    }
}
