package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.CoachProfilePending
import ru.pelvovan.app.data.remote.PoolCoachRow
import ru.pelvovan.app.data.remote.filledEducation
import ru.pelvovan.app.data.remote.shownText
import ru.pelvovan.app.ui.coach.CoachEducationFields
import ru.pelvovan.app.ui.coach.SpecializationChips

// Содержимое колонки редактора анкеты тренера: фото, ФИО, дата рождения, звание, девиз,
// образование и специализация с пометками «в действующей», затем кнопки сохранения.
@Composable
private fun ColumnScope.CoachProfileEditorColumn(
    status: String,
    statusColor: Color,
    statusNote: String,
    state: PoolSettingsState,
    busy: Boolean,
    vm: PoolSettingsViewModel,
    photoSlot: String,
    formState: MutableState<CoachProfileData>,
    was: CoachProfileData?,
    blockSave: @Composable (String) -> Unit,
    specs: Map<String, String>,
    pending: CoachProfilePending?,
    spot: SaveSpot,
    saveLabel: String,
    save: () -> Unit,
    canSave: Boolean,
    rejectingState: MutableState<Boolean>,
    row: PoolCoachRow,
) {
    // Edits write through the caller-owned MutableState, so the form keeps its values across
    // recomposition and the caller reads the same value when saving.
    var form by formState
    var rejecting by rejectingState

    Text(status, color = statusColor, fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
    if (statusNote.isNotBlank()) {
        Text(statusNote, Modifier.padding(top = 2.dp), color = neutral700,
            fontSize = 13.5.sp, lineHeight = 18.sp)
    }

    SectionKicker("Фото")
    SettingsPhotoBlock(
        photoId = form.photoAttachmentId,
        state = state,
        enabled = !busy,
        note = "Так фото увидят родители.",
        onPick = { picked -> vm.uploadPhoto(picked, photoSlot) },
        onRemove = { form = form.copy(photoAttachmentId = null) },
        uploading = state.uploading && state.uploadSlot == photoSlot,
    )
    // «Было» показывается, только если в действующей анкете значение другое.
    if (was != null && was.photoAttachmentId != form.photoAttachmentId) {
        WasNote(
            if (was.photoAttachmentId == null) "в действующей анкете фото не было"
            else "в действующей анкете другое фото",
        )
    }
    blockSave("photo")
    SectionKicker("О тренере")
    PoolField(
        value = form.fullName,
        onValueChange = { v -> form = form.copy(fullName = v.take(160)) },
        label = "ФИО", placeholder = "Фамилия Имя Отчество",
        enabled = !state.saving,
    )
    was?.takeIf { it.fullName != form.fullName }?.let { WasNote("в действующей: ${it.fullName}") }

    Spacer(Modifier.height(14.dp))
    DateField(
        iso = form.birthDate ?: "",
        onIso = { iso -> form = form.copy(birthDate = iso) },
        label = "Дата рождения",
        enabled = !state.saving, hint = "Необязательно",
    )
    // The reset button appears only when a date is set, and it stores null rather than an empty
    // string.
    if (!form.birthDate.isNullOrBlank()) {
        PoolButton(
            "Без даты",
            { form = form.copy(birthDate = null) },
            variant = PoolButtonVariant.Ghost,
            enabled = !state.saving, inline = true,
        )
    }
    // A null date and a blank date count as equal, so clearing the date when the live profile has
    // none shows no note.
    if (was != null && (was.birthDate ?: "") != (form.birthDate ?: "")) {
        // A date that converts to blank text shows as "не указана".
        WasNote("в действующей: ${was.birthDate?.isoToShown()?.takeIf(String::isNotBlank) ?: "не указана"}")
    }

    Spacer(Modifier.height(14.dp))
    PoolField(
        value = form.title,
        onValueChange = { v -> form = form.copy(title = v.take(120)) },
        label = "Звание", placeholder = "Например: мастер спорта России",
        enabled = !state.saving,
        supporting = "Если есть",
    )
    was?.takeIf { it.title != form.title }?.let {
        WasNote("в действующей: ${it.title.ifBlank { "без звания" }}")
    }

    Spacer(Modifier.height(14.dp))
    PoolField(
        value = form.motto,
        onValueChange = { v -> form = form.copy(motto = v.take(300)) },
        label = "Девиз", placeholder = "Например: главное — привить любовь к воде",
        enabled = !state.saving, singleLine = false, minLines = 2,
        supporting = "Одно-два предложения",
    )
    was?.takeIf { it.motto != form.motto }?.let {
        WasNote("в действующей: ${it.motto.ifBlank { "без девиза" }}")
    }
    blockSave("about")

    CoachEducationFields(
        value = form.education, enabled = !state.saving, onChange = { v ->
            form = form.copy(education = v)
        },
    )
    // Сравниваются только заполненные записи образования.
    if (was != null) {
        // Both sides go through the same filter, so only filled entries are compared and listed,
        // joined with "; ".
        val firstWas = filledEducation(was.education)
        val firstNow = filledEducation(form.education)
        if (firstWas != firstNow) WasNote(
            "в действующей: ${
                firstWas.joinToString("; ") { e -> e.shownText() }
                    .ifBlank { "образование не указано" }
            }",
        )
    }
    blockSave("education")

    SectionKicker("Специализация")
    SpecializationChips(
        options = specs, selected = form.specializations,
        enabled = !state.saving, onToggle = { key ->
            form = form.copy(
                specializations = if (key in form.specializations)
                    form.specializations - key else form.specializations + key,
            )
        },
    )
    // The lists are compared as sets, so changing only the order does not count as a change.
    was?.takeIf { it.specializations.toSet() != form.specializations.toSet() }
        ?.let { diff ->
            val now = diff.specializations.mapNotNull { specs[it] }.joinToString(", ")
            WasNote("в действующей: ${now.ifBlank { "не выбраны" }}")
        }

    Spacer(Modifier.height(20.dp))
    // While rejecting, the error is not shown in this column.
    if (!rejecting) SettingsError(state.error)
    if (pending != null) {
        // The progress label appears only when the save was started from this column's button,
        // which is marked by spot.press(null).
        val saveText = if (state.saving && spot.at(null)) "Сохраняем…" else saveLabel
        PoolButton(
            saveText,
            onClick = { spot.press(null); save() },
            enabled = canSave, fullWidth = true,
        )
        PoolButton(
            "Вернуть тренеру",
            onClick = { vm.clearError(); spot.press(null); rejecting = true },
            variant = PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true,
            modifier = Modifier.padding(top = 8.dp),
        )
        SettingsNote(
            "Одобренная анкета сразу становится действующей, тренеру придёт уведомление.",
            Modifier.padding(top = 8.dp),
        )
    } else {
        val saveText = if (state.saving && spot.at(null)) "Сохраняем…" else saveLabel
        PoolButton(
            saveText,
            onClick = { spot.press(null); save() },
            enabled = canSave, fullWidth = true,
        )
    }

    CoachPersonalBlock(row, state, vm)
}
