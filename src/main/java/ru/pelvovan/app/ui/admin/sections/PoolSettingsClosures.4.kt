package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PoolClosure

// Draws one closure entry with its period, status tag, reason, details and an
// optional reopen button.
@Composable
private fun ClosureRow(closure: PoolClosure, reasons: Map<String, String>, canReopen: Boolean, onReopen: () -> Unit) {
    val canceled = closure.canceledAt != null
    val over = passed(closure.endsAt)
    // Current only when its start has passed and it is neither canceled nor over.
    val now = !canceled && !over && passed(closure.startsAt)
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight without fill lets a long period shrink rather than push the tag out of the
            // row.
            Text(
                periodText(closure),
                color = if (canceled || over) neutral700 else ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(8.dp))
            // Order matters: a canceled closure shows "снято" even after its end has passed, and
            // "over" is checked before "now".
            when {
                canceled -> Tag("снято", RowStatus.Info)
                over -> Tag("прошло", RowStatus.Info)
                now -> Tag("закрыт сейчас", RowStatus.Crit)
                else -> Tag("впереди", RowStatus.Wait)
            }
        }
        // A free-text reason of an "other" closure wins over the mapped label
        val reason = closure.reasonText?.takeIf { closure.reason == "other" && it.isNotBlank() }
            ?: reasons[closure.reason] ?: closure.reason
        Text(reason, color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        // Parts are joined with " · "; a null or blank creator name drops out instead of leaving
        // an empty segment.
        Text(
            listOfNotNull(
                "отменено: " + plural(
                    closure.sessionsCanceled, "тренировка", "тренировки", "тренировок",
                ),
                if (closure.notify) "родителям сообщили" else "без сообщения",
                closure.createdByName?.takeIf(String::isNotBlank),
            ).joinToString(" · "),
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // Current and upcoming closures get the button; canReopen only disables it, so the button
        // stays visible without permission.
        if (!canceled && !over) {
            PoolButton(
                "Снять закрытие",
                onReopen,
                PoolButtonVariant.Secondary,
                modifier = Modifier.padding(top = 6.dp),
                enabled = canReopen,
                compact = true,
            )
        }
    }
}
