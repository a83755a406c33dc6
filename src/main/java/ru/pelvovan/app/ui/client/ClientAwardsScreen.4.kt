package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700

// An award icon beside a title and a description line.
@Composable
private fun Rule(image: DrawableResource, title: String, about: String) {
    // CenterVertically keeps the icon centred against the whole two-line text block.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AwardIcon(image, 24.dp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column only the width left after the 24dp icon and 8dp gap, so
        // long titles and descriptions wrap instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(
                text = title,
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            androidx.compose.material3.Text(
                text = about,
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
