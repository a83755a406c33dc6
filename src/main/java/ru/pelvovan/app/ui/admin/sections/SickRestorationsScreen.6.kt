package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.RestorationRow

@Composable
private fun CountsRow(
    title: String,
    tag: String?,
    sub: String?,
    row: RestorationRow,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .poolBlock(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight makes the title take all the width left over, so the tag and the issued
            // count stay at the right edge and a long title wraps instead of pushing them off.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = Ink,
            )
            if (tag != null) {
                Text(
                    tag,
                    modifier = Modifier.padding(start = 8.dp, top = 1.dp),
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    color = Neutral700,
                )
            }
            // This keeps a gap between the title or tag and the issued count even when the title
            // fills its share.
            Spacer(Modifier.width(10.dp))
            Text(
                "выдано ${row.shownIssued}",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
        }
        Text(
            countsLine(row),
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            color = Neutral700,
            modifier = Modifier.padding(top = 2.dp),
        )
        // A null sub adds no line at all, so no empty gap is left under the counts.
        if (sub != null) {
            Text(sub, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
        }
    }
}

// Turns an ISO date ("yyyy-MM-dd...") into "dd.MM"; shorter strings are returned unchanged.
fun dayDotMonth(iso: String): String {
    if (iso.length < 10) return iso
    // Only the length is checked, not the format.
    return iso.substring(8, 10) + "." + iso.substring(5, 7)
}
