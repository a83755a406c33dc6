package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.PoolChecklistCategory
import ru.pelvovan.app.data.remote.PoolChecklistContent
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineForm

/**
 * Titles are cut to 80 characters, so a pasted 100-character title keeps its first 80.
 */
private fun timelineTitleChanged(i: Int, stage: PoolStageForm, formDelegate: MutableState<PoolTimelineForm>, v: String) {
    formDelegate.value = formDelegate.value.copy(
        stages = formDelegate.value.stages.replaced(i, stage.copy(title = v.take(80))),
    )
}

/**
 * Only the first 3 characters are kept.
 */
private fun timelineShortChanged(i: Int, stage: PoolStageForm, formDelegate: MutableState<PoolTimelineForm>, v: String) {
    formDelegate.value = formDelegate.value.copy(
        stages = formDelegate.value.stages.replaced(i, stage.copy(short = v.take(3))),
    )
}

/**
 * Notes are cut to 500 characters.
 */
private fun timelineNoteChanged(i: Int, stage: PoolStageForm, formDelegate: MutableState<PoolTimelineForm>, v: String) {
    formDelegate.value = formDelegate.value.copy(
        stages = formDelegate.value.stages.replaced(i, stage.copy(note = v.take(500))),
    )
}

private fun timelineMoved(i: Int, formDelegate: MutableState<PoolTimelineForm>, d: Int) {
    formDelegate.value = formDelegate.value.copy(
        stages = formDelegate.value.stages.moved(i, d),
    )
}

/**
 * Items are joined with newlines so that toBody's split by lines restores them one per line.
 */
private fun checklistForm(c: PoolChecklistContent) =
    ChecklistForm(c.categories.map { ChecklistCategoryForm(it.title, it.items.joinToString("\n")) }, c.media.map { it.id })

// Пункты категории: по строке на пункт, пустые отбрасываются, не больше 30.
private fun ChecklistForm.toBody() = PoolChecklistForm(
    categories = categories.map { cat ->
        PoolChecklistCategory(
            title = cat.title.trim(),
            items = cat.items.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(30),
        )
    },
    media = media,
)

/** Страница чек-листа: черновик категорий и медиа с сохранением. */
@Composable
fun PoolChecklistPage(loaded: PoolSettingsResponse, state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val saved = loaded.checklist
    val formDelegate = rememberDraft(ChecklistForm.serializer(), saved) { checklistForm(saved) }
    // Both sides go through toBody, so edits that only add spaces or blank lines, or items past
    // 30, do not make the page dirty.
    val dirty = formDelegate.value.toBody() != checklistForm(saved).toBody()
    val busy = state.saving
    val spot = rememberSaveSpot()
    // The lambda reads formDelegate.value when it is called, so it saves the latest draft rather
    // than the one from the first composition.
    val save = remember(vm, onClose, formDelegate) { { vm.saveChecklist(formDelegate.value.toBody(), onClose) } }
    SettingsPageColumn(
        title = SettingsPage.Checklist.title,
        updated = updatedNote(loaded.updated["pool_checklist"]),
        saveEnabled = dirty || state.uploading,
        onClose = onClose,
    ) {
        ChecklistPageContent(busy, formDelegate, spot, state, dirty, save, vm, this)
    }
}
