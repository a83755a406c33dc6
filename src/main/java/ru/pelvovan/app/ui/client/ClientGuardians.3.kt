package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.GuardianAccessRequest

// One pending access request: who asks, when, and approve / decline buttons.
@Composable
private fun AccessRequestRow(
    request: GuardianAccessRequest,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    // A blank name counts as missing, so the heading always has a subject.
    val who = request.name?.takeIf { it.isNotBlank() } ?: "Второй родитель"
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // A non-blank request.text replaces the whole built heading. Otherwise the heading is the
        // name plus the formatted phone when one is present, e.g. "Второй родитель, <phone>,
        // просит доступ".
        Text(
            text = request.text?.takeIf { it.isNotBlank() }
                ?: (listOfNotNull(who, request.phone?.let(::formatPhone)).joinToString(", ") + ", просит доступ"),
            color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        // Only the dates that are present are joined. The first part is constant, so this line is
        // never empty.
        NoteText(
            listOfNotNull(
                "ждёт вашего ответа",
                request.createdAt?.let { "с ${formatDate(it)}" },
                request.expiresAt?.let { "запрос действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            color = magenta700,
        )
        // This warning repeats the last sentence of guardianAccessWhat word for word; change both
        // together.
        Text(
            "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both buttons share busy, so neither can be pressed while it is true.
            PoolButton("Дать доступ", onApprove, variant = PoolButtonVariant.Secondary, enabled = !busy, compact = true)
            PoolButton("Не давать", onDecline, variant = PoolButtonVariant.Ghost, destructive = true, enabled = !busy, compact = true)
        }
    }
}

fun guardianAccessWhat(athlete: Athlete): String =
    "Второй родитель будет видеть ${nameAccusative(athlete.firstName)} так же, как вы: расписание, посещения, квитанции, переписку с тренером. " +
        "Анкета и договор останутся только у вас. Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."
