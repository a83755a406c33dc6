package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatMoney
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.lime700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.neutral900
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.MoneyRecognized
import ru.pelvovan.app.data.remote.MoneyRecognizedItem

/** Один день выписки: выбор даты, переход по дням, распознанные строки либо ссылка на последний день с опознанным. */
@Composable
private fun RecognizedDay(
    r: MoneyRecognized,
    day: String,
    now: String,
    loading: Boolean,
    onDay: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 12.dp)) {
        // Every control checks loading, so no new day can be picked while one is still loading.
        DateField(day, onDay, "День", enabled = !loading)
        FlowRow(
            Modifier.padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PoolButton("← день", { onDay(shiftDays(day, -1)) }, PoolButtonVariant.Ghost,
                enabled = !loading, small = true)
            // The forward step is off while loading or once day is not before now (plain String
            // comparison), so this button never moves past today.
            PoolButton("день →", { onDay(shiftDays(day, 1)) }, PoolButtonVariant.Ghost,
                enabled = !loading && day < now, small = true)
            if (day != now)
                PoolButton("Сегодня", { onDay(now) }, PoolButtonVariant.Ghost, enabled = !loading, small = true)
        }
        if (r.items.isEmpty()) {
            val word = recognizedDayWord(day, now)
            Text(
                "${word.replaceFirstChar { it.uppercase() }} из выписки ничего не опознано",
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 13.5.sp, lineHeight = 18.sp, color = neutral700,
            )
            // A prev that is null or fails isDate shows no jump button, only the message above.
            r.prev?.takeIf { isDate(it) }?.let { prev ->
                Spacer(Modifier.height(8.dp))
                PoolButton("Последний день с опознанным: ${recognizedDayWord(prev, now)}",
                    { onDay(prev) }, PoolButtonVariant.Ghost, enabled = !loading, small = true)
            }
        } else r.items.forEach { RecognizedRow(it) }
    }
}

private fun recognizedDayWord(day: String, now: String): String = when (day) {
    // The day equal to now reads as today; the day before now reads as yesterday; any other day
    // shows its formatted date.
    now -> "сегодня"; shiftDays(now, -1) -> "вчера"; else -> formatDate(day)
}

@Composable
private fun RecognizedRow(item: MoneyRecognizedItem) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.title, color = neutral900, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
            // An empty hint shows the status alone, with no dangling separator.
            Text(if (item.hint.isNotEmpty()) "${item.status} · ${item.hint}" else item.status,
                color = neutral600, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // Tabular figures keep digits the same width so amounts line up across rows; one line
        // keeps the amount beside the weighted title column.
        Text(formatMoney(item.amount), color = lime700, fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            style = TextStyle(fontFeatureSettings = "tnum"), maxLines = 1)
    }
}
