package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700

// Renders one article block according to its type; unknown types render nothing.
@Composable
private fun PreviewBlock(block: BlockForm, state: PoolSettingsState) {
    // Shared by paragraphs, list items and quotes; automatic hyphenation narrows the gaps that
    // justified text leaves.
    val articleBody = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 19.sp,
        textAlign = TextAlign.Justify,
        lineHeight = 29.sp,
        hyphens = Hyphens.Auto
    )
    // Headings are only trimmed, with no inline formatting.
    when (block.type) {
        "p" -> articleParagraphs(block.text).forEach { paragraph ->
            Text(articleInline(paragraph), modifier = Modifier.padding(top = 12.dp), color = ink, style = articleBody)
        }
        "h2" -> Text(block.text.trim(), modifier = Modifier.padding(top = 24.dp, bottom = 2.dp), color = ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 29.sp)
        "h3" -> Text(block.text.trim(), modifier = Modifier.padding(top = 18.dp), color = ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
        "list" -> Column(modifier = Modifier.padding(top = 12.dp)) { listItems(block.text).forEachIndexed { index, item ->
            Row(modifier = Modifier.padding(bottom = 6.dp)) {
                // Numbering starts at 1, and the fixed 34dp marker column keeps item text aligned
                // across rows.
                Text(if (block.ordered) "${index + 1}." else "•", modifier = Modifier.width(34.dp), color = ink, style = articleBody)
                // weight(1f) gives the item the row width left after the marker, so long items
                // wrap beside the marker instead of under it.
                Text(articleInline(item), modifier = Modifier.weight(1f), color = ink, style = articleBody)
            }
        } }
        "image" -> Column(modifier = Modifier.padding(top = 16.dp)) {
            // A blank caption falls back to a fixed label, so PreviewImage always gets non-blank
            // text even when no caption is shown below.
            PreviewImage(block.imageId, state, block.caption.ifBlank { "Картинка" })
            // Trimming first means a whitespace-only caption shows no caption line.
            block.caption.trim().takeIf { it.isNotEmpty() }?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = neutral700, fontSize = 15.sp, lineHeight = 20.sp) }
        }
        "quote" -> Column(modifier = Modifier.padding(top = 14.dp).fillMaxWidth().background(cyan100).drawBehind {
            // Accent bar along the left edge of the quote.
            drawRect(cyan, size = Size(3.dp.toPx(), size.height))
        }.padding(start = 15.dp, top = 2.dp, end = 12.dp, bottom = 14.dp)) {
            articleParagraphs(block.text).forEach { paragraph ->
                Text(articleInline(paragraph), modifier = Modifier.padding(top = 12.dp), color = ink, style = articleBody)
            }
        }
    }
}
