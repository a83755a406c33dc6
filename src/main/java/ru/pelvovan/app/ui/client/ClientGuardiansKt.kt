package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.GuardianAsked

/**
 * Запросы доступа одним блоком, каждый отдельной карточкой; просроченный
 * показывается строкой с повторной отправкой.
 */
fun LazyListScope.guardianAskedItems(
    asked: List<GuardianAsked>,
    busy: Boolean,
    onCancel: (GuardianAsked) -> Unit,
    onRenew: (GuardianAsked) -> Unit,
    kicker: Boolean = true,
) {
    // An empty list adds no items at all, so the section heading is not shown either.
    if (asked.isEmpty()) return
    if (kicker) {
        item(key = "asked-kicker") {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
                // Singular heading for exactly one request, plural otherwise.
                SectionKicker(if (asked.size == 1) "Запрос доступа" else "Запросы доступа")
            }
        }
    }
    // Item keys derive from id, so two requests with the same id would give duplicate keys, which
    // LazyList rejects.
    asked.forEach { one ->
        item(key = "asked-${one.id}") {
            // An expired request gets only the renew row and no cancel button; return@item skips
            // the card below.
            if (one.expired) {
                ExpiredAskRow(one, busy) { onRenew(one) }
                return@item
            }
            Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
                // Null or blank text falls back to the default message.
                Text(
                    text = one.text?.takeIf { it.isNotBlank() } ?: "Запрос доступа отправлен, ждём ответа.",
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // Only known dates are joined with " · "; with neither date the note is just "ждём
                // ответа".
                NoteText(
                    listOfNotNull(
                        one.createdAt?.let { "отправлен ${it.formatDate()}" },
                        one.expiresAt?.let { "ждём ответа до ${it.formatDate()}" },
                    ).joinToString(" · ").ifBlank { "ждём ответа" },
                    Cyan700,
                )
                Text(
                    text = "Как только основной родитель даст доступ, ребёнок появится в вашем списке и придёт уведомление.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                PoolButton(
                    "Отменить запрос",
                    { onCancel(one) },
                    PoolButtonVariant.Ghost,
                    true,
                    !busy,
                    true,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
