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
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.AwardLevel

// Draws one award level as a row with its title, rule and reached status.
@Composable
private fun LevelRow(level: AwardLevel) {
    // Top alignment keeps the status label level with the title when the rule wraps onto several
    // lines.
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Top) {
        // The weighted column takes only the width left after the spacer and status label, so long
        // titles or rules wrap instead of pushing the status off the row.
        Column(Modifier.weight(1f)) {
            Text(
                level.title,
                color = if (level.reached) ink else neutral600,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                level.rule,
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (level.reached) "пройдено" else "закрыто",
            color = if (level.reached) ink else neutral600,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
