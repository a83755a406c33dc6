package ru.pelvovan.app.ui.client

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
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.awardImage
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.AwardItem

@Composable
private fun AwardRow(award: AwardItem) {
    // Top alignment keeps the icon beside the first line of the name when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        AwardIcon(awardImage(award.kind, award.reason, award.tier), size = 28.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the column the width left after the icon and spacer, so long names wrap
        // instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                awardName(award.kind, award.reason, award.tier, award.note),
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                color = ink,
                fontWeight = FontWeight.SemiBold,
            )
            // The date string is shown unformatted, and the line is omitted when it is null.
            award.sessionDate?.let {
                Text(it, fontSize = 13.sp, lineHeight = 18.sp, color = neutral700)
            }
            // Blank notes are skipped, the same rule awardName uses before putting a note into a
            // progress medal's name.
            award.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 14.sp, lineHeight = 19.sp, color = ink)
            }
        }
    }
}

/** Название награды по виду, причине, уровню и заметке. */
fun awardName(kind: String, reason: String?, tier: String?, note: String? = null): String = when (kind) {
    "symbol" -> when (tier) {
        "cloud" -> "Тучка"
        "half_sun" -> "Полусолнышко"
        else -> "Солнышко"
    }
    "trophy" -> "Трофей чемпиона"
    "cup" -> when (tier) {
        "gold" -> "Золотой кубок"
        "silver" -> "Серебряный кубок"
        else -> "Бронзовый кубок"
    }
    "cloud" -> "Замечание тренера"
    else -> when (reason) {
        "effort" -> "Медаль за старание"
        "progress" -> note?.takeIf { it.isNotBlank() }?.let { "Новый навык: $it" }
            ?: "Медаль за новый навык"
        "discipline" -> "Медаль за дисциплину"
        else -> "Медаль за тренировку"
    }
}
