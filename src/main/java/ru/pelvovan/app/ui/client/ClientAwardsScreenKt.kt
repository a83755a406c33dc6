package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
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
import ru.pelvovan.app.core.design.awardImageByName
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.nominationImage
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.HallTitle

// Draws one hall row with its award icon and title texts.
@Composable
private fun HallRow(title: HallTitle) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .poolBlock(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When awardImageByName returns null for this icon name, the row falls back to the
        // nomination's image.
        AwardIcon(
            image = awardImageByName(title.icon) ?: nominationImage(title.nomination),
            size = 28.dp,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1 gives the texts the width left after the 28 dp icon and the 10 dp spacer, so a
        // long title wraps.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title.title,
                color = cyan700,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            val group = title.groupName
            // With no group name the suffix is empty, so the line reads "сезон 3". With group "A"
            // it reads "сезон 3 · A".
            val suffix = if (group == null) "" else " · $group"
            Text(
                text = "сезон ${title.season}$suffix",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
