package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.LtvRow

// One athlete's LTV card: name and total paid, payment count with monthly
// average, then contact and last-visit details.
@Composable
private fun LtvRowView(row: LtvRow) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        // Bottom alignment keeps the amount level with the last line when a long name wraps.
        Row(verticalAlignment = Alignment.Bottom) {
            // weight(1f) gives the name all remaining width, keeping the amount at the right edge.
            Text(
                row.athleteName.ifBlank { "Без имени" },
                color = ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Text(money(row.totalPaid), color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        Text("${plural(row.payments, "платёж", "платежа", "платежей")} · ${money(row.avgPerMonth)} в месяц", color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        // A blank contact becomes null so listOfNotNull drops it, instead of leaving an empty
        // segment before the separator.
        val contact = row.contactName?.takeIf { it.isNotBlank() }
        // Never null: a missing visit date still yields text, so the details line is never empty.
        val lastVisit = row.lastVisit?.let { "последний раз был ${formatDate(it)}" } ?: "ни разу не приходил"
        Text(listOfNotNull(contact, lastVisit).joinToString(" · "), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
