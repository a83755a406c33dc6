package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.rememberFilePicker

/**
 * The editor for one news draft, which shows either the form or its preview along with confirm
 * dialogs. State that is keyed by session starts over when another draft is opened.
 */
@Composable
private fun NewsEditorScreen(editor: NewsDraft, state: NewsState, model: NewsViewModel) {
    // Диалог «Закрыть без сохранения?».
    val leavingState = remember { mutableStateOf(false) }
    var leaving by leavingState
    // A null pick, meaning nothing was chosen, is ignored. Only a picked file reaches addPhoto.
    val pick = rememberFilePicker { picked -> picked?.let { model.addPhoto(it) } }
    val tryClose = { tryCloseEditor(editor, model, leavingState) }
    // Предпросмотр, диалоги и поле текста сбрасываются при смене редактируемой новости.
    val session = editor.session
    var previewing by remember(session) { mutableStateOf(false) }
    val unpublishingDraftState = remember(session) { mutableStateOf(false) }
    // The State object itself, not just its value, is handed to confirmTakeOff and submitUnpublish
    // so they can close this dialog.
    var unpublishingDraft by unpublishingDraftState
    val removingPhotoState = remember(session) { mutableStateOf<DraftImage?>(null) }
    // A non-null value both opens the confirm dialog and names the photo. removeImage gets the
    // State so it can clear it.
    var removingPhoto by removingPhotoState
    // Сохраняет черновик; при ошибках проверки возвращает из предпросмотра в редактор.
    val saveAsDraftChecked = {
        model.saveAsDraft()
        if (model.state.value.editor?.let { it.titleError != null || it.bodyError != null } == true) {
            // The check reads the state right after saveAsDraft returns. Only validation errors
            // already set by then bring the user back from preview to the form.
            previewing = false
        }
    }
    // TextFieldValue хранит не только текст, но и курсор с выделением.
    val bodyValueState = remember(session) { mutableStateOf(TextFieldValue(editor.body)) }
    // Keyed by session, so editor.body seeds the field only when another news item is opened.
    // After that, the text, cursor and selection live here and reach the model through
    // updateBodyValue.
    val bodyValue by bodyValueState
    val listState = remember(session) { LazyListState() }
    // Uploading counts as busy, so save, publish and adding another photo stay disabled until the
    // upload ends.
    val busy = state.busy || state.uploading

    if (unpublishingDraft) {
        PoolDialog(
            title = "Сохранить и снять с сайта?",
            onDismiss = { unpublishingDraft = false },
            buttons = {
                PoolButton("Отмена", action = { unpublishingDraft = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Снять с сайта", action = { confirmTakeOff(saveAsDraftChecked, unpublishingDraftState) })
            },
        ) {
            // A blank or whitespace-only title is shown as "Без заголовка" instead of empty
            // quotes.
            val title = editor.title.trim().ifEmpty { "Без заголовка" }
            Text(
                "«$title» сохранится с правками и пропадёт с сайта — ляжет в черновики. " +
                    "Опубликовать снова можно в любой момент.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    removingPhoto?.let { target ->
        val index = editor.images.indexOf(target)
        PoolDialog(
            title = "Убрать фото?",
            onDismiss = { removingPhoto = null },
            buttons = {
                PoolButton("Отмена", action = { removingPhoto = null }, variant = PoolButtonVariant.Secondary)
                PoolButton("Убрать", action = { removeImage(model, target, removingPhotoState) }, destructive = true)
            },
        ) {
            // Photo numbers shown to the user are one-based. Index 0 is the cover, and index 2
            // reads as "Фото 3".
            Text(
                "${if (index == 0) "Фото 1 — обложка — уйдёт" else "Фото ${index + 1} уйдёт"} " +
                    "из новости. Когда новость сохранят, файл удалится с сервера, если не нужен " +
                    "другой новости; до сохранения его можно добавить снова из галереи.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    if (previewing) {
        // Выполняет действие и при ошибках проверки возвращает в редактор.
        val submit = { action: () -> Unit ->
            action()
            if (model.state.value.editor?.let { it.titleError != null || it.bodyError != null } == true) {
                previewing = false
            }
        }
        ru.pelvovan.app.ui.admin.sections.NewsPreviewScreen(
            editor = editor,
            thumbs = state.thumbs,
            busy = busy,
            onClose = { previewing = false },
            onSave = { submitSave(submit, editor, model) },
            onSaveUnpublish = { submitUnpublish(editor, submit, model, unpublishingDraftState) },
        )
        // This early return means the back handler, the leave dialog and the form below are not
        // composed while the preview is shown. Back in preview goes only through onClose.
        return
    }
    // System back, the header arrow and the Cancel button all go through tryClose.
    PoolBackHandler(onBack = tryClose)

    if (leaving) {
        PoolDialog(
            title = "Закрыть без сохранения?",
            onDismiss = { leaving = false },
            buttons = { leavingDialogButtons(model, leavingState) },
        ) { Lorem() }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // A null id means the news has never been saved, so it is not on the site in any
                // form.
                ScreenHeader(
                    kicker = if (editor.id == null) "Новая новость" else "Новость",
                    title = if (editor.id == null) {
                        "пока нигде не видна"
                    } else if (editor.published) {
                        "опубликована — правки сразу видны на сайте"
                    } else {
                        "черновик — на сайте не видна"
                    },
                    onBack = tryClose,
                )

                PoolField(
                    value = editor.title,
                    onValueChange = titleChangeHandler(model),
                    label = "Заголовок",
                    placeholder = "Например: «Лагуна» — третья на первенстве города",
                    error = editor.titleError,
                )
                Spacer(Modifier.height(14.dp))
                // Typing and the bold button share this handler, so both update the local value
                // and the model the same way.
                val onBodyChange = { value: TextFieldValue -> updateBodyValue(model, bodyValueState, value) }
                NewsBodyField(
                    value = bodyValue,
                    onValueChange = onBodyChange,
                    onFormat = { formatBody(onBodyChange, model, bodyValueState) },
                    label = "Текст",
                    hint = "Абзацы — пустой строкой. Жирный — выделите и нажмите «Ж»",
                    error = editor.bodyError,
                )

                SectionKicker("Фотографии · ${editor.images.size} из 15")
                Text(
                    "JPEG или PNG. Первая — обложка: её показывают в списке новостей на сайте.",
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
            }
        }

        // Ключ — id фото, а не индекс.
        itemsIndexed(editor.images, key = { _, image -> image.id }) { index, image ->
            newsEditorImageItem(editor, state, busy, model, removingPhotoState, index, image)
        }

        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                Spacer(Modifier.height(8.dp))
                // Adding is allowed while there are fewer than 15 photos, matching the "из 15"
                // counter above. At 15 the button is disabled.
                PoolButton(
                    label = if (state.uploading) "Загружаем фото…" else "Добавить фото",
                    action = pick,
                    variant = PoolButtonVariant.Secondary,
                    iconRes = Res.drawable.ic_plus,
                    enabled = !busy && editor.images.size < 15,
                )

                Spacer(Modifier.height(28.dp))
                PoolButton(
                    label = "Предпросмотр",
                    action = { previewing = true },
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                )
                Spacer(Modifier.height(10.dp))
                // Набор кнопок зависит от того, опубликована ли новость.
                if (editor.published) {
                    PoolButton(
                        label = "Сохранить",
                        action = saveNews(model),
                        enabled = !busy,
                        fullWidth = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    PoolButton(
                        label = "Сохранить и снять с сайта",
                        action = { unpublishingDraft = true },
                        variant = PoolButtonVariant.Secondary,
                        enabled = !busy,
                        fullWidth = true,
                    )
                } else {
                    PoolButton(
                        label = "Опубликовать",
                        action = publishNews(model),
                        enabled = !busy,
                        fullWidth = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    PoolButton(
                        label = "Сохранить черновик",
                        action = saveDraftNews(model),
                        variant = PoolButtonVariant.Secondary,
                        enabled = !busy,
                        fullWidth = true,
                    )
                }
                Spacer(Modifier.height(10.dp))
                PoolButton("Отмена", action = tryClose, variant = PoolButtonVariant.Ghost, fullWidth = true)
                Spacer(Modifier.height(96.dp))
            }
        }
    }
}
