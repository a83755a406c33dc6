/*
 * Edits the profile of the coach picked in the pool settings roster, either as a direct admin edit
 * or as the review of a pending change request. The selected row seeds a local form from the
 * request's submitted values or the merged current profile, and CoachProfileForm edits that form
 * through patch. Rejecting, approving and saving go through the view model with onClose as the
 * callback. BlockSaveButton gets canSave, derived from the change flag and reject mode, plus a
 * blank-name message.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.data.remote.CoachProfileData

@Composable
internal fun CoachProfileEditor(
    vm: PoolSettingsViewModel,
    spot: SaveSpot,
    state: PoolSettingsState,
    onClose: () -> Unit,
) {
    val roster = state.coaches
    val selectedId = state.selectedCoachId
    // Nothing is rendered if the roster is null or no row matches the selected id.
    val row = roster?.firstOrNull { it.userId == selectedId } ?: return
    // Falls back to an empty profile when merging yields null.
    val original = state.coaches?.mergeProfile(row.userId, state.coachProfiles[row.userId])
        ?: CoachProfileData()
    val pending = row.pendingProfile
    // Непринятая заявка — приоритет: её значения, иначе текущий профиль.
    val base = pending?.submittedValues ?: original
    // Keyed on the pending request, so a new request object starts with the flag cleared.
    val isChanged = remember(pending) { mutableStateOf(false) }
    // Not keyed, so the first base is kept across recompositions; the effect below reloads it.
    val form = remember { mutableStateOf(base) }
    rememberStableCoachLabel(row.coachId)
    CoachInfoCard(
        info = coachInfoById(state.coachInfos, row.coachId),
        fallbackName = row.fullName,
        pending = pending,
        photoUrl = form.value.photoUrl,
    )
    DotSeparator()
    if (pending != null) {
        Text("Заявка на редактирование профиля тренера", style = MaterialTheme.typography.labelSmall, color = Brand)
    }
    // Сброс диффа при смене заявки/тренера.
    LaunchedEffect(row.userId, pending?.id) {
        // Reloading on a new coach or request id keeps edits from the previous form from carrying
        // over.
        isChanged.value = false
        form.value = pending?.submittedValues ?: original
    }
    // Each edit runs op with the current draft as receiver, stores the result and marks the form
    // changed.
    val patch: (CoachProfileData.() -> CoachProfileData) -> Unit = { op ->
        isChanged.value = true
        form.value = form.value.op()
    }
    CoachProfileForm(
        draft = form.value,
        markChanged = { isChanged.value = true },
        patch = patch,
        hideProfileMedia = isOwnCoach(row),
    )

    // Own coaches take the map from the request's change metadata, others from files by request
    // id; with no request it is empty.
    val pendByPath = pending?.let { p ->
        if (isOwnCoach(row)) pendingMapFromMeta(p.changes) else pendingFiles(p.id)
    } ?: emptyMap()
    // Keyed on coach and request, so switching either leaves reject mode; the note itself is not
    // keyed.
    val rejecting = remember(row.userId, pending?.id) { mutableStateOf(false) }
    val rejectNote = remember { mutableStateOf("") }
    when {
        // Other coaches' requests need a typed reason before rejecting, while an own coach's
        // request is rejected at once with an empty reason.
        rejecting.value -> {
            OutlinedTextField(
                value = rejectNote.value,
                onValueChange = { rejectNote.value = it },
                label = { Text("Причина отклонения заявки") },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            Row {
                TextButton(
                    enabled = !state.saving && rejectNote.value.isNotBlank(),
                    onClick = { vm.rejectCoach(pending!!.id, rejectNote.value.trim(), onClose) },
                ) { Text(if (state.saving) "Отклоняем…" else "Отклонить") }
                TextButton(onClick = { rejecting.value = false }) { Text("Отмена") }
            }
        }
        pending != null && isOwnCoach(row) -> {
            TextButton(
                enabled = !state.saving,
                onClick = { vm.rejectCoach(pending.id, "", onClose) },
            ) { Text("Отклонить все", color = Rose) }
        }
        pending != null -> TextButton(onClick = { rejecting.value = true }) {
            Text("Отклонить заявку", color = Rose)
        }
    }

    val saveLabel = if (state.saving) "Сохраняем…" else {
        when {
            pending != null && isOwnCoach(row) -> "Принять все"
            pending != null -> "Сохранить и принять"
            isOwnCoach(row) -> "Отправить на проверку"
            else -> "Сохранить"
        }
    }
    val changed = isChanged.value
    // With a request, form values are sent only if the reviewer changed fields or opened reject
    // mode. Example: request, no edits, not rejecting gives edited false and canSave true, so
    // approveCoach receives null.
    val edited = pending != null && (rejecting.value || changed)
    // Without a request, saving needs a change; with one, it is blocked only in reject mode with
    // no changes.
    val canSave = if (pending != null) (!rejecting.value || changed) else changed
    // The override message appears when the full name is blank and there is a request or a change.
    val save = {
        when {
            // Принять (с возможными правками).
            pending != null -> vm.approveCoach(
                pending.id,
                if (edited) form.value.cleaned() else null,
                onClose,
            )
            // Админ-правка.
            else -> vm.saveCoach(row.userId, form.value.cleaned(), onClose)
        }
    }
    // Общая кнопка сохранения.
    BlockSaveButton(
        spot = spot, block = "profile", state = state, canSave = canSave,
        onSave = save, modifier = Modifier.padding(top = 12.dp), label = saveLabel,
        unavailableOverride = if (form.value.fullName.isBlank() && (pending != null || edited || changed))
            "Не сохранить: укажите ФИО" else null,
    )
}

/** Значения формы, подготовленные к сохранению. */
private fun CoachProfileData.cleaned(): CoachProfileData { return this }
