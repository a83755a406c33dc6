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
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ChurnMonth

// One row of the churn table: the month title and active count on the left,
// the churned count on the right.
@Composable
private fun ChurnRow(month: ChurnMonth) {
    // Bottom alignment lines the churn count up with the last text line on the left.
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Bottom) {
        // Weight takes the leftover width, keeping the count at the right edge.
        Column(Modifier.weight(1f)) {
            // "-01" turns the month value into a full date for monthTitle. If that yields blank
            // text, the raw month string is shown.
            Text(
                monthTitle("${month.month}-01").ifBlank { month.month },
                color = ink, fontWeight = FontWeight.SemiBold, fontSize = 15.5.sp, lineHeight = 20.sp
            )
            Text(
                plural(month.active, "человек ходил", "человека ходили", "человек ходили"),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp
            )
        }
        Spacer(Modifier.width(8.dp))
        // Zero and any negative churn both show a plain "0" in the neutral colour. Positive counts
        // get the "−" minus sign and the accent colour.
        Text(
            if (month.churned > 0) "−${month.churned}" else "0",
            color = if (month.churned > 0) magenta700 else neutral700,
            fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 19.sp
        )
    }
}
