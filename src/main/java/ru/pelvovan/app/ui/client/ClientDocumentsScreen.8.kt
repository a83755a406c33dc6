package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock

// The private composable that draws one document row: an icon, a title with
// a status line, and an optional download button.
@Composable
private fun PaperRow(
    icon: DrawableResource,
    title: String,
    status: String,
    statusBad: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description makes accessibility services skip the icon.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp), tint = cyan700)
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take all the width left over, so long titles wrap and
        // the download button stays at the row's end.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // Only statusBad changes the status colour, from neutral700 to magenta700.
            Text(status, color = if (statusBad) magenta700 else neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // Without onOpen the row has no button and no trailing gap.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            PoolButton("Скачать", onOpen, PoolButtonVariant.Ghost, compact = true)
        }
    }
}
