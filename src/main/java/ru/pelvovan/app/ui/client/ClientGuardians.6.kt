package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.GuardianAsked

@Composable
private fun ExpiredAskRow(
    one: GuardianAsked,
    busy: Boolean,
    onRenew: () -> Unit,
) {
    // Карточка истёкшего запроса: текст запроса · даты · примечание под ним · «Попросить снова».
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        // Both null and blank text fall back to the fixed expiry message, so the card is never
        // headed by empty text.
        Text(
            text = one.text?.takeIf { it.isNotBlank() } ?: "Запрос доступа устарел: основной родитель не ответил за две недели.",
            fontSize = 15.sp,
            color = Ink,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        val parts: List<String?> = listOf(
            one.createdAt?.let { "отправлен ${formatDate(it)}" },
            one.expiresAt?.let { "срок ответа вышел ${formatDate(it)}" },
        )
        // Missing dates are dropped. If both are null, the join yields an empty string, and takeIf
        // turns it into null so the fallback note below is shown.
        val sub: String? = parts.filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() }
        NoteText(text = sub ?: "срок ответа вышел", color = Magenta700)
        // While busy, the button is disabled, so onRenew cannot fire again until busy clears.
        PoolButton(
            text = "Попросить снова",
            onClick = onRenew,
            variant = PoolButtonVariant.Secondary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
