package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.RestorationRow

@Composable
private fun ListNote(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp),
        color = neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Counters of a restoration row joined with « · »; zero counters other than «отработано» are skipped,
 * «ждут» is highlighted in cyan and «сгорело» in magenta.
 */
private fun countsLine(row: RestorationRow): AnnotatedString = buildAnnotatedString {
    val parts = buildList<Pair<String, SpanStyle?>> {
        // «отработано» is always added, even at zero, so the line is never empty and always starts
        // with it.
        add("отработано ${row.workedOff}" to null)
        if (row.booked > 0) add("записаны ${row.booked}" to null)
        if (row.free > 0) {
            // Without freeUntil the deadline suffix is empty, giving e.g. «ждут 3».
            val deadline = row.freeUntil?.let { " до ${dayDotMonth(it)}" } ?: ""
            add("ждут ${row.free}$deadline" to SpanStyle(color = cyan700, fontWeight = FontWeight.SemiBold))
        }
        if (row.shownBurned > 0) add("сгорело ${row.shownBurned}" to SpanStyle(color = magenta700))
        if (row.toRecalc > 0) add("в перерасчёт ${row.toRecalc}" to null)
        if (row.declined > 0) add("отказались ${row.declined}" to null)
        if (row.withdrawn > 0) add("снято ${row.withdrawn}" to null)
    }
    parts.forEachIndexed { i, (text, style) ->
        if (i > 0) append(" · ")
        // withStyle scopes the colour to this part alone, leaving separators and neighbours plain.
        if (style == null) append(text) else withStyle(style) { append(text) }
    }
}

/** Row of a single athlete: name, archive tag and a sub-line with sick groups and a deleted sick note mark. */
@Composable
private fun KidRow(row: RestorationRow, onClick: () -> Unit) {
    // Missing parts are dropped before joining, so with no sick groups and another source this is
    // empty and sub becomes null.
    val where = listOfNotNull(
        row.sickGroups.takeIf { it.isNotEmpty() }?.let { "болел: ${it.joinToString(", ")}" },
        if (row.source == "sick_leave_deleted") "справка удалена" else null,
    ).joinToString(" · ")
    // Null and blank names both fall back to «Без имени».
    val title = row.athleteName?.takeIf { it.isNotBlank() } ?: "Без имени"
    val tag = if (row.archived) "в архиве" else null
    CountsRow(
        title = title,
        tag = tag,
        sub = where.ifBlank { null },
        row = row,
        onClick = onClick,
    )
}

/** Summary row: counters without a tag. */
@Composable
private fun TotalsRow(title: String, sub: String, row: RestorationRow, onClick: () -> Unit) {
    CountsRow(title = title, tag = null, sub = sub, row = row, onClick = onClick)
}
