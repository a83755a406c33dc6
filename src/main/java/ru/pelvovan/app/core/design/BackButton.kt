/*
 * Draws a 36dp rounded back button with a left-arrow icon, and sends both taps and the system back
 * gesture to the same onBack callback.
 */
package ru.pelvovan.app.core.design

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
import ru.pelvovan.app.resources.ic_arrow_left

@Composable
fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Registers a back handler that is always enabled while this button is composed, so system
    // back also calls onBack.
    PoolBackHandler(onBack = onBack)
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(poolCornerSmall))
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        // The 22dp icon is centered in the 36dp box, leaving 7dp on each side.
        Icon(
            painter = painterResource(Res.drawable.ic_arrow_left),
            contentDescription = "Назад",
            modifier = Modifier.size(22.dp),
            tint = cyan700,
        )
    }
}
