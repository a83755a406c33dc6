package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.minOf
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall

@Composable
private fun PreviewImage(
    id: String?,
    state: PoolSettingsState,
    description: String?,
) {
    // A null id yields no bitmap. The height check below avoids dividing by zero.
    val bmp = id?.let { state.thumbs[it] }
    // Fall back to 16:9 until the thumbnail is loaded.
    val ratio = if (bmp != null && bmp.height > 0) bmp.width.toFloat() / bmp.height else 16f / 9f
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Height follows the image aspect ratio, capped at 520dp. Example: 360dp wide at 16:9
        // gives 202.5dp, while a 1:2 portrait would need 720dp and is cut to 520dp.
        val height = minOf(maxWidth / ratio, 520.dp)
        Box(
            modifier = Modifier.fillMaxWidth().height(height)
                .clip(RoundedCornerShape(poolCornerSmall)).background(neutral200),
            contentAlignment = Alignment.Center,
        ) {
            // A loaded bitmap wins over a failure mark. The error text shows only for a non-null
            // id listed in thumbsFailed; anything else shows the spinner.
            when {
                // Fit keeps the whole image. When the height is capped, the sides are left showing
                // the neutral200 background.
                bmp != null -> Image(bitmap = bmp, contentDescription = description,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                id != null && id in state.thumbsFailed ->
                    Text("картинка не открылась", fontSize = 12.sp, color = neutral700)
                else -> CircularProgressIndicator(modifier = Modifier.size(22.dp),
                    color = cyan700, strokeWidth = 2.dp)
            }
        }
    }
}

/** Inline-разметка статей в AnnotatedString. */
internal fun articleInline(text: String): AnnotatedString = buildAnnotatedString { appendInline(text, 0) }

/** Режем текст на абзацы по пустым строкам; пустые абзацы отбрасываем. */
private fun articleParagraphs(text: String): List<String> =
    text.replace("\r\n", "\n").replace("\r", "\n").trim()
        .split(Regex("\n[ \t]*\n+"))
        .map { it.trim() }.filter { it.isNotEmpty() }
