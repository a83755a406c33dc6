package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolCoachRow

// Строка одного тренера: имя, телефон, статус анкеты и состояние персональной записи.
@Composable
private fun CoachRow(row: PoolCoachRow, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(
            text = row.name,
            color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
        )
        // A blank phone is skipped entirely rather than leaving an empty line.
        row.phone?.takeIf { it.isNotBlank() }?.let {
            Text(text = formatPhone(it), color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Copied into a local so the null check below smart-casts it and createdAt can be read
            // without another null check.
            val pending = row.pending
            // Order matters: a pending submission wins over an existing profile, so a coach who
            // has both shows only "ждёт решения" until it is decided.
            when {
                pending != null -> {
                    Tag("ждёт решения", RowStatus.Crit)
                    // дата подачи, если известна (createdAt)
                    pending.createdAt?.let { at ->
                        Text("  прислана ${formatDate(at)}", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                }
                row.profile != null -> {
                    Tag("действует", RowStatus.Ok)
                    // дата обновления анкеты, если известна
                    row.profileUpdatedAt?.let { at ->
                        Text("  с ${formatDate(at)}", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                }
                else -> Tag("анкеты нет", RowStatus.Info)
            }
        }
        // Персональная запись показывается отдельной строкой, независимо от статуса анкеты.
        if (row.personal.enabled) {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only null counts as missing: a blank but non-null url still gets the Ok tag.
                val hasUrl = row.personal.url != null
                Tag(
                    if (hasUrl) "персональные" else "персональные — нет ссылки",
                    if (hasUrl) RowStatus.Ok else RowStatus.Crit,
                )
                // No text when personalWhoText returns null; the leading spaces separate it from
                // the tag.
                personalWhoText(row.personal)?.let {
                    Text("  $it", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}
