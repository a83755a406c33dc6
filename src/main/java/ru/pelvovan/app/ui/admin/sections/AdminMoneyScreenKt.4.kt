package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money

// Bank statement block: the upload button, the statement summary and its rows.
@Composable
private fun StatementBlock(
    state: MoneyState,
    onPick: () -> Unit,
) {
    SectionKicker("Банковская выписка")
    Text(
        "Файл из интернет-банка — .csv, .xlsx или .txt: что сошлось, бассейн отметит сам, " +
            "сомнительное встанет в сетку знаком вопроса.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // Disabled while a statement is parsing or any other operation is busy, so a second file
    // cannot be picked mid-run.
    PoolButton(
        text = if (state.statementLoading) "Разбираем выписку…" else "Выбрать файл",
        onClick = onPick,
        variant = PoolButtonVariant.Secondary,
        enabled = !state.statementLoading && !state.busy,
    )
    // Nothing more to show until a statement has been parsed.
    val report = state.statement ?: return
    Spacer(Modifier.height(12.dp))
    state.statementName?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
    Spacer(Modifier.height(6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Tag("проведено ${report.applied}", RowStatus.Ok)
        Tag("на проверку ${report.pending}", RowStatus.Wait)
        Tag("не опознано ${report.unknown}", RowStatus.Crit)
        // The three main counters always show, even at zero; "already" appears only when some rows
        // were seen before.
        if (report.already > 0) Tag("уже было ${report.already}", RowStatus.Info)
    }
    // The hint about question-mark cells is shown only when some payments await a decision.
    if (report.pending > 0) {
        Text(
            "Клетки со знаком вопроса в сетке выше — платежи, в которых бассейн не уверен. " +
                "Нажмите на такую: там строка выписки целиком, и решение за вами.",
            modifier = Modifier.padding(top = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
    for (row in report.items) {
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // toLong() drops any fractional part before formatting, so 1500.75 shows as 1500.
                Text(row.amount.toLong().money(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(10.dp))
                // Only "matched" and "review" are recognised; any other state, including
                // unexpected ones, shows as not identified.
                Tag(
                    when (row.state) {
                        "matched" -> "проведено"
                        "review" -> "на проверку"
                        else -> "не опознано"
                    },
                    when (row.state) {
                        "matched" -> RowStatus.Ok
                        "review" -> RowStatus.Wait
                        else -> RowStatus.Crit
                    },
                )
            }
            // Absent parts are dropped before joining; when none remain the joined string is empty
            // and the "payer not found" text is shown instead.
            Text(
                listOfNotNull(
                    row.date?.formatDate(),
                    row.kidsLabel(),
                    row.eventTitle?.let { "взнос: $it" },
                ).joinToString(" · ").ifBlank { "плательщик не найден" },
                modifier = Modifier.padding(top = 3.dp),
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            row.note?.let {
                Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // The full statement line is shown so the admin can check the match by hand.
            Text(
                row.text,
                modifier = Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
