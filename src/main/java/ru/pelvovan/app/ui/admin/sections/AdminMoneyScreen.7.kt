package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today

// Collapsible summary of payments recognized from bank statements; expands into the day view.
@Composable
private fun RecognizedBlock(
    state: MoneyState,
    onToggle: () -> Unit,
    onDay: (String) -> Unit,
) {
    // Nothing is drawn while there is no recognized data.
    val r = state.recognized ?: return
    // Uses the `today` value from the data when it is a valid date, and falls back to the device
    // date otherwise.
    val now = r.today?.takeIf { isDate(it) } ?: today()
    // An invalid or missing date shows the same day as `now`.
    val day = r.date?.takeIf { isDate(it) } ?: now
    // The amount is rounded to a whole number and shown only when the count is above zero.
    val head = "Опознано из выписки · ${r.totals.count}" +
        if (r.totals.count > 0) " · ${money(r.totals.amount.roundToInt())}" else ""
    val via = r.totals.via
    // Zero counts drop out of the subtitle, and hand and split entries share one "вручную" count;
    // only the day word is always present.
    val sub = listOf(
        recognizedDayWord(day, now),
        via.mail.takeIf { it > 0 }?.let { "из почты банка $it" },
        via.upload.takeIf { it > 0 }?.let { "из загруженной выписки $it" },
        (via.hand + via.split).takeIf { it > 0 }?.let { "вручную $it" },
        via.late.takeIf { it > 0 }?.let { "после заведения ребёнка $it" },
    ).filterNotNull().joinToString(" · ")
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 14.dp)
            .clip(RoundedCornerShape(10.dp)).border(1.dp, neutral200, RoundedCornerShape(10.dp)),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(head, style = MaterialTheme.typography.titleMedium)
                Text(sub, fontSize = 13.sp, lineHeight = 17.sp, color = neutral700)
            }
            Spacer(Modifier.width(10.dp))
            Text(
                if (state.recognizedOpen) "свернуть" else "смотреть",
                fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold, color = cyan700,
            )
        }
        // The day view is composed only while expanded.
        if (state.recognizedOpen) {
            RecognizedDay(r, day, now, state.recognizedLoading, onDay)
        }
    }
}
