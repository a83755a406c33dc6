package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Round badge with the first letter of a name, in place of a photo. */
@Composable
fun AvatarInitial(name: String, size: Dp = 40.dp) {
    // `clip` comes before `background`, so only the circle is filled.
    Box(Modifier.size(size).clip(CircleShape).background(cyan100), contentAlignment = Alignment.Center) {
        // The text size is 42% of the diameter, so 40.dp gives 16.8.sp. Leading spaces are trimmed
        // first; a blank name leaves the circle empty.
        Text(name.trim().take(1).uppercase(), color = Cyan800, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
    }
}
