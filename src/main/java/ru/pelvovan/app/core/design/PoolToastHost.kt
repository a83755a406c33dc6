package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay

/** How long a toast stays up before it reports itself shown. */
private const val TOAST_MILLIS = 3000L

/**
 * Shows a non-null message as a dark toast at the bottom for a few seconds, then calls onDismiss
 * (onShown is another name of it) so the screen can clear the message.
 */
@Composable
fun PoolToastHost(message: String?, onDismiss: () -> Unit = {}, onShown: (() -> Unit)? = null) {
    if (message == null) return
    LaunchedEffect(message) {
        delay(TOAST_MILLIS)
        (onShown ?: onDismiss)()
    }
    Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -96)) {
        Text(
            message,
            color = paper,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier
                .padding(horizontal = poolScreenPadding)
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(neutral900)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
