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
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.MoneyRecognizedItem
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoText

// Draws one recognized money entry with its kids, months and details.
@Composable
private fun RecognizedRow(item: MoneyRecognizedItem) {
    // With several kids each line shows that kid's share. With one kid the parent name is shown
    // instead, since the total is already that kid's.
    val many = item.kids.size > 1
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        // Время · ребёнок и сумма.
        Row(verticalAlignment = Alignment.Top) {
            // A fixed width keeps kid names aligned across rows whatever the time text.
            Text(
                item.time,
                Modifier.width(46.dp),
                fontSize = 13.5.sp,
                color = Neutral700,
                lineHeight = 19.sp,
            )
            // The name takes the remaining width, so the amount on the right is never squeezed.
            Text(
                item.kids.joinToString(", ") { k ->
                    listOfNotNull(
                        kidFullName(k.name, k.middleName),
                        kidNoText(k.accountNo),
                    ).joinToString(" · ")
                },
                Modifier.weight(1f),
                fontSize = 15.sp,
                color = Ink,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                money(item.amount.roundToInt()),
                fontSize = 15.sp,
                color = Ink,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Сколько за кого — при нескольких детях; при одном — родитель.
        for (k in item.kids) {
            // Parts that are null are omitted. If all are null the string is empty and no line is
            // drawn.
            val who = listOfNotNull(
                if (many) "${k.name} — ${money(k.amount.roundToInt())}" else null,
                k.from?.let { "передано от $it" },
                if (!many) k.parentName?.let { "родитель: $it" } else null,
            ).joinToString(" · ")
            if (who.isNotBlank()) {
                Text(who, Modifier.padding(top = 3.dp), fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp)
            }
            for (m in k.months) {
                // Only "over" and "wait" get colours; any other tone falls back to Ink.
                Text(m.words, Modifier.padding(top = 3.dp), fontSize = 13.5.sp,
                    color = when (m.tone) {
                        "over" -> Magenta700
                        "wait" -> Cyan700
                        else -> Ink
                    }, lineHeight = 18.sp)
            }
        }
        // Разнесённая по оплатам сумма расходится с пришедшей.
        if (abs(item.booked - item.amount) >= 0.01) {
            // Shown only when booked and amount differ by at least 0.01. Both are rounded to whole
            // units just for display.
            Text(
                "В оплатах сейчас ${money(item.booked.roundToInt())} из ${money(item.amount.roundToInt())}",
                Modifier.padding(top = 3.dp), fontSize = 13.sp,
                color = Cyan700, lineHeight = 17.sp,
            )
        }
        // Назначение платежа как есть.
        Text(
            "«${item.purpose}»", Modifier.padding(top = 4.dp), fontSize = 12.5.sp,
            color = Neutral700, lineHeight = 16.sp,
        )
        // Как опознан и откуда — только настоящие даты; без даты выписки
        // показывается имя файла.
        val how = listOfNotNull(
            item.basisWords?.let { "опознан $it" },
            item.viaWords.ifBlank { null },
        ).joinToString(", ")
        // A paid-on or statement day that fails isDate is dropped. The file name appears only when
        // the statement day is missing or not a date, never alongside a valid one.
        val source = listOfNotNull(
            item.paidOn?.takeIf { isDate(it) }?.let { "перевод от ${formatDate(it)}" },
            (item.statementDay?.takeIf { isDate(it) }?.let { "выписка за ${formatDate(it)}" }
                ?: item.file?.let { "файл «$it»" }),
            item.operationNo?.let { "оп. № $it" },
        ).joinToString(" · ")
        // Blank strings are skipped, so an item with no basis, via or source details adds no empty
        // lines.
        listOf(how, source).filter { it.isNotBlank() }.forEach { line ->
            Text(line, Modifier.padding(top = 2.dp), fontSize = 12.5.sp,
                color = Neutral700, lineHeight = 16.sp)
        }
    }
}
