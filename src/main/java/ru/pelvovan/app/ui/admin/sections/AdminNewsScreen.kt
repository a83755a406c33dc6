/*
 * Shows the admin news section: a refreshable list of news items with publish, unpublish and
 * delete actions. While the NewsViewModel state holds an editor draft, a full-screen editor with a
 * site-style preview replaces the list. Every action goes through the view model, and both screens
 * redraw from the NewsState it emits. Local Compose state holds only confirmation targets, the
 * preview switch and the body field's cursor and selection. Body markup has one form, bold text
 * between pairs of asterisks: NEWS_BOLD finds it, newsBoldText renders it in the preview, and
 * toggleBold adds or strips it for the editor's selection after checking that the result renders
 * as intended.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.NewsItem
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButtonVariant
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.text.input.TextFieldValue
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.rememberFilePicker
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.surface
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ru.pelvovan.app.core.design.today
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.layout.ContentScale
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral200
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.foundation.layout.size
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCornerSmall

private const val BOLD_BLOCKED = "Жирным это не сделать: мешают звёздочки рядом. Выделите текст без них"
private const val BOLD_SAMPLE = "жирный текст"
/**
 * Body length cap; here toggleBoldApply checks it, and only for bold edits that make the body
 * longer.
 */
private const val MAX_BODY = 20000
/**
 * Photo cap per news item; the editor disables «Добавить фото» once the draft holds this many.
 */
private const val MAX_IMAGES = 15

// Любой символ, кроме пробельного (включая неразрывные и прочие юникодные пробелы).
private const val NOT_SPACE = "[^\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"
private const val THUMB_PX = 320

// **жирный** в пределах одной строки, без пробелов сразу внутри звёздочек.
internal val NEWS_BOLD = Regex("\\*\\*(?=$NOT_SPACE)([^\\n]*?$NOT_SPACE)\\*\\*")
/**
 * The two image types named in the editor's JPEG/PNG note.
 */
internal val NEWS_MIMES = setOf("image/jpeg", "image/png")

/** Управление блогом: список новостей с диалогами удаления и снятия с сайта.
 *
 *  Пока открыт черновик, вместо списка показывается редактор.
 *
 *  @param header шапка раздела над кнопкой «Новость».
 *  @param onBack системная стрелка «Назад» в списке.
 */
@Composable
fun BlogNewsPart(
    header: @Composable () -> Unit,
    onBack: () -> Unit,
) {
    // The factory lambda builds the view model from the app api; state is collected only while the
    // lifecycle is at least started.
    val model = poolViewModel { NewsViewModel(it.api) }
    val state by model.state.collectAsStateWithLifecycle()
    // Items waiting for confirmation; null means no dialog. They are declared before the editor's
    // early return, so they keep their slots while the editor is open.
    var deleting by remember { mutableStateOf<NewsItem?>(null) }
    var unpublishing by remember { mutableStateOf<NewsItem?>(null) }

    // Редактор — экран поверх списка; стрелку «Назад» раздела в это время не ставим.
    val editor = state.editor
    // The toast host is repeated inside the editor branch because the early return skips the one
    // at the bottom of the list.
    if (editor != null) {
        Box(Modifier.fillMaxSize()) {
            NewsEditorScreen(editor, state, model)
            PoolToastHost(state.message, model::clearMessage)
        }
        return
    }

    PoolBackHandler(onBack = onBack)

    // Published items get a stronger button label and a message saying they also leave the site;
    // drafts only lose the draft. Confirming clears the target before it calls delete, so the
    // dialog closes at once.
    deleting?.let { item ->
        PoolDialog(
            title = "Удалить новость?",
            onDismiss = { deleting = null },
            buttons = {
                PoolButton(
                    text = "Оставить",
                    onClick = { deleting = null },
                )
                PoolButton(
                    text = if (item.published) "Удалить навсегда" else "Удалить",
                    onClick = {
                        deleting = null
                        model.delete(item.id)
                    },
                )
            },
        ) {
            Text(
                text = if (item.published) {
                    "«${item.title}» пропадёт с сайта и удалится насовсем."
                } else {
                    "Черновик «${item.title}» удалится насовсем."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Opened only from onToggle of a published row; drafts publish without asking.
    unpublishing?.let { item ->
        PoolDialog(
            title = "Снять с сайта?",
            onDismiss = { unpublishing = null },
            buttons = {
                PoolButton(
                    text = "Оставить",
                    onClick = { unpublishing = null },
                )
                PoolButton(
                    text = "Снять",
                    onClick = {
                        unpublishing = null
                        model.unpublish(item.id)
                    },
                )
            },
        ) {
            Text(
                text = "«${item.title}» пропадёт с сайта и ляжет в черновики — текст и" +
                    " фото останутся. Опубликовать снова можно в любой момент.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Индикатор обновления — только когда список уже есть; первую загрузку показывает заглушка.
        PoolRefreshBox(
            refreshing = state.loading && state.items.isNotEmpty(),
            onRefresh = model::refresh,
        ) { LazyColumn(Modifier.fillMaxWidth()) {
            // The section header and the «Новость» button sit in the first list item, so they
            // scroll together with the rows.
            item {
                Column(
                    Modifier.padding(horizontal = poolScreenPadding),
                ) {
                    header()
                    PoolButton(
                        text = "Новость",
                        icon = Res.drawable.ic_plus,
                        onClick = model::startNew,
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            when {
                // At most one placeholder shows: loading wins over error, error wins over empty,
                // and none shows once items exist, so a failed refresh with old items keeps the
                // list on screen.
                state.loading && state.items.isEmpty() -> item(content = newsLoadingItem)
                // rememberUpdatedState hands errorItem a State, from which it reads the current
                // error text.
                state.error != null && state.items.isEmpty() -> item { errorItem(model, rememberUpdatedState(state)) }
                state.items.isEmpty() -> item(content = newsEmptyItem)
            }

            // Ключ по id, а не по позиции.
            items(state.items, key = { it.id }) { item ->
                NewsRow(
                    news = item,
                    busy = state.busy,
                    onEdit = { model.startEdit(item) },
                    onToggle = { if (item.published) unpublishing = item else model.publish(item.id) },
                    onDelete = { deleting = item },
                )
            }

            item(content = newsSpacer)
        } }

        PoolToastHost(message = state.message, onShown = model::clearMessage)
    }
}

/**
 * Unwraps the State given to errorItem into the current NewsState.
 */
private fun state(state: State<NewsState>) = state.value

private fun deletingItem(deleting: MutableState<NewsItem?>): NewsItem? = deleting.value

private fun setDeletingItem(
    deleting: MutableState<NewsItem?>,
    item: NewsItem?,
) {
    deleting.value = item
}

private fun unpublishingItem(unpublishing: MutableState<NewsItem?>): NewsItem? = unpublishing.value

private fun setUnpublishingItem(
    unpublishing: MutableState<NewsItem?>,
    item: NewsItem?,
) {
    unpublishing.value = item
}

// Buttons of the delete confirmation dialog.
@Composable
private fun deleteButtons(
    vm: NewsViewModel,
    item: NewsItem,
    deleting: MutableState<NewsItem?>,
) {
    PoolButton(text = "Отмена", onClick = { deleting.value = null }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        text = "Удалить",
        onClick = {
            vm.delete(item.id)
            deleting.value = null
        },
        destructive = true,
    )
}

// Buttons of the unpublish confirmation dialog.
@Composable
private fun unpublishButtons(
    vm: NewsViewModel,
    item: NewsItem,
    unpublishing: MutableState<NewsItem?>,
) {
    PoolButton(text = "Отмена", onClick = { unpublishing.value = null }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        text = "Снять",
        onClick = {
            vm.unpublish(item.id)
            unpublishing.value = null
        },
    )
}

/**
 * Shown only while the list is empty and an error is set; retry calls the same refresh as
 * pull-to-refresh.
 */
@Composable
private fun LazyItemScope.errorItem(
    vm: NewsViewModel,
    state: State<NewsState>,
) {
    ErrorState(
        title = "Список не загрузился",
        text = state(state).error,
        onRetry = vm::refresh,
    )
}

// One news entry: title, status tag, a date/photo/author line and the action buttons.
@Composable
private fun NewsRow(
    news: NewsItem,
    busy: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Every action button below takes enabled = !busy, so the whole row is locked while the model
    // reports work in progress.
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
            // Published rows use publishedAt, then updatedAt, then createdAt. Drafts put
            // «изменена» before updatedAt or createdAt. With no date at all the label is null and
            // drops out of the joined line.
            val dateLabel = if (news.published) {
                (news.publishedAt ?: news.updatedAt ?: news.createdAt)?.let { formatDate(it) }
            } else {
                (news.updatedAt ?: news.createdAt)?.let { "изменена ${formatDate(it)}" }
            }
            // Example: a published item with a date, three photos and no author shows «<date> ·
            // фото: 3»; zero photos add nothing.
            val photoLine = news.images.size.takeIf { it > 0 }?.let { "фото: $it" }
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
            PoolButton(
                "Изменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
                compact = true,
            )
            // Only the middle button depends on status. Both variants call onToggle, which opens
            // the unpublish dialog for published items and publishes drafts directly.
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

/**
 * Editor for the current draft. Title and body edits, photo add, move and remove, and the save
 * buttons all call the view model. The screen keeps only dialog flags, the preview switch and the
 * body TextFieldValue. The two confirmation dialogs are composed before the preview branch, so
 * they can also appear over the preview.
 */
@Composable
private fun NewsEditorScreen(editor: NewsDraft, state: NewsState, model: NewsViewModel) {
    // Диалог «Закрыть без сохранения?».
    val leavingState = remember { mutableStateOf(false) }
    var leaving by leavingState
    // A null picker result is ignored; only a picked file reaches addPhoto.
    val pick = rememberFilePicker { picked -> picked?.let { model.addPhoto(it) } }
    // Shared by system Back, the header arrow and «Отмена». It asks for confirmation only when the
    // draft is dirty.
    val tryClose = { onEditorClose(editor, model, leavingState) }
    // Предпросмотр, диалоги и поле текста сбрасываются при смене редактируемой новости.
    val session = editor.session
    var previewing by remember(session) { mutableStateOf(false) }
    val unpublishingDraftState = remember(session) { mutableStateOf(false) }
    var unpublishingDraft by unpublishingDraftState
    val removingPhotoState = remember(session) { mutableStateOf<DraftImage?>(null) }
    var removingPhoto by removingPhotoState
    // Сохраняет черновик; при ошибках проверки возвращает из предпросмотра в редактор.
    val saveAsDraftChecked = {
        model.saveAsDraft()
        if (model.state.value.editor?.let { it.titleError != null || it.bodyError != null } == true) {
            // The check reads model.state.value right after the call, so it sees only errors that
            // saveAsDraft has set before returning.
            previewing = false
        }
    }
    // TextFieldValue хранит не только текст, но и курсор с выделением.
    val bodyValueState = remember(session) { mutableStateOf(TextFieldValue(editor.body)) }
    val bodyValue by bodyValueState
    // Each draft gets a fresh scroll position, so a newly opened news item starts at the top.
    val listState = remember(session) { LazyListState() }
    // A running photo upload locks the same controls as a running request.
    val busy = state.busy || state.uploading

    // Composed before the preview returns, so the preview's «Сохранить и снять с сайта» can raise
    // this dialog over the preview.
    if (unpublishingDraft) {
        PoolDialog(
            title = "Сохранить и снять с сайта?",
            onDismiss = { unpublishingDraft = false },
            buttons = {
                PoolButton("Отмена", action = { unpublishingDraft = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Снять с сайта", action = { saveAsDraftAndUnpublish(saveAsDraftChecked, unpublishingDraftState) })
            },
        ) {
            // A title that is blank after trimming shows as «Без заголовка» in the message.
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
                PoolButton("Убрать", action = { removePhotoAndClear(model, target, removingPhotoState) }, destructive = true)
            },
        ) {
            Text(
                "${if (index == 0) "Фото 1 — обложка — уйдёт" else "Фото ${index + 1} уйдёт"} " +
                    "из новости. Когда новость сохранят, файл удалится с сервера, если не нужен " +
                    "другой новости; до сохранения его можно добавить снова из галереи.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // The preview replaces the form, so the back handler and leave dialog below are not composed
    // then; the preview's own back handler returns to editing.
    if (previewing) {
        // Выполняет действие и при ошибках проверки возвращает в редактор.
        val submit = { action: () -> Unit ->
            action()
            if (model.state.value.editor?.let { it.titleError != null || it.bodyError != null } == true) {
                previewing = false
            }
        }
        // For a published draft, onPublish saves in place and onSaveDraft asks for unpublish
        // confirmation. For an unpublished draft they publish or save as draft. Every path except
        // the confirmation runs through submit.
        ru.pelvovan.app.ui.admin.sections.NewsPreviewScreen(
            draft = editor,
            thumbs = state.thumbs,
            busy = busy,
            onEdit = { previewing = false },
            onPublish = { submitEditor(submit, editor, model) },
            onSaveDraft = { onPublishClicked(editor, submit, model, unpublishingDraftState) },
        )
        return
    }
    PoolBackHandler(onBack = tryClose)

    // The «Закрыть без сохранения?» dialog; newsEditDialogText supplies its text and
    // leaveEditorButtons its buttons.
    if (leaving) {
        PoolDialog(
            title = "Закрыть без сохранения?",
            onDismiss = { leaving = false },
            buttons = { leaveEditorButtons(model, leavingState) },
        ) { newsEditDialogText() }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // No id yet means a new item that is not on the site; otherwise the subtitle
                // states whether edits are live.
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

                // Title edits go straight to the model; titleError comes back through the draft.
                PoolField(
                    value = editor.title,
                    onValueChange = model::setTitle,
                    label = "Заголовок",
                    placeholder = "Например: «Лагуна» — третья на первенстве города",
                    error = editor.titleError,
                )
                Spacer(Modifier.height(14.dp))
                // Every body change, typed or from the bold button, passes through
                // onBodyValueChanged.
                val onBodyChange = { value: TextFieldValue -> onBodyValueChanged(model, bodyValueState, value) }
                NewsBodyField(
                    value = bodyValue,
                    onValueChange = onBodyChange,
                    onBold = { toggleBoldInBody(onBodyChange, model, bodyValueState) },
                    label = "Текст",
                    hint = "Абзацы — пустой строкой. Жирный — выделите и нажмите «Ж»",
                    error = editor.bodyError,
                )

                // The counter text hardcodes 15, the same value as MAX_IMAGES.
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
            PhotoRow(index, editor.images.size, image, state.thumbs[image.id], !busy, { model.movePhoto(index, it) }, { removingPhoto = image })
        }

        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                Spacer(Modifier.height(8.dp))
                // Disabled while busy or once MAX_IMAGES photos are attached; the label changes
                // while an upload runs.
                PoolButton(
                    label = if (state.uploading) "Загружаем фото…" else "Добавить фото",
                    action = pick,
                    variant = PoolButtonVariant.Secondary,
                    iconRes = Res.drawable.ic_plus,
                    enabled = !busy && editor.images.size < MAX_IMAGES,
                )

                Spacer(Modifier.height(28.dp))
                // Preview stays available even while busy; its own save buttons are still locked
                // by busy.
                PoolButton(
                    label = "Предпросмотр",
                    action = { previewing = true },
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                )
                Spacer(Modifier.height(10.dp))
                // Набор кнопок зависит от того, опубликована ли новость.
                if (editor.published) {
                    // «Сохранить» keeps the item on the site; the second button only opens the
                    // confirmation dialog.
                    PoolButton(
                        label = "Сохранить",
                        action = model::savePublished,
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
                    // These call the model directly, without the preview's check that drops back
                    // to the form.
                    PoolButton(
                        label = "Опубликовать",
                        action = model::publishDraft,
                        enabled = !busy,
                        fullWidth = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    PoolButton(
                        label = "Сохранить черновик",
                        action = model::saveAsDraft,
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

// Labelled news body input with a bold button, a focus-aware border and a
// hint or error note below it.
@Composable
private fun NewsBodyField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onBold: () -> Unit,
    label: String,
    hint: String?,
    error: String?,
    enabled: Boolean = true,
    minLines: Int = 6,
) {
    // The field has its own interaction source so the border can follow the focus of the inner
    // BasicTextField.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(poolCornerSmall)
    // Error beats focus: a field with an error stays magenta even while focused.
    val borderColor =
        when {
            error != null -> magenta700
            focused -> cyan
            else -> divider
        }

    // The disabled state only dims the block to 45% and passes enabled on to the bold button and
    // the text field.
    Column(modifier = Modifier.alpha(if (enabled) 1f else 0.45f)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
                lineHeight = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // The bold button does not touch the field itself; onBold rewrites the value from
            // outside.
            PoolButton("Ж", onBold, PoolButtonVariant.Secondary, enabled = enabled, compact = true)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(surface)
                .border(1.dp, borderColor, shape)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = ink,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                ),
                singleLine = false,
                minLines = minLines,
                interactionSource = interaction,
                cursorBrush = SolidColor(cyan),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // An error replaces the hint; with neither, no note line is drawn.
        val note = error ?: hint
        if (note != null) {
            Text(
                text = note,
                color = if (error != null) magenta700 else neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}

/**
 * Read-only rendering of the draft in site order: trimmed title, date, cover, paragraphs with bold
 * applied, the other photos in a two-column grid, then the same save buttons as the form. It reads
 * only the draft and thumbs and reports actions through its callbacks.
 */
@Composable
private fun NewsPreviewScreen(
    draft: NewsDraft, thumbs: Map<String, Thumb>, busy: Boolean,
    onEdit: () -> Unit, onPublish: () -> Unit, onSaveDraft: () -> Unit,
) {
    // Back here returns to editing instead of closing the editor.
    PoolBackHandler(onBack = onEdit)

    val title = draft.title.trim()
    // Line endings become LF, then the body is trimmed and split at empty or space-and-tab-only
    // lines. Example: «a», blank line, «b», line holding a space, «c» gives three paragraphs,
    // while a single line break stays inside its paragraph.
    val paragraphs = newsParagraphs(draft.body)
    // The first photo is the cover, so the grid below starts numbering at 2.
    val cover = draft.images.firstOrNull()
    val rest = draft.images.drop(1)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Предпросмотр", subtitle = "так новость будет выглядеть на сайте", onBack = onEdit)
            Spacer(Modifier.height(8.dp))
            Text(
                title.ifEmpty { "Без заголовка" },
                style = MaterialTheme.typography.headlineMedium,
                color = if (title.isEmpty()) neutral700 else ink,
            )
            // A draft without publishedAt shows today's date instead.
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
                // Example with five photos: rest holds four, laid out as rows (2, 3) and (4, 5).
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
                        // A lone photo in the last row gets an empty weighted partner, so it keeps
                        // half width instead of stretching.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // Same button sets as the editor form, wired to onPublish and onSaveDraft.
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
            PoolButton("← Редактировать", onClick = onEdit, variant = PoolButtonVariant.Ghost, fullWidth = true)
            Spacer(Modifier.height(96.dp))
        }
    }
}

// Appends the year taken from the month title, when there is one, to the formatted date.
private fun newsDate(value: String): String {
    // With an empty default, substringAfterLast returns "" when monthTitle has no space, and only
    // formatDate is used.
    val year = monthTitle(value).substringAfterLast(' ', "")
    return if (year.isEmpty()) formatDate(value) else "${formatDate(value)} $year"
}

@Composable
private fun PreviewCover(thumb: Thumb?, modifier: Modifier) {
    // The ratio comes from the bitmap; with no bitmap or a zero height it falls back to 16:9.
    val ratio = thumb?.bitmap
        ?.takeIf { it.height > 0 }
        ?.let { it.width.toFloat() / it.height }
        ?: 16f / 9f
    BoxWithConstraints(modifier) {
        // Example: 360 dp of width and a 1200×900 bitmap give ratio 1.33 and a height of 270 dp; a
        // 900×1600 portrait gives 640 dp, capped at 520.
        val matchingHeight = maxWidth / ratio
        val height = minOf(matchingHeight, 520.dp)
        PreviewPhoto(thumb, "Обложка", Modifier.fillMaxWidth().height(height))
    }
}

@Composable
private fun PreviewPhoto(thumb: Thumb?, description: String, modifier: Modifier) {
    // The grey rounded backdrop stays visible while the picture is missing.
    Box(
        modifier.clip(RoundedCornerShape(poolCornerSmall)).background(neutral200),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = thumb?.bitmap
        if (bitmap != null) {
            Image(bitmap, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // With no thumb yet an ellipsis shows; a thumb without a bitmap shows the lowercased
            // description, such as «обложка».
            Text(if (thumb == null) "…" else description.lowercase(), color = neutral700, fontSize = 12.sp)
        }
    }
}

// the **bold** markup delimiter
private const val BOLD = "**"

// Human-readable size: whole kilobytes rounded up below 1 MB, otherwise megabytes with one decimal.
private fun fileSize(bytes: Long): String =
    if (bytes < 1024L * 1024) "${(bytes + 1023) / 1024} КБ"
    else {
        // Adding 512 KB to bytes×10 before dividing by 1 MB rounds to the nearest tenth. Example:
        // 1,572,864 bytes give 15 tenths, «1,5 МБ»; 1,500 bytes give (1500+1023)/1024 = 2 КБ; 0
        // bytes give 0 КБ.
        val tenths = (bytes * 10 + 512L * 1024) / (1024L * 1024)
        "${tenths / 10},${tenths % 10} МБ"
    }

// The characters JavaScript's String.trim treats as white space.
private fun isJsSpace(char: Char): Boolean = when (char) {
    '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u00A0', '\u1680', '\u2028', '\u2029',
    '\u202F', '\u205F', '\u3000', '\uFEFF' -> true
    else -> char in '\u2000'..'\u200A'
}

// Splits a news body into paragraphs at blank lines; line endings are normalized,
// each paragraph is trimmed and empty ones are dropped.
internal fun newsParagraphs(body: String): List<String> =
    body.replace("\r\n?".toRegex(), "\n")
        .trim()
        .split("\n[ \t]*\n+".toRegex())
        .map { it.trim() }
        .filter { it.isNotEmpty() }

// Renders one paragraph, showing each **...** span bold without its markers.
internal fun newsBoldText(paragraph: String): AnnotatedString {
    // Copies the text between matches unchanged and each match's group 1 in bold, so markers never
    // appear. Example: «a **b** c» gives «a », bold «b», « c».
    val out = AnnotatedString.Builder()
    var last = 0
    for (m in NEWS_BOLD.findAll(paragraph)) {
        out.append(paragraph.substring(last, m.range.first))
        out.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        // range.last is inclusive, hence +1 for the next start.
        last = m.range.last + 1
    }
    out.append(paragraph.substring(last))
    return out.toAnnotatedString()
}

// The body with the bold markers removed.
internal fun newsPlainText(body: String): String = NEWS_BOLD.replace(body, "\$1")

// Toggles bold markup for the selection, or around the caret when nothing is selected.
internal fun toggleBold(text: String, selectionStart: Int, selectionEnd: Int): BoldEdit {
    // Returned whenever nothing applies; toggleBoldApply also returns it, with a message, when it
    // rejects an edit.
    val noChange = BoldEdit(text, selectionStart, selectionEnd)
    // Of the render, the code uses plain (text without markers), bold flags per plain character,
    // plainIndex mapping source indices into plain (negative values are skipped below), and pairs,
    // whose first is the opening marker and whose last is the final closing asterisk.
    val now = BoldRender(text)
    // Selection ends may come reversed or out of range; they are ordered and clamped to the text.
    var lo = minOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    var hi = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    if (lo == hi) {
        // a caret strictly inside a bold pair unwraps that pair
        val whole = now.pairs.firstOrNull { lo > it.first && lo < it.last + 1 }
        if (whole != null) {
            val openAt = whole.first; val closeEnd = whole.last + 1
            // want keeps every other bold flag and clears those of the pair's inner text.
            val want = now.bold.copyOf()
            for (i in (openAt + BOLD.length) until (closeEnd - BOLD.length))
                want[now.plainIndex[i]] = false
            // The caret is mapped into the unwrapped text. Inside the opening marker it goes to
            // openAt, inside the closing one to the end of the inner text, otherwise back by one
            // marker length. Example: caret 5 in «x **ab** y» lands at 3, between a and b in «x ab
            // y».
            val where = when {
                lo <= openAt + BOLD.length -> openAt
                lo >= closeEnd - BOLD.length -> closeEnd - 2 * BOLD.length
                else -> lo - BOLD.length
            }
            val unwrapped = text.substring(openAt + BOLD.length, closeEnd - BOLD.length)
            val next = text.replaceRange(openAt, closeEnd, unwrapped).toString()
            return toggleBoldApply(noChange, text, next, where, where, now.plain, want)
        }
        // otherwise insert **placeholder** at the cursor and select the word for typing.
        val p = (0 until lo).count { now.plainIndex[it] >= 0 }
        val word = "жирный текст"
        val wantPlain = now.plain.substring(0, p) + word + now.plain.substring(p)
        // Flags before p are kept, the placeholder's are true, and later ones shift right by its
        // length.
        val want = BooleanArray(wantPlain.length) { i ->
            when {
                i < p -> now.bold[i]; i < p + word.length -> true; else -> now.bold[i - word.length]
            }
        }
        // Example: «abc» with the caret at 1 becomes «a**жирный текст**bc» with 3..15 selected, so
        // typing replaces the placeholder.
        val next = text.substring(0, lo) + "$BOLD$word$BOLD" + text.substring(lo)
        return toggleBoldApply(
            noChange, text, next,
            lo + BOLD.length, lo + BOLD.length + word.length, wantPlain, want,
        )
    }
    // expand the selection to the whole bold pairs it touches
    for (m in now.pairs)
        // Pairs the selection overlaps are taken whole, so a selection that cuts a bold span in
        // half still rewrites both of its markers.
        if (m.first < hi && lo < m.last + 1) { lo = minOf(lo, m.first); hi = maxOf(hi, m.last + 1) }
    // sel holds the plain indices of visible characters that isJsSpace does not count as space. A
    // selection of only spaces or markers returns noChange.
    val sel = (lo until hi).filter { now.plainIndex[it] >= 0 && !isJsSpace(text[it]) }.map { now.plainIndex[it] }
    if (sel.isEmpty()) return noChange
    // the selected text without its markers
    val raw = (lo until hi).filter { now.plainIndex[it] >= 0 }.map { text[it] }.joinToString("")
    // If every selected character is already bold the edit removes bold; if any is plain, all
    // become bold.
    val removing = sel.all { now.bold[it] }
    val want = now.bold.copyOf().also { for (i in sel) it[i] = !removing }
    // Removing drops every marker in the range. Adding wraps each line separately, since NEWS_BOLD
    // never matches across a line break. Example: «ab», line break, « cd » becomes «**ab**», line
    // break, « **cd** ».
    val rebuilt = if (removing) raw else raw.split('\n').joinToString("\n") { line ->
        // wrap each line's text in markers, leaving its surrounding white space outside
        val lead = line.takeWhile { isJsSpace(it) }
        val core = line.substring(lead.length).dropLastWhile { isJsSpace(it) }
        // A blank or space-only line is left as it was.
        if (core.isEmpty()) line
        else lead + "$BOLD$core$BOLD" + line.substring(lead.length + core.length)
    }
    // The new selection covers exactly the rewritten range.
    return toggleBoldApply(noChange, text, text.replaceRange(lo, hi, rebuilt).toString(), lo, lo + rebuilt.length, now.plain, want)
}

// Re-renders the edited text and rejects the edit unless it shows exactly the wanted plain text
// and bold, or when it grows the body past the length limit.
private fun toggleBoldApply(
    noChange: BoldEdit, text: String, next: String, start: Int, end: Int,
    wantPlain: String, wantBold: BooleanArray,
): BoldEdit {
    // The plain text must match in full; only non-space characters must match their wanted bold
    // flag.
    val got = BoldRender(next)
    val same = got.plain == wantPlain && wantPlain.indices.all { isJsSpace(wantPlain[it]) || got.bold[it] == wantBold[it] }
    // A mismatch means nearby asterisks paired with the new markers differently than planned; text
    // and selection stay unchanged and only the message goes out.
    if (!same)
        return noChange.copy(message = "Жирным это не сделать: мешают звёздочки рядом. Выделите текст без них")
    // The cap applies only to edits that grow the body, so removing bold from an oversized body
    // still works. Example: a 19,995-character body plus a 16-character inserted pair reaches
    // 20,011 and is refused.
    if (next.length > MAX_BODY && next.length > text.length)
        return noChange.copy(message = "Текст новости не больше 20 000 символов")
    return BoldEdit(next, start, end)
}

private fun getLeaving(leaving: MutableState<Boolean>): Boolean {
    return leaving.value
}
private fun setLeaving(leaving: MutableState<Boolean>, value: Boolean) {
    leaving.value = value
}
private fun onEditorClose(editor: NewsDraft, model: NewsViewModel, leaving: MutableState<Boolean>) {
    // A clean draft closes at once; a dirty one raises the leaving dialog, and closing waits for
    // its second button.
    if (editor.dirty) setLeaving(leaving, true) else {
        model.closeEditor()
    }
}
private fun getPreviewing(previewing: MutableState<Boolean>): Boolean {
    return previewing.value
}
private fun setPreviewing(previewing: MutableState<Boolean>, value: Boolean) {
    previewing.value = value
}
private fun setUnpublishingDraft(unpublishingDraft: MutableState<Boolean>, value: Boolean) {
    unpublishingDraft.value = value
}
private fun getUnpublishingDraft(unpublishingDraft: MutableState<Boolean>): Boolean {
    return unpublishingDraft.value
}
private fun getRemovingPhoto(removingPhoto: MutableState<DraftImage?>): DraftImage? {
    return removingPhoto.value
}
internal fun setRemovingPhoto(removingPhoto: MutableState<DraftImage?>, draftImage: DraftImage?) {
    removingPhoto.value = draftImage
}
private fun getBodyValue(bodyValue: MutableState<TextFieldValue>): TextFieldValue {
    return bodyValue.value
}
private fun setBodyValue(bodyValue: MutableState<TextFieldValue>, textFieldValue: TextFieldValue) {
    bodyValue.value = textFieldValue
}
/**
 * Hides the confirmation first, then saves through the checked path, which also leaves preview on
 * field errors.
 */
private fun saveAsDraftAndUnpublish(saveAsDraftChecked: () -> Unit, unpublishingDraft: MutableState<Boolean>) {
    setUnpublishingDraft(unpublishingDraft, false)
    saveAsDraftChecked()
}
private fun removePhotoAndClear(
    model: NewsViewModel,
    image: DraftImage,
    removingPhoto: MutableState<DraftImage?>
) {
    // Removes the photo by id, then clears the dialog target so the dialog closes.
    model.removePhoto(image.id)
    setRemovingPhoto(removingPhoto, null)
}
private fun submitEditor(
    submit: (() -> Unit) -> Unit,
    editor: NewsDraft,
    model: NewsViewModel
) {
    // Published items are saved in place and others are published; either way submit drops back to
    // the form if the model reports field errors.
    submit(
        if (editor.published) model::savePublished else model::publishDraft
    )
}
private fun onPublishClicked(
    editor: NewsDraft,
    submit: (() -> Unit) -> Unit,
    model: NewsViewModel,
    unpublishingDraft: MutableState<Boolean>
) {
    // A published item must be confirmed before it goes back to draft
    if (editor.published) setUnpublishingDraft(
        unpublishingDraft,
        true
    ) else submit(model::saveAsDraft)
}

@Composable
private fun leaveEditorButtons(model: NewsViewModel, leaving: MutableState<Boolean>) {
    // The first button only hides the dialog; the second, through dismissEditor, hides it and
    // closes the editor.
    PoolButton(
        text = "\u041e\u0441\u0442\u0430\u0442\u044c\u0441\u044f",
        onClick = { setLeaving(leaving, false) },
        variant = PoolButtonVariant.Secondary
    )
    PoolButton(
        text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
        onClick = { dismissEditor(model, leaving) },
        destructive = true
    )
}
private fun dismissEditor(model: NewsViewModel, leaving: MutableState<Boolean>) {
    setLeaving(leaving, false)
    model.closeEditor()
}
private fun onBodyValueChanged(
    model: NewsViewModel,
    bodyValue: MutableState<TextFieldValue>,
    next: TextFieldValue
) {
    // Selection-only changes stay local; the model only hears about text edits
    val textChanged = next.text != getBodyValue(bodyValue).text
    // The local value is stored before the model call, so cursor and selection survive even when
    // only they changed.
    setBodyValue(bodyValue, next)
    if (textChanged) model.setBody(next.text)
}
private fun toggleBoldInBody(
    onBodyChange: (TextFieldValue) -> Unit,
    model: NewsViewModel,
    bodyValue: MutableState<TextFieldValue>
) {
    // toggleBold works on the raw marked-up text and the current selection.
    val edited = toggleBold(
        getBodyValue(bodyValue).text,
        getBodyValue(bodyValue).selection.start,
        getBodyValue(bodyValue).selection.end
    )
    val next =
        TextFieldValue(
            text = edited.text,
            selection = TextRange(edited.start, edited.end)
        )
    // Passing through onBodyChange tells the model only if the text actually changed. A rejected
    // edit keeps text and selection, so only the message is shown.
    onBodyChange(next)
    edited.message?.let(model::showMessage)
}

/**
 * One draft photo: thumbnail, its number with a cover tag on the first, file size, and move and
 * remove buttons. onMove gets -1 or +1; the caller passes it to model.movePhoto with this row's
 * index.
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
                if (index == 0) {
                    Spacer(Modifier.width(8.dp))
                    Tag(text = "обложка", status = RowStatus.Wait)
                }
            }
            // The size comes from the draft image first, else from the thumb; with neither, no
            // size line is shown.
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
                // Up is disabled on the first photo and down on the last, so a move never leaves
                // the list. All three buttons also follow enabled, which is false while busy or
                // uploading.
                PoolButton(
                    "↑", { onMove(-1) }, PoolButtonVariant.Secondary,
                    enabled = enabled && index > 0, fillWidth = true,
                )
                PoolButton(
                    "↓", { onMove(1) }, PoolButtonVariant.Secondary,
                    enabled = enabled && index < count - 1, fillWidth = true,
                )
                PoolButton(
                    "Убрать", onRemove, PoolButtonVariant.Ghost,
                    danger = true, enabled = enabled, fillWidth = true,
                )
            }
        }
    }
}
