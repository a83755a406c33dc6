/*
 * Draws a fixed 44 dp square send button with a paper-plane icon from the shared compose
 * resources.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paper_plane_right

/** Square send button beside a message field; grey while there is nothing to send. */
@Composable
fun SendSquare(onClick: () -> Unit, enabled: Boolean = true) {
    // Clip comes before background so the fill follows the rounded corners. clickable is disabled
    // together with the grey fill, so a disabled button does not respond to taps.
    Box(
        Modifier.size(44.dp)
            .clip(RoundedCornerShape(poolCornerSmall))
            .background(if (enabled) cyan else neutral300)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is the text screen readers announce for the icon. The tint stays
        // paper in both states; only the background changes.
        Icon(painterResource(Res.drawable.ic_paper_plane_right), contentDescription = "Отправить", modifier = Modifier.size(22.dp), tint = paper)
    }
}
