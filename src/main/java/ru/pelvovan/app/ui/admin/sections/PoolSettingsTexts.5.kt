package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.PoolScheduleRow
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineContent
import ru.pelvovan.app.data.remote.PoolTimelineForm

private fun scheduleRowsReplace(onRows: (List<PoolScheduleRow>) -> Unit, rows: List<PoolScheduleRow>, index: Int, next: PoolScheduleRow) {
    onRows(replaced(rows, index, next))
}

private fun scheduleRowsToggleDay(update: (PoolScheduleRow) -> Unit, row: PoolScheduleRow, on: Boolean, day: Int) {
    // `on` is the day's current state, so a checked day is removed. An added day is re-sorted so
    // the days stay ascending: adding 3 to [1, 5] gives [1, 3, 5].
    update(row.copy(days = if (on) row.days - day else (row.days + day).sorted()))
}

private fun scheduleRowsSetStart(update: (PoolScheduleRow) -> Unit, row: PoolScheduleRow, it: String) {
    update(row.copy(start = timeText(it)))
}

private fun scheduleRowsSetEnd(update: (PoolScheduleRow) -> Unit, row: PoolScheduleRow, it: String) {
    update(row.copy(end = timeText(it)))
}

private fun scheduleRowsMove(onRows: (List<PoolScheduleRow>) -> Unit, rows: List<PoolScheduleRow>, index: Int, d: Int) {
    onRows(moved(rows, index, d))
}

private fun scheduleRowsRemove(onRows: (List<PoolScheduleRow>) -> Unit, rows: List<PoolScheduleRow>, index: Int) {
    // Drops only the row at index. An index outside the list leaves it unchanged.
    onRows(rows.filterIndexed { j, _ -> j != index })
}

private fun scheduleRowsAdd(onRows: (List<PoolScheduleRow>) -> Unit, rows: List<PoolScheduleRow>) {
    onRows(rows + PoolScheduleRow())
}

/** Из серверного таймлайна — форма редактора (минуты → строка). */
private fun timelineForm(c: PoolTimelineContent) = PoolTimelineForm(
    stages = c.stages.map { PoolStageForm(title = it.title, minutes = numText(it.minutes), text = it.text) },
    note = c.note,
    media = c.media.map { it.id },
)

@Composable
internal fun PoolTimelinePage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.timeline
    val form = rememberDraft(PoolTimelineForm.serializer(), saved) { timelineForm(saved) }
    val made = form.value
    // The page counts as changed when the draft differs from a form rebuilt from the server data,
    // so undoing every edit clears it.
    val dirty = made != timelineForm(saved)
    val busy = state.saving
    // Save stays disabled while any stage minutes field has an error.
    val numbersOk = made.stages.all { numError(it.minutes) == null }
    val save = rememberSaveSpot()
    // Reads form.value at click time, so the latest edit is saved rather than the draft captured
    // at composition.
    val onBack: () -> Unit = remember(vm, onClose, form) { { vm.saveTimeline(form.value, onClose) } }
    SettingsPageColumn(SettingsPage.Timeline.title, updatedNote(loaded.updated["pool_timeline"]), dirty || state.uploading, onClose) {
        item {
            Card(CardAlign) {
                SettingsNotice("Страница «О пейнтболе» — шаги сет → софт → урок по порядку, как нарисованы в борде. " +
                "Плашки «~N мин» становятся считалками и складываются до «Готово к полному матчу».")
                FormField("Подводка", made.note, maxLength = POOL_LIMITS.timelineNoteMax, hint = lengthHint(made.note, POOL_LIMITS.timelineNoteMax)) { nv -> form.value = made.copy(note = nv) }
            }
        }
        item {
            PoolStagesCard(made.stages, onRows = { nv -> form.value = made.copy(stages = nv) })
        }
        item {
            PoolPhotosCard(
                files = made.media,
                store = POOL_SOURCES.timeline,
                masks = null,
                maxCount = POOL_LIMITS.timelineMediaMax,
                onFiles = { nv -> form.value = made.copy(media = nv) },
                onUploadingChange = vm::setUploading,
            )
        }
        item { SettingsSaveBar(saving = busy, enabled = dirty && numbersOk, onClick = onBack, error = state.error, spot = save) }
    }
}
