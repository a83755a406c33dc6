package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today

@Composable
private fun NewsPreviewScreen(
    draft: NewsDraft, thumbs: Map<String, Thumb>, busy: Boolean,
    onEdit: () -> Unit, onPublish: () -> Unit, onSaveDraft: () -> Unit,
) {
    // System back does the same as the header back button: it returns to the editor.
    PoolBackHandler(onBack = onEdit)

    val title = draft.title.trim()
    val paragraphs = newsParagraphs(draft.body)
    // The first image is shown as the full-width cover, and every later image goes into the grid
    // below it.
    val cover = draft.images.firstOrNull()
    val rest = draft.images.drop(1)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Предпросмотр", subtitle = "так новость будет выглядеть на сайте", onBack = onEdit)
            Spacer(Modifier.height(8.dp))
            // A blank title shows a muted placeholder in place of the title.
            Text(
                title.ifEmpty { "Без заголовка" },
                style = MaterialTheme.typography.headlineMedium,
                color = if (title.isEmpty()) neutral700 else ink,
            )
            // A draft with no publishedAt shows today's date.
            Text(newsDate(draft.publishedAt ?: today()), fontSize = 13.sp, lineHeight = 17.sp, color = neutral700, modifier = Modifier.padding(top = 6.dp))
        }

        if (cover != null) {
            Spacer(Modifier.height(16.dp))
            PreviewCover(thumbs[cover.id], Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding))
        }

        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            Spacer(Modifier.height(16.dp))
            if (paragraphs.isEmpty()) {
                Text("Текста пока нет", style = MaterialTheme.typography.bodyLarge, color = neutral700)
            }
            paragraphs.forEach { paragraph ->
                Text(newsBoldText(paragraph), style = MaterialTheme.typography.bodyLarge, color = ink, modifier = Modifier.padding(bottom = 12.dp))
            }

            if (rest.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // Grid photos go two per row. Example: the second photo of row 1 is labelled "Фото
                // 5" (1 * 2 + 1 + 2).
                rest.chunked(2).forEachIndexed { row, pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pair.forEachIndexed { i, image ->
                            // Обложка — фото 1, поэтому фото в сетке нумеруются с 2.
                            PreviewPhoto(thumbs[image.id], "Фото ${row * 2 + i + 2}", Modifier.weight(1f).aspectRatio(4f / 3f))
                        }
                        // An odd number of grid photos leaves one photo in the last row. This
                        // spacer takes the empty half so that photo keeps the same width as the
                        // others.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // For a news item that is already published, onPublish keeps it on the site and
            // onSaveDraft takes it off. Both action buttons are disabled while busy.
            if (draft.published) {
                PoolButton("Сохранить", onClick = onPublish, enabled = !busy, fullWidth = true)
                Spacer(Modifier.height(10.dp))
                PoolButton("Сохранить и снять с сайта", onClick = onSaveDraft, variant = PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true)
            } else {
                PoolButton("Опубликовать", onClick = onPublish, enabled = !busy, fullWidth = true)
                Spacer(Modifier.height(10.dp))
                PoolButton("Сохранить черновик", onClick = onSaveDraft, variant = PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true)
            }
            Spacer(Modifier.height(10.dp))
            // This button is the only one that ignores busy, so the user can return to editing at
            // any time.
            PoolButton("← Редактировать", onClick = onEdit, variant = PoolButtonVariant.Ghost, fullWidth = true)
            Spacer(Modifier.height(96.dp))
        }
    }
}
