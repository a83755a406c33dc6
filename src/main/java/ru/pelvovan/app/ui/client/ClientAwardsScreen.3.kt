package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.Neutral700
import org.jetbrains.compose.resources.DrawableResource

@Composable
fun AwardCountTile(value: Int, title: String, image: DrawableResource) {
    // The tile always passes an image and leaves alpha at its default, so the icon fades for a
    // count of zero or below.
    Count(value, title, image = image)
}

// Awards with a zero count are drawn faded unless an alpha is given.
@Composable
private fun Count(value: Int, title: String, image: DrawableResource? = null, alpha: Float = if (value > 0) 1f else 0.55f) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier) {
        // With no image the spacer is skipped too, so the count text sits at the top of the
        // column.
        if (image != null) {
            AwardIcon(image, size = 48.dp, alpha = alpha)
            Spacer(Modifier.height(4.dp))
        }
        Text("$value", style = MaterialTheme.typography.headlineMedium)
        Text(title, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
