/*
 * A Compose admin screen for blog rubrics. It reads the rubric list, load failure, saving flag and
 * error from PoolSettingsState, and sends every change through PoolSettingsViewModel: load, move,
 * add, rename, remove, restore and clearError. Three saveable local values (adding, editingId,
 * removingId) decide which dialog is open. The edit dialog's remove button closes that dialog and
 * opens the confirmation. Save callbacks close their dialog only through the completion lambda
 * handed to the view model. While state.saving is true, actions are disabled and errors are
 * hidden.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.BlogRubric
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/** Предельная длина названия рубрики. */
private const val RUBRIC_TITLE_MAX = 120

/**
 * Рубрики блога: порядок, переименование, удаление и возврат убранных.
 */
@Composable
fun BlogRubricsPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Загружаем рубрики при открытии экрана.
    LaunchedEffect(Unit) { vm.loadRubrics() }
    // Состояние диалогов — локально.
    var adding by rememberSaveable { mutableStateOf(false) }
    // Dialogs store rubric ids rather than objects, so they survive saveable restore. Each
    // recomposition looks the id up in the current active list, and if the rubric is no longer
    // there, its dialog simply stops rendering.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var removingId by rememberSaveable { mutableStateOf<String?>(null) }
    // Until rubrics exist, only the header and an error or spinner are shown. The early return
    // skips everything below, so no dialog can open without data.
    val rubrics = state.rubrics ?: run {
        Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Рубрики", onBack = onClose)
            // The failure value goes to ErrorState along with loadRubrics as the retry action. The
            // spinner appears only while rubricsFailed is null.
            state.rubricsFailed?.let { ErrorState("Рубрики не загрузились", it, vm::loadRubrics) }
                ?: Loading()
        }
        return
    }
    // The active list keeps the order it has in rubrics.items. That order drives both the row
    // order and the first and last flags for the move buttons.
    val active = rubrics.items.filter { it.active }
    // Убранные рубрики показываются ниже с кнопкой возврата.
    val hidden = rubrics.items.filter { !it.active }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Рубрики", subtitle = "Полезная информация", onBack = onClose)
            SettingsNote(
                "По рубрикам разложены статьи на сайте; порядок — как вкладки там, слева направо. " +
                    "Статью кладут в рубрику в самой статье.",
            )
            Spacer(Modifier.height(10.dp))
            // Clearing the error before opening stops an error from an earlier action appearing in
            // the new dialog's field.
            PoolButton("Новая рубрика", onClick = {
                vm.clearError()
                adding = true
            }, enabled = !state.saving, leadingIcon = Res.drawable.ic_plus)
            Spacer(Modifier.height(6.dp))
            // Ошибку показываем здесь, только пока диалоги закрыты: открытый
            // диалог показывает её сам.
            if (!adding && editingId == null && removingId == null) SettingsError(state.error.takeUnless { state.saving })
        }
        // Only active rubrics are checked here, so the empty message can appear above a non-empty
        // hidden section.
        if (active.isEmpty()) EmptyState(
            "Рубрик нет",
            "Статьи на сайте идут одним списком. Заведите первую рубрику.",
        )
        // first and last are indexes into the active list. With one rubric, both Up and Down are
        // disabled. Each row sends -1 or +1 to moveRubric.
        active.forEachIndexed { i, rubric ->
            RubricRow(
                rubric = rubric,
                first = i == 0,
                last = i == active.lastIndex,
                enabled = !state.saving,
                onMove = { vm.moveRubric(rubric.id, it) },
                onEdit = { vm.clearError(); editingId = rubric.id },
            )
        }
        if (hidden.isNotEmpty()) {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                SectionKicker("Убранные")
                SettingsNote(
                    "Статьи в них остались, на сайте они идут без рубрики. Вернуть — " +
                        "рубрика встанет в конец списка вместе со своими статьями.",
                )
            }
            hidden.forEach { rubric ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(rubric.title, color = neutral700, fontSize = 16.sp, lineHeight = 21.sp)
                        Text(rubricCounts(rubric), color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                    // Restoring happens with no dialog and no confirmation. Any error shows in the
                    // page-level SettingsError, because no dialog is open then.
                    PoolButton("Вернуть", onClick = { vm.clearError(); vm.restoreRubric(rubric.id) }, variant = PoolButtonVariant.Secondary, enabled = !state.saving, small = true)
                }
            }
        }
        Spacer(Modifier.height(96.dp))
    }

    // adding is reset only when the view model runs the completion lambda. If saving fails, the
    // dialog stays open and its field shows state.error.
    if (adding) RubricTitleDialog(
        title = "Новая рубрика",
        initial = "",
        action = "Добавить",
        state = state,
        note = "Название убранной рубрики вернёт её вместе со статьями.",
        onSave = { vm.addRubric(it) { adding = false } },
        onDismiss = {
            adding = false
            vm.clearError()
        },
    )
    // Only active rubrics can be edited, since hidden rows have no edit button and the lookup
    // searches the active list only.
    editingId?.let { id -> active.firstOrNull { it.id == id } }?.let { rubric ->
        RubricTitleDialog(
            title = "Рубрика",
            initial = rubric.title,
            action = "Сохранить",
            state = state,
            note = rubricCounts(rubric),
            onSave = { vm.renameRubric(rubric.id, it) { editingId = null } },
            onDismiss = {
                editingId = null
                vm.clearError()
            },
            onRemove = {
                editingId = null
                vm.clearError()
                removingId = rubric.id
            },
        )
    }
    // Подтверждение: рубрику со статьями убирают, пустую удаляют насовсем.
    removingId?.let { id -> active.firstOrNull { it.id == id } }?.let { rubric ->
        val withArticles = rubric.articles > 0
        // The title and button wording depend on whether articles is greater than zero: 3 articles
        // gives "Убрать", 0 gives "Удалить". Both cases make the same removeRubric call. Dismiss
        // and Cancel only clear removingId, and Cancel stays enabled while saving.
        PoolDialog(
            title = if (withArticles) "Убрать рубрику?" else "Удалить рубрику?",
            onDismiss = { removingId = null },
            actions = {
                PoolButton("Отмена", onClick = { removingId = null }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    if (withArticles) "Убрать" else "Удалить",
                    onClick = { vm.removeRubric(rubric.id, rubric.title) { removingId = null } },
                    destructive = true,
                    enabled = !state.saving,
                )
            },
        ) {
            Text(
                if (withArticles) {
                    "«${rubric.title}» уйдёт из списка рубрик и с сайта. Статьи в ней останутся " +
                        "(${plural(rubric.articles, "статья", "статьи", "статей")}) — на сайте пойдут без рубрики. " +
                        "Вернуть рубрику можно здесь же, в «Убранных»."
                } else {
                    "В «${rubric.title}» статей нет — рубрика удалится насовсем."
                },
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // The page-level error is suppressed while removingId is set, so the confirmation
            // shows it here instead.
            SettingsError(state.error.takeUnless { state.saving })
        }
    }
}

/**
 * With 0 articles this returns "статей нет" without the published count. Otherwise it returns the
 * pluralized article count, then the published count after a separator.
 */
private fun rubricCounts(r: BlogRubric): String =
    if (r.articles == 0) "статей нет"
    else "${plural(r.articles, "статья", "статьи", "статей")} · на сайте: ${r.published}"

/**
 * One active rubric as a block with title, counts, Up and Down buttons, and Изменить. onMove
 * receives -1 for up and 1 for down.
 */
@Composable
private fun RubricRow(
    rubric: BlogRubric,
    first: Boolean,
    last: Boolean,
    enabled: Boolean,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(rubric.title, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 21.sp)
        Text(rubricCounts(rubric), color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton("↑ Выше", onClick = { onMove(-1) }, enabled = enabled && !first, variant = PoolButtonVariant.Ghost, small = true)
            PoolButton("↓ Ниже", onClick = { onMove(1) }, enabled = enabled && !last, variant = PoolButtonVariant.Ghost, small = true)
            Spacer(Modifier.weight(1f))
            PoolButton("Изменить", onClick = onEdit, enabled = enabled, variant = PoolButtonVariant.Secondary, small = true)
        }
    }
}

/**
 * Shared by the add and rename flows. Save is enabled only when the trimmed name is non-empty,
 * differs from the trimmed initial and nothing is saving. For example, initial "Новости" with
 * input " Новости " stays disabled. For adding, initial is empty, so any non-blank text enables
 * it.
 */
@Composable
private fun RubricTitleDialog(
    title: String,
    initial: String,
    action: String,
    state: PoolSettingsState,
    note: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // initial is read only when this state is first created. A later change to initial does not
    // reset text the user has already typed.
    var name by rememberSaveable { mutableStateOf(initial) }
    // Save receives the trimmed text, not the raw field value.
    val clean = name.trim()
    PoolDialog(
        title = title,
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onClick = onDismiss, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (state.saving) "Сохраняем…" else action,
                onClick = { onSave(clean) },
                enabled = clean.isNotEmpty() && clean != initial.trim() && !state.saving,
            )
        },
    ) {
        // Input has newlines replaced by spaces and is cut to RUBRIC_TITLE_MAX (120) characters,
        // so pasted multi-line text becomes one line.
        PoolField(
            value = name,
            onValueChange = { name = it.replace('\n', ' ').take(RUBRIC_TITLE_MAX) },
            label = "Название",
            placeholder = "Например: Соревнования",
            enabled = !state.saving,
            error = state.error.takeUnless { state.saving },
        )
        // Adding shows a hint about restoring a removed rubric by name. Editing shows the rubric's
        // counts.
        note?.let {
            SettingsNote(
                it,
                Modifier.padding(top = 6.dp),
            )
        }
        // Кнопка удаления есть только при редактировании существующей рубрики.
        onRemove?.let {
            // This button does not remove anything itself: the onRemove passed in from the page
            // only switches to the confirmation dialog.
            PoolButton(
                "Удалить рубрику",
                onClick = it,
                enabled = !state.saving,
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                small = true,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}
