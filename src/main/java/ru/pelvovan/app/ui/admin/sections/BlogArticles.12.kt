package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.divider

/// Одна строка-кирпичик редактора. Содержимое — по типу блока; фото — общий
/// SettingsPhotoBlock из настроек.
@Composable
private fun BlockEditor(
    index: Int,
    count: Int,
    block: BlockForm,
    title: String,
    state: PoolSettingsState,
    enabled: Boolean,
    uploadingHere: Boolean,
    canAddImage: Boolean,
    canAddBlock: Boolean,
    uploadError: String,
    onEdit: ((BlockForm) -> BlockForm) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
    onAddBelow: () -> Unit,
    onPicked: (PickedFile) -> Unit,
    saveButton: @Composable () -> Unit,
    saveError: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(divider))
        // Номер и название типа + точечное сохранение блока.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${index + 1} · $title".uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = cyan700,
                modifier = Modifier.weight(1f).padding(top = 10.dp, bottom = 6.dp),
            )
            saveButton()
        }
        saveError()
        // Unknown block types fall to the read-only note, yet they can still be moved or removed
        // below.
        when (block.type) {
            "p" -> ArticleTextField(
                text = block.text,
                onChange = { v -> onEdit { it.copy(text = v) } },
                max = 5000,
                placeholder = "Текст абзаца",
                hint = "Новый абзац — с пустой строки",
                minLines = 4,
                enabled = enabled,
            )
            "list" -> {
                // A list keeps one item per line, so its cap is far above a paragraph's 5000.
                ArticleTextField(
                    text = block.text,
                    onChange = { v -> onEdit { it.copy(text = v) } },
                    max = 25050,
                    placeholder = "Каждый пункт — с новой строки",
                    hint = "Пункт — строка, до 50 пунктов",
                    minLines = 3,
                    enabled = enabled,
                )
                Spacer(Modifier.height(8.dp))
                PoolSegment(
                    items = listOf("• Маркеры", "1. Нумерованный"),
                    selected = if (block.ordered) 1 else 0,
                    onSelect = { i -> if (enabled) onEdit { it.copy(ordered = (i == 1)) } },
                )
            }
            "image" -> {
                // With no image attached, no room for another and no upload running here, a note
                // replaces the picker. An already attached image still shows when the limit is
                // reached.
                if (block.imageId == null && !canAddImage && !uploadingHere) {
                    SettingsNote(imagesFullNote())
                } else {
                    SettingsPhotoBlock(
                        photoId = block.imageId,
                        state = state,
                        saving = enabled,
                        label = "Картинка в тексте статьи",
                        onPicked = onPicked,
                        onDetach = { onEdit { it.copy(imageId = null) } },
                        uploading = uploadingHere,
                    )
                }
                UploadError(uploadError)
                Spacer(Modifier.height(10.dp))
                PoolField(
                    value = block.caption,
                    onValueChange = { v ->
                        // Подпись — одной короткой строкой.
                        onEdit { it.copy(caption = v.replace("\n", " ").take(300)) }
                    },
                    label = "Подпись",
                    placeholder = "Необязательно",
                    enabled = enabled,
                )
            }
            "quote" -> ArticleTextField(
                text = block.text,
                onChange = { v -> onEdit { it.copy(text = v) } },
                max = 5000,
                placeholder = "Главное, что стоит запомнить",
                hint = "На сайте — в рамке с заливкой",
                minLines = 2,
                enabled = enabled,
            )
            "h2", "h3" -> PoolField(
                value = block.text,
                onValueChange = { v ->
                    // Заголовок — одной короткой строкой.
                    onEdit { it.copy(text = v.replace("\n", " ").take(200)) }
                },
                placeholder =
                    if (block.type == "h2") "Плавание и осанка" else "Что делать дома",
                enabled = enabled,
            )
            else -> SettingsNote(
                "Этот блок приложение показать не может — его можно поправить на сайте.",
            )
        }
        // Порядок и поштучное удаление — кнопки, а не перетаскивание.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            PoolButton(
                "↑ Выше",
                onClick = { onMove(-1) },
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && index > 0,
                compact = true,
            )
            PoolButton(
                "↓ Ниже",
                onClick = { onMove(1) },
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && index < count - 1,
                compact = true,
            )
            PoolButton(
                "+ Блок ниже",
                onClick = onAddBelow,
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && canAddBlock,
                compact = true,
            )
            Spacer(Modifier.weight(1f))
            // Removal is gated only by enabled, so any block, including the only one, can be
            // removed.
            PoolButton(
                "Убрать",
                onClick = onRemove,
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                enabled = enabled,
                compact = true,
            )
        }
    }
}
