/*
 * Admin screen for the club's catalog of directions: a scrollable list where each entry can be
 * moved up or down or opened, and an editor that creates, changes or deletes one entry. One saved
 * value, editingKey, picks what is shown. It is null for the list, the NEW_DIRECTION sentinel for
 * a new entry, or an existing id. The editor keeps a draft form and compares it with a form built
 * from the loaded direction to get dirty and canSave. Saving and deleting go through the view
 * model. When state.directionDone reports a save belonging to the open editor, the screen returns
 * to the list.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.neutral900
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

// Настройки: каталог направлений. Карточки с фото/видео и кнопкой под текст.
// На странице короткие строки с превью; полная карточка — с загрузкой, описанием и кнопкой.

@Composable
fun PoolDirectionsPage(loaded: PoolSettingsResponse, state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // "new" — новое направление, key — правка, null — список
    var editingKey by rememberSaveable { mutableStateOf<String?>(null) }

    // Сохранение прошло — назад к списку.
    LaunchedEffect(state.directionDone) {
        // saved.from is compared as "new" when it is null. Example: finishing a new direction
        // (from == null) while editingKey is "new" closes the editor. A result whose key differs
        // from the open one leaves editingKey unchanged. vm.directionDoneTaken is called in both
        // cases.
        state.directionDone?.let { saved ->
            if (editingKey == (saved.from ?: "new")) editingKey = null
            vm.directionDoneTaken(saved)
        }
    }

    editingKey?.let { key ->
        val direction = loaded.directions.firstOrNull { it.id == key }
        // If an edited id is no longer in loaded.directions, for example after its deletion is
        // reflected in a reload, the key is reset inside a LaunchedEffect rather than directly
        // during composition. Nothing is drawn for that pass.
        if (key != "new" && direction == null) {
            LaunchedEffect(key) { editingKey = null }
            return
        }
        // The early return keeps the list from being drawn under the editor. The editor's back
        // action only clears editingKey.
        DirectionEditor(direction, state, vm, onClose = { editingKey = null })
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(
                title = SettingsPage.Directions.title,
                hint = "карточки клуба: название, пара строк, фото и видео",
                onBack = onClose,
            )
            SettingsNote(
                "Порядок — как на сайте, сверху вниз. Скрытое направление остаётся здесь, но родители его не видят.",
            )
            Spacer(Modifier.height(10.dp))
            // NEW_DIRECTION must equal the "new" literal checked above. The button is disabled
            // while a save is running.
            PoolButton(
                "Направление",
                onClick = { editingKey = NEW_DIRECTION },
                enabled = !state.saving,
                leadingIcon = Res.drawable.ic_plus,
            )
            Spacer(Modifier.height(6.dp))
        }

        // With an empty list the forEachIndexed below draws nothing, so only the empty state and
        // the bottom spacer remain.
        if (loaded.directions.isEmpty()) {
            EmptyState("Направлений нет", "Добавьте первое — кнопка «+ Направление» вверху.")
        }
        // first and last come from the index and disable the move buttons at the ends. Example:
        // with three directions, index 0 cannot move up and index 2 cannot move down; with a
        // single direction both are disabled. The delta passed to moveDirection is -1 or 1.
        loaded.directions.forEachIndexed { index, direction ->
            DirectionRow(
                direction = direction,
                state = state,
                first = index == 0,
                last = index == loaded.directions.lastIndex,
                onMove = { delta -> vm.moveDirection(direction.id, delta) },
                onEdit = { editingKey = direction.id },
            )
        }
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * One list entry. The first media item serves as the cover, and its thumbnail and failure flag are
 * looked up by the cover's id in state.thumbs and state.thumbsFailed.
 */
@Composable
private fun DirectionRow(
    direction: PoolDirection,
    state: PoolSettingsState,
    first: Boolean,
    last: Boolean,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Top) {
            val cover = direction.media.firstOrNull()
            if (cover != null) {
                Box {
                    MediaPreview(
                        mime = cover.mime,
                        thumb = state.thumbs[cover.id],
                        failed = cover.id in state.thumbsFailed,
                        side = 56.dp,
                    )
                    // The badge counts the media besides the cover. Example: three items show
                    // "+2", and a single item shows no badge.
                    if (direction.media.size > 1) {
                        Text(
                            "+${direction.media.size - 1}",
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            color = paper,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(3.dp)
                                .clip(RoundedCornerShape(poolCornerSmall))
                                .background(neutral900.copy(alpha = 0.70f))
                                .padding(horizontal = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(direction.title, color = ink, fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold)
                // A null or blank description adds no line. Longer text is cut to two lines with
                // an ellipsis.
                direction.description.takeIf { !it.isNullOrBlank() }?.let { description ->
                    Text(
                        description,
                        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The tag row appears only when the direction is hidden or has no media. Both tags
                // can show together.
                if (!direction.active || cover == null) {
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                        if (!direction.active) Tag("скрыто", RowStatus.Info, Modifier.padding(end = 6.dp))
                        if (cover == null) Tag("без фото и видео", RowStatus.Info)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton("↑ Выше", onClick = { onMove(-1) }, variant = PoolButtonVariant.Ghost, enabled = !first, dense = true)
            PoolButton("↓ Ниже", onClick = { onMove(1) }, variant = PoolButtonVariant.Ghost, enabled = !last, dense = true)
            Spacer(Modifier.weight(1f))
            PoolButton("Изменить", onClick = onEdit, variant = PoolButtonVariant.Secondary, dense = true)
        }
    }
}

// Редактор одного направления — новое или существующее. Блок сохранения повторён под медиа.
@Composable
private fun DirectionEditor(
    direction: PoolDirection?,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    // The initial form maps nulls to empty strings and media to their ids, matching the draft's
    // field types. dirty depends on this mapping, since the draft is compared with it by ==. A new
    // direction starts from DirectionForm().
    val initial = direction?.let {
        DirectionForm(
            title = it.title,
            description = it.description.orEmpty(),
            media = it.media.map { media -> media.id },
            active = it.active,
            linkTitle = it.linkTitle.orEmpty(),
            linkUrl = it.linkUrl.orEmpty(),
        )
    } ?: DirectionForm()
    var form by rememberDraft(DirectionForm.serializer(), direction) { initial }
    var deleting by rememberSaveable { mutableStateOf(false) }
    val dirty = form != initial
    // busy covers an upload in progress as well as a save, so neither saving nor deleting is
    // possible until the file finishes.
    val busy = state.saving || state.uploading
    val spot = rememberSaveSpot()
    // Существующее направление сохраняется только после правки, новое — как только есть название.
    val canSave = form.title.isNotBlank() && !busy &&
        (dirty || direction == null)

    // id is null for a new direction. Text is trimmed only here, so the draft "Кроль " differs
    // from a stored "Кроль" and counts as dirty, yet it saves as "Кроль".
    val save = {
        vm.saveDirection(
            id = direction?.id,
            body = PoolDirectionRequest(
                title = form.title.trim(),
                description = form.description.trim(),
                mediaIds = form.media,
                active = form.active,
                linkTitle = form.linkTitle.trim(),
                linkUrl = form.linkUrl.trim(),
            ),
        )
    }
    // The two inline save buttons share spot with the bottom button and are named by block: "card"
    // and "media". The incomplete hint appears only when the title is blank and there would
    // otherwise be something to save. Example: a new direction with an empty title shows it, while
    // an untouched existing one gets null.
    val saveBlock: @Composable (String) -> Unit = { block ->
        BlockSaveButton(
            spot = spot,
            block = block,
            state = state,
            enabled = canSave,
            label = if (direction == null) "Добавить направление" else "Сохранить",
            onSave = save,
            modifier = Modifier.padding(top = 12.dp),
            hintWhenDisabled = "Ждём загрузку файла…",
            hintWhenIncomplete = when {
                form.title.isBlank() && (dirty || direction == null) ->
                    "Не сохранить: напишите название направления"
                else -> null
            },
        )
    }

    // An upload in progress is passed as dirty along with real edits.
    SettingsPageColumn(
        page = if (direction == null) "Новое направление" else direction.title,
        back = SettingsPage.Directions.title,
        dirty = dirty || state.uploading,
        onClose = onClose,
    ) {
        // Each field caps its input with take: 120 characters for the title, 2 000 for the
        // description, 40 for the button text and 500 for the link. Longer pasted text is cut, not
        // rejected.
        PoolField(
            value = form.title,
            onValueChange = { form = form.copy(title = it.take(120)) },
            label = "Название",
            placeholder = "Классическое плавание",
            enabled = !state.saving,
        )
        Spacer(Modifier.height(14.dp))

        PoolField(
            value = form.description,
            onValueChange = { form = form.copy(description = it.take(2_000)) },
            label = "Описание",
            placeholder = "Постановка техники, выносливость.",
            singleLine = false,
            minLines = 2,
            enabled = !state.saving,
            hint = "Одна-две строки под названием",
        )
        Spacer(Modifier.height(14.dp))

        // Кнопка на плитке сайта: текст и ссылка.
        PoolField(
            value = form.linkTitle,
            onValueChange = { form = form.copy(linkTitle = it.take(40)) },
            label = "Кнопка на плитке сайта — текст",
            placeholder = "Забронировать дорожку",
            enabled = !state.saving,
            hint = "Необязательно. Пусто — кнопки нет",
        )
        Spacer(Modifier.height(10.dp))
        // The link is stored as typed apart from trimming.
        PoolField(
            value = form.linkUrl,
            onValueChange = { form = form.copy(linkUrl = it.take(500)) },
            label = "Кнопка — ссылка",
            placeholder = "#lanes или https://…",
            keyboardType = KeyboardType.Uri,
            enabled = !state.saving,
            hint = "#lanes — таблица занятости дорожек на главной; ещё: https://…, /signup/, tel:+7…",
        )

        saveBlock("card")
        // The draft holds media as an ordered list of ids. onChange replaces the whole list, and
        // mediaIds sends it as is.
        SettingsMediaBlock(
            media = form.media,
            state = state,
            vm = vm,
            enabled = !state.saving,
            onChange = { form = form.copy(media = it) },
        )

        saveBlock("media")

        SectionKicker("Показ")
        val activeLabels = listOf("Показывать", "Скрыть")
        // Index 0 means active. onSelect maps the chosen index back to the boolean, and the note
        // below follows it.
        PoolSegment(
            options = activeLabels,
            selected = if (form.active) 0 else 1,
            onSelect = { form = form.copy(active = it == 0) },
        )
        SettingsNote(
            if (form.active) "Карточка видна родителям."
            else "Карточка останется в списке, но родители её не увидят.",
            Modifier.padding(top = 6.dp),
        )

        Spacer(Modifier.height(20.dp))
        SettingsError(state.error)
        // This button marks spot with null before saving, unlike the block buttons, so
        // "Сохраняем…" appears here only when spot.at(null) holds. While uploading, the label
        // reads as waiting for the file, and canSave is false.
        PoolButton(
            label = when {
                state.saving && spot.at(null) -> "Сохраняем…"
                state.uploading -> "Ждём загрузку файла…"
                else -> if (direction == null) "Добавить направление" else "Сохранить"
            },
            onClick = { spot.press(null); save() },
            enabled = canSave,
            fullWidth = true,
        )
        // Deletion is offered only for an existing direction and is blocked while saving or
        // uploading.
        if (direction != null) {
            PoolButton(
                label = "Удалить направление",
                onClick = { deleting = true },
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                dense = true,
                enabled = !busy,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }

    if (deleting && direction != null) {
        // The confirm action closes the dialog first, marks spot with null and then asks the view
        // model to delete by id. Dismissing or cancelling only resets deleting.
        PoolDialog(
            title = "Удалить направление?",
            onDismiss = { deleting = false },
            actions = {
                PoolButton("Отмена", onClick = { deleting = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Удалить", onClick = { deleting = false; spot.press(null); vm.deleteDirection(direction.id) }, destructive = true)
            },
        ) {
            Text(
                "«${direction.title}» удалится насовсем вместе с описанием, фото и видео. " +
                    "Убрать на время — «Скрыть»: карточка с фото и видео останется до следующего сезона.",
                color = ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }
}

/**
 * Sentinel key for the editor of a new direction. The directionDone check and the id lookup
 * compare against the same "new" text.
 */
private const val NEW_DIRECTION = "new"
