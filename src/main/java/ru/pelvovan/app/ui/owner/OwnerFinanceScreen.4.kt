package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.CoachMoney

// Finance row for one coach: the name and profit, session and attendance counts,
// income, payroll and paid-out amounts, and rating and complaint tags when they apply.
@Composable
private fun CoachMoneyRow(coach: CoachMoney) {
    // Unparseable or blank amounts count as 0, so profit still renders. For example, income
    // "12000" and payroll "15000" give -3000.
    val income = coach.income.toDoubleOrNull() ?: 0.0
    val payroll = coach.payroll.toDoubleOrNull() ?: 0.0
    val profit = income - payroll
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(coach.coachName.ifBlank { "Без имени" }, modifier = Modifier.weight(1f),
                fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 20.sp)
            Spacer(Modifier.width(8.dp))
            // toLong truncates toward zero, so a profit of -0.4 is shown as 0. The colour is
            // chosen from the unrounded value, so that row is still magenta.
            Text(money(profit.toLong()), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = if (profit < 0.0) magenta700 else ink,
                lineHeight = 19.sp)
        }
        Text("${plural(coach.sessions, "тренировка", "тренировки", "тренировок")} · ${plural(coach.attendances, "посещение", "посещения", "посещений")}",
            fontSize = 13.sp, color = neutral700, lineHeight = 18.sp)
        // These are the raw strings, not the parsed values, so the 0 fallback above applies only
        // to profit.
        Text("доход ${money(coach.income)} · зарплата ${money(coach.payroll)} · выплачено ${money(coach.paidOut)}",
            fontSize = 13.sp, color = neutral700, lineHeight = 18.sp)
        // The block is skipped when neither tag applies, which avoids an empty row with top
        // padding.
        if (coach.rating != null || coach.negativeReviews > 0) {
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                coach.rating?.let {
                    // A rating of exactly 4.0 counts as Ok.
                    Tag("оценка $it", if (it >= 4.0) RowStatus.Ok else RowStatus.Wait)
                }
                if (coach.negativeReviews > 0) {
                    Tag(plural(coach.negativeReviews, "жалоба", "жалобы", "жалоб"), RowStatus.Crit)
                }
            }
        }
    }
}
