package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.NewsItem

// One news entry: title, status tag, a date/photo/author line and the action buttons.
@Composable
private fun NewsRow(
    news: NewsItem,
    busy: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(
            news.title,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.padding(top = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both vals are assigned exactly once in each branch.
            val status: RowStatus
            val statusLabel: String
            if (news.published) {
                status = RowStatus.Ok
                statusLabel = "опубликована"
            } else {
                status = RowStatus.Wait
                statusLabel = "черновик"
            }
            Tag(statusLabel, status)
            Spacer(Modifier.width(8.dp))
            // Published news shows publishedAt, falling back to updatedAt and then createdAt;
            // drafts show updatedAt or createdAt with the "изменена" prefix. If every date is null
            // the label is null and is dropped from the line below.
            val dateLabel = if (news.published) {
                (news.publishedAt ?: news.updatedAt ?: news.createdAt)?.let { formatDate(it) }
            } else {
                (news.updatedAt ?: news.createdAt)?.let { "изменена ${formatDate(it)}" }
            }
            // Zero images gives null, so no "фото: 0" part appears; three images give "фото: 3".
            val photoLine = news.images.size.takeIf { it > 0 }?.let { "фото: $it" }
            // listOfNotNull skips absent parts, so no stray separators appear; with no date,
            // photos or author the line is empty.
            Text(
                listOfNotNull(dateLabel, photoLine, news.authorName).joinToString(" · "),
                color = neutral700,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every button is disabled while busy, so a second action cannot start before the
            // current one ends.
            PoolButton(
                "Изменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
                compact = true,
            )
            // One onToggle callback serves both states; only the label and variant follow
            // news.published.
            if (news.published) {
                PoolButton(
                    "Снять с публикации",
                    onClick = onToggle,
                    variant = PoolButtonVariant.Ghost,
                    enabled = !busy,
                    compact = true,
                )
            } else {
                PoolButton(
                    "Опубликовать",
                    onClick = onToggle,
                    enabled = !busy,
                    compact = true,
                )
            }
            PoolButton(
                "Удалить",
                onClick = onDelete,
                variant = PoolButtonVariant.Ghost,
                danger = true,
                enabled = !busy,
                compact = true,
            )
        }
    }
}
