package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall

// Appends the year taken from the month title, when there is one, to the formatted date.
private fun newsDate(value: String?): String {
    val year = monthTitle(value).substringAfterLast(' ', "")
    return if (year.isEmpty()) formatDate(value) else "${formatDate(value)} $year"
}

@Composable
private fun PreviewCover(thumb: Thumb?, modifier: Modifier) {
    // Falls back to 16:9 when there is no thumb, no bitmap or a zero-height bitmap, which also
    // avoids dividing by zero.
    val ratio = thumb?.bitmap
        ?.takeIf { it.height > 0 }
        ?.let { it.width.toFloat() / it.height }
        ?: 16f / 9f
    BoxWithConstraints(modifier) {
        val matchingHeight = maxWidth / ratio
        // Caps tall images: a 1:2 bitmap at 360dp width would need 720dp and is held to 520dp,
        // with Crop trimming the rest.
        val height = minOf(matchingHeight, 520.dp)
        PreviewPhoto(thumb, "Обложка", Modifier.fillMaxWidth().height(height))
    }
}

@Composable
private fun PreviewPhoto(thumb: Thumb?, description: String, modifier: Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(poolCornerSmall)).background(neutral200),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = thumb?.bitmap
        if (bitmap != null) {
            Image(bitmap, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // A null thumb shows an ellipsis, while a thumb without a bitmap shows the lowercased
            // description.
            Text(if (thumb == null) "…" else description.lowercase(), color = neutral700, fontSize = 12.sp)
        }
    }
}
