package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral300
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachRow

// The coach profile editor screen. It builds the form state, the save and reject actions,
// the status banner and the reject dialog.
@Composable
private fun CoachProfileEditor(row: PoolCoachRow, specs: Map<String, String>, state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val pending = row.pending
    // The form starts from the pending submission if there is one, then the current profile, then
    // an empty profile carrying only the row's name.
    val base = pending?.data ?: row.profile ?: CoachProfileData(row.name)
    var form by rememberDraft(CoachProfileData.serializer(), row) { base }
    var rejecting by rememberSaveable { mutableStateOf(false) }
    var note by rememberSaveable { mutableStateOf("") }
    // Both sides go through cleaned, so differences that cleaned removes do not count as an edit.
    val edited = cleaned(form) != cleaned(base)
    // Saving and uploading both lock the save, upload and return buttons.
    val busy = state.saving || state.uploading
    // The prior profile is only needed when a pending submission is under review, to show what it
    // had that was different.
    val was = if (pending != null) row.profile else null

    // Load the photo thumbnail whenever the form's photo id changes.
    LaunchedEffect(form.photoAttachmentId) { form.photoAttachmentId?.let(vm::loadThumb) }

    // A finished upload puts the new attachment id into the form.
    val uploadForm = rememberUploadForm()
    // One slot key ties this form's photo uploads to their upload errors.
    val photoSlot = "$uploadForm/photo"
    val onUpload: (String, String) -> Unit = { _, id ->
        form = form.copy(photoAttachmentId = id)
    }
    TakeUploads(state, vm, uploadForm, onUpload)

    val spot = rememberSaveSpot()
    // A pending submission can be approved unchanged. Without one, there must be an edit. A full
    // name is always required.
    val canSave = form.fullName.isNotBlank() && !busy && (pending != null || edited)
    val saveLabel = if (pending == null) "Сохранить анкету" else if (edited) "Одобрить с правками" else "Одобрить"
    // For a pending submission, the form is sent only if it was edited. An unedited approval
    // passes null.
    val save = {
        val toSave = if (pending != null && edited) cleaned(form) else null
        vm.approveCoachProfile(pending?.id, toSave, row, onClose)
    }
    val blockSave: @Composable (String) -> Unit = { block ->
        SaveBar(spot, state, enabled = canSave, onSave = save,
            label = saveLabel, block = block, dirty = pending != null || edited)
    }
    val (status, statusNote, statusColor) = when {
        pending != null -> Triple(
            "Анкета ждёт вашего решения" + (pending.createdAt?.let { " — прислана ${formatDate(it)}" } ?: ""),
            "Проверьте и одобрите — опечатку можно поправить прямо здесь. Или верните тренеру с причиной." +
                if (was != null) " Пока действует прежняя анкета: что в ней было иначе, написано под полями." else "",
            magenta700)
        row.profile != null -> Triple("Действующая анкета", row.profileUpdatedAt?.let { "Обновлена ${formatDate(it)}." } ?: "", ink)
        else -> Triple("Анкеты нет", "Тренер пока ничего не присылал. Можно заполнить за него.", neutral700)
    }
    // A blank phone is treated as no phone.
    SettingsPageColumn(row.name, row.phone?.takeIf { it.isNotBlank() }?.let(::formatPhone), edited, onClose) {
        FormIntro(status, note = statusNote, noteColor = statusColor)
        FormSection(
            "Расскажите о себе",
            note = if (state.uploading) "Загружаем…" else "Это увидят родители в карточке тренера.",
        ) {
            // The photo appears only after its thumbnail has loaded into the state.
            state.attachmentThumbs[form.photoAttachmentId]?.let { thumb ->
                Image(
                    bitmap = thumb,
                    contentDescription = "Фото тренера",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .border(1.dp, neutral300, CircleShape),
                )
                FormGap()
            }
            UploadButton(
                onPicked = { uris ->
                    uris.forEach {
                        // Every picked file goes to the same photo slot.
                        vm.uploadProfileFile(photoSlot, it, FileKind.Photo)
                    }
                },
                label = if (form.photoAttachmentId != null) "Заменить фото" else "Загрузить фото",
                variant = PoolButtonVariant.SecondaryMedium, enabled = !busy,
            )
            UploadError(state, photoSlot) { vm.clearError() }
            FormGap()
            PoolField(form.fullName, { form = form.copy(fullName = it) }, "Как к вам обращаться *",
                hint = "Видно в карточке тренера")
            FormGap()
            PoolField(form.bio, { form = form.copy(bio = it) },
                "О себе", "Как пришли в плавание, философия",
                singleLine = false, maxLines = 6)
            FormGap()
            ChipGroup("Специализации", specs, form.specialization, multi = false) {
                form = form.copy(specialization = it)
            }
        }
        blockSave("about")

        FormSection("Опыт") {
            // Both values are compared through experienceYears, and null compares as an empty
            // string.
            val norm: (String) -> String = { experienceYears(it)?.toString().orEmpty() }
            val why = reviewedWhy(pending?.reviewedFields, CoachProfileData::experienceYears, was?.experienceYears, norm)
            // Only digits are kept, at most two, so the field holds 0 to 99.
            PoolField(form.experienceYears, { form = form.copy(experienceYears = it.filter(Char::isDigit).take(2)) },
                "Лет опыта", keys = KeyboardOptions(keyboardType = KeyboardType.Number),
                reviewedWhy = why, reviewedWas = was?.experienceYears, whyNorm = norm)
            ReviewedWhy(why)
            FormGap()
            ChipGroup("Квалификация", PoolSettingsCatalog.coachQualifications,
                PoolSettingsCatalog.decodeList(form.qualifications), multi = true) {
                // Qualifications are stored one per line, while stroke mastery uses commas. Both
                // are read back with decodeList.
                form = form.copy(qualifications = it.joinToString("\n"))
            }
        }

        FormSection("Владение стилями", note = "Отметьте всё, в чём сильны") {
            // The list is sorted before comparing, so a different order alone does not count as a
            // change.
            val norm = { s: String? -> PoolSettingsCatalog.decodeList(s).sorted().joinToString(", ") }
            // This shadows the outer was with just the prior stroke mastery value.
            val was = was?.strokeMastery
            val why = reviewedWhy(pending?.reviewedFields, CoachProfileData::strokeMastery, was, norm)
            Column(modifier = Modifier.semantic(why)) {
                PoolSettingsCatalog.coachStrokeMastery.forEach { stroke ->
                    PoolCheckbox(
                        stroke,
                        stroke in PoolSettingsCatalog.decodeList(form.strokeMastery),
                        { checked ->
                            val set = PoolSettingsCatalog.decodeList(form.strokeMastery)
                                .toMutableSet().also { if (checked) it.add(stroke) else it.remove(stroke) }
                            // Entries are stored sorted and comma-joined, so a set of b and a is
                            // saved as "a, b".
                            form = form.copy(strokeMastery = set.sorted().joinToString(", "))
                        },
                    )
                }
            }
            // The prior value is shown only when it is not blank and the field was flagged in
            // review.
            was?.takeIf { it.isNotBlank() && why != null }?.let { PriorLine(it) }
        }

        // Returning the profile asks for the reason in a dialog.
        if (pending != null) FormSection(
            "Вернуть на доработку",
            note = "Тренер увидит причину у себя в «Анкете» и сможет исправить.",
        ) {
            PoolButton("Вернуть анкету", { rejecting = true }, variant = PoolButtonVariant.Secondary,
                enabled = !busy)
        }
        SaveBar(spot, state, enabled = canSave, onSave = save, label = saveLabel)
    }

    // The dialog also requires a pending submission, because rejecting needs pending.id.
    if (rejecting && pending != null) PoolDialog(
        "Вернуть анкету?",
        { rejecting = false },
        {
            PoolButton("Отмена", { rejecting = false }, variant = PoolButtonVariant.Secondary)
            // The reason is trimmed and must be at least 3 characters. On success, both the dialog
            // and the editor close.
            PoolButton(if (state.saving) "Отправляем…" else "Вернуть",
                { vm.rejectCoachProfile(pending.id, note.trim()) { rejecting = false; onClose() } },
                enabled = note.trim().length >= 3 && !state.saving)
        },
    ) {
        Text("Тренер увидит причину у себя в «Анкете» и получит уведомление." +
            if (row.profile != null) " Действующая анкета останется прежней." else "",
            color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(10.dp))
        // The reason is capped at 500 characters as it is typed.
        PoolField(note, { note = it.take(500) }, "Что исправить",
            "Например: нужно фото без солнечных очков", singleLine = false, maxLines = 2)
        Spacer(Modifier.height(6.dp))
        SettingsError(state.error)
    }
}
