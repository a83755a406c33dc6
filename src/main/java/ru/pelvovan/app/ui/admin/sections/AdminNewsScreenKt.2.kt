package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.poolBlock

/**
 * One row of the photo list. index is zero-based and shown one-based, so index 0 reads "Фото 1".
 */
@Composable
private fun PhotoRow(
    index: Int,
    count: Int,
    image: DraftImage,
    thumb: Thumb?,
    enabled: Boolean,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    val bitmap = thumb?.bitmap
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(92.dp)
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Neutral200),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Фото ${index + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // No bitmap: an ellipsis while there is no thumb yet, otherwise a text label.
                Text(
                    text = if (thumb == null) "…" else "фото ${index + 1}",
                    color = Neutral700,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Фото ${index + 1}", style = MaterialTheme.typography.titleSmall)
                // The cover tag follows position, so moving a photo to or from index 0 changes
                // which photo is the cover.
                if (index == 0) {
                    Spacer(Modifier.width(8.dp))
                    Tag(text = "обложка", status = RowStatus.Wait)
                }
            }
            // The image's own size wins and the thumb's size is only a fallback; when neither is
            // known, the size line is left out.
            val size = image.size ?: thumb?.size
            if (size != null) {
                Text(
                    fileSize(size),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Up is disabled on the first row and down on the last, so onMove only ever gets
                // -1 or +1 with the target inside 0..count-1; with count 1 both stay disabled.
                PoolButton(
                    "↑", { onMove(-1) }, PoolButtonVariant.Secondary,
                    enabled = enabled && index > 0, fillWidth = true,
                )
                PoolButton(
                    "↓", { onMove(1) }, PoolButtonVariant.Secondary,
                    enabled = enabled && index < count - 1, fillWidth = true,
                )
                // Removal depends only on enabled, not on position, so the cover photo can be
                // removed too.
                PoolButton(
                    "Убрать", onRemove, PoolButtonVariant.Ghost,
                    danger = true, enabled = enabled, fillWidth = true,
                )
            }
        }
    }
}
