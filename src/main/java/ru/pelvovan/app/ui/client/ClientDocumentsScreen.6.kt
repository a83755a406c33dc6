package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Certificate

@Composable
private fun ConsentCheck(checked: Boolean, date: String, onToggle: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle(!checked) }.padding(horizontal = poolScreenPadding, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val box = RoundedCornerShape(poolCornerSmall)
        Box(
            modifier = Modifier
                .padding(top = 2.dp).size(18.dp).clip(box)
                .then(if (checked) Modifier.background(cyan) else Modifier.border(1.5.dp, divider, box)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Check mark drawn as two strokes
            if (checked) Canvas(Modifier.fillMaxSize()) {
                // Coordinates are fractions of the box, so the mark scales with its size.
                val stroke = 2.dp.toPx()
                drawLine(paper, Offset(size.width * 0.24f, size.height * 0.52f), Offset(size.width * 0.44f, size.height * 0.72f), stroke, cap = StrokeCap.Round)
                drawLine(paper, Offset(size.width * 0.44f, size.height * 0.72f), Offset(size.width * 0.76f, size.height * 0.30f), stroke, cap = StrokeCap.Round)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Согласен на обработку персональных данных — своих и ребёнка", color = ink, fontSize = 14.5.sp, lineHeight = 20.sp)
            // The consent date appears only when the box is checked and the date is non-blank.
            val hint = if (checked && date.isNotBlank())
                "Отмечено $date. Бассейн хранит данные, чтобы вести договор, справки и посещаемость." else
                "Бассейн хранит данные, чтобы вести договор, справки и посещаемость."
            Text(hint, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Unknown kinds fall back to the generic label rather than failing.
 */
private fun certKindName(kind: String): String = when (kind) {
    "enterobiasis" -> "Соскоб на энтеробиоз"
    "clearance" -> "Справка о группе здоровья"
    "sick_leave" -> "Больничный"
    else -> "Справка"
}

private fun certTitle(cert: Certificate): String {
    val name = certKindName(cert.kind)
    // A date range is added only for sick_leave with a non-blank absentFrom. Any other kind, or a
    // null or blank start, returns the bare name, e.g. "Больничный".
    val from = cert.absentFrom?.takeIf { cert.kind == "sick_leave" && it.isNotBlank() } ?: return name
    // A null or blank end date drops the dash entirely, leaving "Больничный за <from>".
    val to = cert.absentTo?.takeIf { it.isNotBlank() }?.let { " — ${formatDate(it)}" }.orEmpty()
    return "$name за ${formatDate(from)}$to"
}

/**
 * Any status other than approved or rejected, including unknown ones, is shown as pending.
 */
private fun certStatusTag(status: String): Pair<String, RowStatus> = when (status) {
    "approved" -> "принята" to RowStatus.Ok
    "rejected" -> "отклонена" to RowStatus.Crit
    else -> "на проверке" to RowStatus.Wait
}
