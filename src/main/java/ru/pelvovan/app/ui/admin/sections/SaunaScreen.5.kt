package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.openUrl

/**
 * A positive total always wins over the billing label. An unknown billing with zero total returns
 * null, which hides the cost line.
 */
private fun costText(b: SaunaBooking): String? = when {
    b.totalRub > 0 -> "${b.totalRub} ₽"
    b.billing == "staff" -> "Персонал"
    b.billing == "free" -> "Бесплатно"
    b.billing == "guest" -> "Под гостя"
    else -> null
}

/**
 * Тело брони: время, имя, контакты (по нажатию на телефон — звонок),
 * комментарий, стоимость, статусные теги. [showTime]=false — время не выводится.
 */
@Composable
internal fun BookingLines(b: SaunaBooking, showTime: Boolean = true) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        val head = (if (showTime) "${saunaTime(b.timeFrom, b.hours)} · " else "") + b.name
        Text(
            text = head,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            fontWeight = if (showTime) FontWeight.SemiBold else FontWeight.Normal,
            color = ink,
        )
        // Missing parts are dropped, so no stray separators appear. If all three are null, an
        // empty line is still shown.
        val contacts = listOfNotNull(peopleText(b), b.phone?.let { formatPhone(it) }, b.email)
            .joinToString(" · ")
        // Dialing keeps only the digits and prefixes "+", so "+7 (900) 123-45-67" opens
        // "tel:+79001234567". Without a phone, the line is not clickable.
        val phoneMod = b.phone?.let { p ->
            Modifier.clickable { openUrl("tel:+" + p.filter { it.isDigit() }) }
        } ?: Modifier
        Text(
            text = contacts,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = neutral700,
            modifier = phoneMod,
        )
        // Blank comments are skipped rather than shown as empty quotes.
        b.comment?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = "«$it»",
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = neutral600,
            )
        }
        costText(b)?.let {
            Text(text = it, fontSize = 13.5.sp, lineHeight = 18.sp, color = ink)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (b.status == "new") {
                Tag("ждёт звонка", RowStatus.Crit)
            }
            if (b.status == "prepay") {
                Tag("ждёт предоплату", RowStatus.Wait)
            }
            // The series tag is independent of status and can appear alongside either status tag.
            if (b.seriesId != null) {
                Tag(b.seriesText ?: "регулярно", RowStatus.Wait)
            }
        }
    }
}
