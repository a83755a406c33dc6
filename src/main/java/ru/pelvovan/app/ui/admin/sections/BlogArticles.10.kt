package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

// Content column of the article editor: title, lead, rubric, cover, block list, publishing and save controls.
@Composable
internal fun ColumnScope.ArticleEditorContent(
    state: PoolSettingsState,
    previewing: MutableState<Boolean>,
    form: MutableState<ArticleForm>,
    options: List<Pair<String, String?>>,
    imagesFull: Boolean,
    uploadingAt: String?,
    slotOf: (String) -> String?,
    pickCover: (PickedFile) -> Unit,
    uploadErrorAt: String?,
    spot: SaveSpot,
    canSave: Boolean,
    save: () -> Unit,
    saveLabel: String,
    dirty: Boolean,
    article: PoolArticle?,
    adding: MutableState<Int?>,
    busy: Boolean,
    deleting: MutableState<Boolean>,
    rubricTitle: String?,
    choosingRubric: MutableState<Boolean>,
    titles: Map<String, String>,
    vm: PoolSettingsViewModel,
) {
    PoolButton(
        "Предпросмотр",
        onClick = { setPreviewing(previewing, true) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving,
        compact = true,
    )

    Spacer(Modifier.height(14.dp))
    // Newlines become spaces so the title stays on one line. It is then capped at 200 characters.
    PoolField(
        value = currentForm(form).title,
        onChange = { updateForm(form, currentForm(form).copy(title = it.replace('\n', ' ').take(200))) },
        label = "Заголовок",
        placeholder = "Зачем ребёнку плавание",
        enabled = !state.saving,
    )

    Spacer(Modifier.height(14.dp))
    // The lead may span lines but is capped at 500 characters.
    PoolField(
        value = currentForm(form).lead,
        onChange = { updateForm(form, currentForm(form).copy(lead = it.take(500))) },
        label = "Коротко о статье",
        placeholder = "Осанка, иммунитет и крепкий сон — что даёт вода.",
        singleLine = false,
        maxLines = 2,
        enabled = !state.saving,
        helper = "Две-три строки под заголовком в списке статей",
    )

    SectionKicker("Рубрика")
    // Checked only after the article list has loaded, so a rubric is not flagged as removed while
    // `state.articles` is still null.
    val removed = state.articles != null && rubricRemoved(currentForm(form).rubricId, options)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A rubric id with no title means the rubric is no longer in the options.
        Text(
            text = rubricTitle ?: if (currentForm(form).rubricId == null) "Без рубрики" else "Рубрика не найдена",
            modifier = Modifier.weight(1f),
            color = if (currentForm(form).rubricId == null) neutral700 else ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        PoolButton(
            title = if (currentForm(form).rubricId == null) "Выбрать" else "Сменить",
            onClick = { setChoosingRubric(choosingRubric, true) },
            variant = PoolButtonVariant.Secondary,
            enabled = !state.saving,
            compact = true,
        )
    }
    SettingsNote(
        when {
            removed -> "Эту рубрику убрали из списка: статья в ней останется, но на сайте пойдёт без рубрики. Выберите действующую — или верните рубрику в «Рубриках»."
            currentForm(form).rubricId == null -> "На сайте статьи разложены по рубрикам; без рубрики статью найдут только во «Всех»."
            else -> "На сайте статья встанет в эту рубрику."
        },
        modifier = Modifier.padding(top = 4.dp),
    )

    SectionKicker("Обложка")
    // The "images full" note replaces the picker only when there is no cover and no upload is
    // running into the cover slot. An existing cover stays shown so it can still be deleted.
    if (currentForm(form).coverId == null && imagesFull && uploadingAt != slotOf("cover")) {
        SettingsNote(imagesFullNote())
    } else {
        SettingsPhotoBlock(
            file = currentForm(form).coverId,
            state = state,
            enabled = !state.saving,
            label = "Обложка — над статьёй и в списке статей",
            onPick = pickCover,
            onDelete = { updateForm(form, currentForm(form).copy(coverId = null)) },
            busy = uploadingAt == slotOf("cover"),
        )
    }
    // The cover upload error appears only after the upload has finished, not while a retry is in
    // progress.
    if (uploadErrorAt == "cover" && !state.uploading) {
        UploadError(state.error)
    }
    // A blank title blocks saving only for a new article or once the form has changed. An
    // unchanged existing article with a blank title gets no reason.
    BlockSaveButton(
        spot = spot,
        key = "head",
        state = state,
        canSave = canSave,
        save = save,
        modifier = Modifier.padding(top = 12.dp),
        label = saveLabel,
        pendingLabel = "Ждём загрузку картинки…",
        blockReason = if (currentForm(form).title.isBlank() && (dirty || article == null)) {
            "Не сохранить: напишите заголовок статьи"
        } else {
            null
        },
    )

    SectionKicker("Текст статьи · блоков: ${currentForm(form).blocks.size}")
    SettingsNote(
        "Статья — блоки по порядку: заголовки, текст, списки, выделенный текст и картинки. Жирный, курсив и ссылку ставят кнопки «Ж», «К» и «Ссылка» над полем: выделите слова и нажмите.",
    )
    // Computed once per composition. It limits both per-block "add below" and the bottom button to
    // 200 blocks.
    val canAddBlock = currentForm(form).blocks.size < 200
    // Keyed by block.key so each editor keeps its own state when blocks are reordered or deleted.
    // The callbacks below find the block by key in the current form at call time, not by the
    // captured index, so they stay correct after earlier edits.
    currentForm(form).blocks.forEachIndexed { index, block ->
        key(block.key) {
            BlockEditor(
                index = index,
                count = currentForm(form).blocks.size,
                block = block,
                title = titles[block.type] ?: block.type,
                state = state,
                enabled = !state.saving,
                uploading = uploadingAt == slotOf(blockPlace(block.key)),
                canPickImage = !imagesFull,
                canAddBlock = canAddBlock,
                uploadError = if (uploadErrorAt == blockPlace(block.key) && !state.uploading) state.error else null,
                onChange = { change ->
                    val current = currentForm(form)
                    updateForm(
                        form,
                        current.copy(blocks = current.blocks.map { if (it.key == block.key) change(it) else it }),
                    )
                },
                onMove = { to ->
                    val blocks = currentForm(form).blocks
                    val from = blocks.indexOfFirst { it.key == block.key }
                    updateForm(form, currentForm(form).copy(blocks = moved(blocks, from, to)))
                },
                onDelete = {
                    val current = currentForm(form)
                    updateForm(form, current.copy(blocks = current.blocks.filterNot { it.key == block.key }))
                },
                onAddBelow = {
                    val position = currentForm(form).blocks.indexOfFirst { it.key == block.key }
                    setAdding(adding, position + 1)
                },
                onPickImage = { picked -> pickBlockImage(vm, slotOf, block, picked) },
                bodyContent = {
                    blockBodyContent(
                        dirty,
                        article,
                        spot,
                        block,
                        state,
                        canSave,
                        save,
                        saveLabel,
                    )
                },
                footerContent = {
                    blockFooterContent(spot, block, state)
                },
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // Passing the block count as the position appends the new block after the last one.
    PoolButton(
        title = "Добавить блок",
        onClick = { setAdding(adding, currentForm(form).blocks.size) },
        variant = PoolButtonVariant.Secondary,
        iconRes = Res.drawable.ic_plus,
        enabled = !state.saving && canAddBlock,
    )
    if (!canAddBlock) {
        SettingsNote("В статье 200 блоков — больше не поместится.", modifier = Modifier.padding(top = 6.dp))
    }

    SectionKicker("Показ")
    val visible = listOf("Черновик", "Показывать на сайте")
    // Index 0 is a draft and index 1 is published, matching the order of `visible`.
    PoolSegment(
        values = visible,
        selectedIndex = if (currentForm(form).published) 1 else 0,
        onSelect = { updateForm(form, currentForm(form).copy(published = it == 1)) },
    )
    SettingsNote(
        if (currentForm(form).published) "После сохранения статья сразу видна на сайте — в «Блоге», в «Полезной информации»."
        else "Черновик на сайте не виден — его видят только те, кто ведёт блог.",
        modifier = Modifier.padding(top = 6.dp),
    )

    Spacer(Modifier.height(20.dp))
    // Errors tied to an upload slot already show next to that slot. Here only the rest are shown,
    // so one error never appears twice.
    if (uploadErrorAt == null) {
        SettingsError(state.error)
    }
    // "Сохраняем…" shows only when this bottom button started the save. `spot.press(null)` marks
    // it before `save()` runs, so save buttons inside blocks keep their own labels.
    PoolButton(
        title = if (state.saving && spot.at(null)) "Сохраняем…"
        else if (state.uploading) "Ждём загрузку картинки…"
        else saveLabel,
        onClick = {
            spot.press(null)
            save()
        },
        enabled = canSave,
        fillWidth = true,
    )
    if (currentForm(form).title.isBlank()) {
        SettingsNote("Без заголовка статью не сохранить.", modifier = Modifier.padding(top = 6.dp))
    }
    Spacer(Modifier.height(10.dp))
    PoolButton(
        "Предпросмотр",
        onClick = { setPreviewing(previewing, true) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving,
        fillWidth = true,
    )
    // Deleting is offered only for an article that already exists. It is disabled while any
    // operation is busy.
    article?.let {
        PoolButton(
            "Удалить статью",
            onClick = { setDeleting(deleting, true) },
            variant = PoolButtonVariant.Ghost,
            danger = true,
            enabled = !busy,
            compact = true,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
