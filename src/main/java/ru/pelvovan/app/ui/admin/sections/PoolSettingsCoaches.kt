/*
 * Renders the coaches page of the pool settings, where an admin opens a coach to edit, approve or
 * return the coach's profile and to manage personal trainings. PoolCoachesPage asks the view model
 * for coaches and shows a loader or an error until state.coaches is set. After that it shows
 * either the CoachRow list or, when openId matches a row's userId, the CoachProfileEditor for that
 * row. The editor keeps the form in a draft state and compares the cleaned form with the cleaned
 * base to decide whether anything was edited. It passes the form state, the save lambda and the
 * reject state down to CoachProfileEditorColumn. Save, approve and reject go through the view
 * model with onClose as the completion callback, while CoachPersonalBlock writes personal-training
 * settings on its own.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolCoachRow
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.CoachPersonal
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.filledEducation
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.neutral300
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.data.remote.CoachProfilePending
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.data.remote.shownText
import ru.pelvovan.app.ui.coach.CoachEducationFields
import ru.pelvovan.app.ui.coach.SpecializationChips

@Composable
fun PoolCoachesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
  // The Unit key runs the load once each time the page enters composition, not on every
  // recomposition, so reopening the page fetches the list again.
  LaunchedEffect(Unit) { vm.loadCoaches() }
  // Holds a userId rather than the row, so the editor always reads the current row from the latest
  // loaded list; null means the list is shown.
  var openId by rememberSaveable { mutableStateOf<String?>(null) }

  val section = state.coaches
  // A null section means nothing has been loaded yet; coachesFailed decides between the error with
  // retry and the spinner.
  if (section == null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
      ScreenHeader(title = SettingsPage.Coaches.title, onBack = onClose)
      val failure = state.coachesFailed
      if (failure != null) {
        ErrorState(
          title = "Список не загрузился",
          text = failure,
          onRetry = { vm.loadCoaches() },
        )
      } else {
        Loading()
      }
    }
    return
  }

  // Specializations sent with the section take priority, and an empty map falls back to the
  // built-in keys below.
  val specs = if (section.specializations.isNotEmpty()) section.specializations else FALLBACK_SPECIALIZATIONS
  // If the saved id no longer matches any row, editing is null and the list is shown even though
  // openId stays set.
  val editing = openId?.let { id -> section.items.find { it.userId == id } }

  if (editing != null) {
    // The editor replaces the whole page; clearing openId on close brings the list back.
    CoachProfileEditor(row = editing, specs = specs, state = state, vm = vm) { openId = null }
    return
  }

  // Counts rows with a pending submission, for example two pending rows give the subtitle "ждут
  // решения: 2".
  val decisions = section.items.count { it.pending != null }
  val subtitle = if (decisions > 0) "ждут решения: $decisions" else "что о тренерах увидят родители"

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
      ScreenHeader(SettingsPage.Coaches.title, subtitle, onBack = onClose)
      SettingsNote(
        "Тренер заполняет анкету в приложении и присылает сюда. Родители увидят её, когда вы одобрите. " +
          "Можно и заполнить за тренера — тогда анкета сразу действующая.",
      )
      Spacer(Modifier.height(6.dp))
    }

    // With no rows the forEach below draws nothing, so the empty state is the only content under
    // the header.
    if (section.items.isEmpty()) {
      EmptyState(title = "Тренеров нет", text = "Тренеров заводит владелец — они появятся здесь сами.")
    }

    section.items.forEach { row ->
      CoachRow(row = row, onClick = { openId = row.userId })
    }

    Spacer(Modifier.height(96.dp))
  }
}

/**
 * Keys are what form.specializations stores and values are the labels shown, as the lookup
 * specs[it] in the editor column relies on; linkedMapOf keeps this insertion order.
 */
private val FALLBACK_SPECIALIZATIONS = linkedMapOf(
  "classic" to "Классическое плавание",
  "fins" to "Плавание в ластах",
  "sync" to "Синхронное плавание",
  "preschool" to "Дошкольники",
)

/**
 * The length caps below are applied through take() in onValueChange, so extra characters are cut
 * off silently rather than rejected.
 */
private const val MOTTO_MAX = 300

private const val NAME_MAX = 160

private const val TITLE_MAX = 120

/**
 * Minimum trimmed length of a return reason; "  ок " trims to two characters, so the return button
 * stays disabled.
 */
private const val NOTE_MIN = 3

// Строка одного тренера: имя, телефон, статус анкеты и состояние персональной записи.
@Composable
private fun CoachRow(row: PoolCoachRow, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(
            text = row.name,
            color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
        )
        // A blank phone is treated like a missing one, so no empty line is drawn.
        row.phone?.takeIf { it.isNotBlank() }?.let {
            Text(text = formatPhone(it), color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            val pending = row.pending
            // A pending submission takes precedence over an active profile, so a coach with both
            // shows "ждёт решения".
            when {
                pending != null -> {
                    Tag("ждёт решения", RowStatus.Crit)
                    // дата подачи, если известна (createdAt)
                    pending.createdAt?.let { at ->
                        Text("  прислана ${formatDate(at)}", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                }
                row.profile != null -> {
                    Tag("действует", RowStatus.Ok)
                    // дата обновления анкеты, если известна
                    row.profileUpdatedAt?.let { at ->
                        Text("  с ${formatDate(at)}", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                }
                else -> Tag("анкеты нет", RowStatus.Info)
            }
        }
        // Персональная запись показывается отдельной строкой, независимо от статуса анкеты.
        if (row.personal.enabled) {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                val hasUrl = row.personal.url != null
                Tag(
                    if (hasUrl) "персональные" else "персональные — нет ссылки",
                    if (hasUrl) RowStatus.Ok else RowStatus.Crit,
                )
                personalWhoText(row.personal)?.let {
                    Text("  $it", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

// Who enabled personal trainings and when; null when disabled or when nobody is known.
private fun personalWhoText(p: CoachPersonal): String? {
    if (!p.enabled) return null
    // The leading space lets the date be appended directly, for example "отметил сам тренер" plus
    // a space and the formatted date.
    val date = p.enabledAt?.let { " ${formatDate(it)}" } ?: ""
    return when {
        // The self flag is checked first, so enabledByName is ignored whenever the coach enabled
        // it personally.
        p.enabledBySelf -> "отметил сам тренер$date"
        p.enabledByName != null -> "отметил(а) ${p.enabledByName}$date"
        else -> null
    }
}

/**
 * Shows the personal-trainings switch and, while it is on, the booking link editor. The switch
 * sends a request with only enabled set, and the link button sends one with only url set, both
 * outside the profile form.
 */
@Composable
private fun CoachPersonalBlock(
    row: PoolCoachRow,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
) {
    val p = row.personal
    // Keyed on the userId and the saved url, so a url returned from the server or another coach
    // resets the field to the saved value.
    var url by rememberSaveable(row.userId, p.url) { mutableStateOf(p.url ?: "") }

    SectionKicker("Персональные тренировки")
    // Toggles are ignored while a save is running, so a second request cannot be sent on top of
    // the first.
    PoolConsentCheck(
        checked = p.enabled,
        title = "Ведёт персональные тренировки",
        subtitle = "Под фото тренера на сайте — кнопка «Записаться на персональную " +
            "тренировку», если вставлена ссылка на запись. Действует сразу, без " +
            "согласования.",
        onToggle = { if (!state.saving) vm.saveCoachPersonal(row.userId, CoachPersonalRequest(enabled = it)) },
        legalLinks = false,
    )
    if (p.enabled) {
        personalWhoText(p)?.let { who ->
            Text(
                who.replaceFirstChar { it.uppercase() },
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        PoolField(
            value = url,
            onValueChange = { url = it.take(2000) },
            label = "Ссылка на запись",
            placeholder = "https://…",
            enabled = !state.saving,
        )
        // Enabled only when the trimmed text differs from the saved url; with no saved url, a
        // field of only spaces trims to "" and the button stays disabled.
        PoolButton(
            text = "Сохранить ссылку",
            onClick = { vm.saveCoachPersonal(row.userId, CoachPersonalRequest(url = url.trim())) },
            variant = PoolButtonVariant.Secondary,
            enabled = !state.saving && url.trim() != (p.url ?: ""),
            fullWidth = true,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The hint follows the saved p.url, not the text currently typed.
        Text(
            if (p.url != null) "Кнопка на сайте ведёт по этой ссылке."
            else "Без ссылки на запись кнопки на сайте нет.",
            color = if (p.url != null) neutral700 else magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Normalises a profile for both comparison and saving: text is trimmed, a blank birth date becomes
 * null and only filled education entries are kept, so base title "КМС" and form "КМС " compare
 * equal.
 */
private fun CoachProfileData.cleaned(): CoachProfileData = copy(
    fullName = fullName.trim(),
    birthDate = birthDate?.takeIf { it.isNotBlank() },
    title = title.trim(),
    motto = motto.trim(),
    education = education.filledEducation(),
)

// The coach profile editor screen. It builds the form state, the save and reject actions,
// the status banner and the reject dialog.
@Composable
private fun CoachProfileEditor(row: PoolCoachRow, specs: Map<String, String>, state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val pending = row.pending
    // Picks the starting data: the pending submission first, then the active profile, else a new
    // profile holding only the row name.
    val base = pending?.data ?: row.profile ?: CoachProfileData(row.name)
    // The lambda supplies base as the initial form value.
    val formState = rememberDraft(CoachProfileData.serializer(), row) { base }
    var form by formState
    val rejectingState = rememberSaveable { mutableStateOf(false) }
    val rejecting by rejectingState
    val noteState = rememberSaveable { mutableStateOf("") }
    var note by noteState
    // Both sides are cleaned, so whitespace-only changes do not count as edits.
    val edited = form.cleaned() != base.cleaned()
    val busy = state.saving || state.uploading
    // Set only when a submission is pending and an active profile exists; it drives the "в
    // действующей" notes, which never show otherwise.
    val was = if (pending != null) row.profile else null

    // Load the photo thumbnail whenever the form's photo id changes.
    LaunchedEffect(form.photoAttachmentId) { form.photoAttachmentId?.let(vm::loadThumb) }

    // A finished upload puts the new attachment id into the form.
    val uploadForm = rememberUploadForm()
    // Ties upload progress to this form; the photo block compares state.uploadSlot with this value
    // to show its own spinner.
    val photoSlot = "$uploadForm/photo"
    // Only the attachment id is used; it changes the local form, and the photo reaches the server
    // only when the form is saved.
    val onUpload: (String, String) -> Unit = { _, id ->
        form = form.copy(photoAttachmentId = id)
    }
    TakeUploads(state, vm, uploadForm, onUpload)

    val spot = rememberSaveSpot()
    // A name is always required; a pending submission can be approved unchanged, while a plain
    // profile needs an edit before saving.
    val canSave = form.fullName.isNotBlank() && !busy && (pending != null || edited)
    val saveLabel = if (pending == null) "Сохранить анкету" else if (edited) "Одобрить с правками" else "Одобрить"
    // Unedited approvals send null data, so the submitted profile is approved as is; otherwise the
    // cleaned form is sent.
    val save = {
        if (pending != null) vm.approveCoach(pending.id, if (edited) form.cleaned() else null, onClose)
        else vm.saveCoach(row.userId, form.cleaned(), onClose)
    }
    val blockSave: @Composable (String) -> Unit = { block ->
        BlockSaveButton(spot, block, state, canSave, save, label = saveLabel)
    }
    // Chooses the heading, note and colour in the same precedence as the list row: pending, then
    // active, then none.
    val (status, statusNote, statusColor) = when {
        pending != null -> Triple(
            "Анкета ждёт вашего решения" + (pending.createdAt?.let { " — прислана ${formatDate(it)}" } ?: ""),
            "Проверьте и одобрите — опечатку можно поправить прямо здесь. Или верните тренеру с причиной." +
                if (was != null) " Пока действует прежняя анкета: что в ней было иначе, написано под полями." else "",
            magenta700)
        row.profile != null -> Triple("Действующая анкета", row.profileUpdatedAt?.let { "Обновлена ${formatDate(it)}." } ?: "", ink)
        else -> Triple("Анкеты нет", "Тренер пока ничего не присылал. Можно заполнить за него.", neutral700)
    }
    SettingsPageColumn(row.name, row.phone?.takeIf { it.isNotBlank() }?.let(::formatPhone), edited, onClose) {
        CoachProfileEditorColumn(status, statusColor, statusNote, state, busy, vm, photoSlot, formState, was, blockSave, specs, pending, spot, saveLabel, save, canSave, rejectingState, row)
    }

    // Shown only with a pending submission; the flag is set by the return button in the editor
    // column.
    if (rejecting && pending != null) PoolDialog(
        "Вернуть анкету?",
        { rejectingState.value = false },
        {
            PoolButton("Отмена", { rejectingState.value = false }, variant = PoolButtonVariant.Secondary)
            // Enabled only once the trimmed reason reaches NOTE_MIN characters and no save is
            // running.
            PoolButton(if (state.saving) "Отправляем…" else "Вернуть",
                { rejectCoachProfile(vm, pending, noteState, onClose, rejectingState) },
                enabled = note.trim().length >= NOTE_MIN && !state.saving)
        },
    ) {
        Text("Тренер увидит причину у себя в «Анкете» и получит уведомление." +
            if (row.profile != null) " Действующая анкета останется прежней." else "",
            color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(10.dp))
        // The reason is capped at 500 characters.
        PoolField(note, { note = it.take(500) }, "Что исправить",
            "Например: нужно фото без солнечных очков", singleLine = false, maxLines = 2)
        Spacer(Modifier.height(6.dp))
        // The error shows inside the dialog; the column hides its own error while rejecting, so it
        // appears only once.
        SettingsError(state.error)
    }
}

// Pool settings coaches screen: a small note text and the reject action for a pending coach profile.

// Rejects the pending profile with the trimmed note, then clears the reject form and closes the editor.
private fun rejectCoachProfile(
    vm: PoolSettingsViewModel,
    p: CoachProfilePending,
    note: MutableState<String>,
    onClose: () -> Unit,
    rejecting: MutableState<Boolean>,
) {
    // The callback clears the dialog flag and the reason before closing, so the next opening
    // starts empty.
    vm.rejectCoach(p.id, note.value.trim()) {
        rejecting.value = false; note.value = ""; onClose()
    }
}

/**
 * Cyan note under a field that shows the active profile's differing value.
 */
@Composable
private fun WasNote(text: String) {
    Text(text, fontSize = 13.sp,
        color = cyan700, modifier = Modifier.padding(top = 4.dp), lineHeight = 17.sp)
}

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
    // Writing through these delegates updates the editor's state, so canSave and edited there see
    // the changes.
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
        onValueChange = { v -> form = form.copy(fullName = v.take(NAME_MAX)) },
        label = "ФИО", placeholder = "Фамилия Имя Отчество",
        enabled = !state.saving,
    )
    // Compared against the uncleaned form, so a trailing space typed in the name also shows the
    // note.
    was?.takeIf { it.fullName != form.fullName }?.let { WasNote("в действующей: ${it.fullName}") }

    Spacer(Modifier.height(14.dp))
    DateField(
        value = form.birthDate ?: "",
        onChange = { iso -> form = form.copy(birthDate = iso) },
        label = "Дата рождения",
        enabled = !state.saving, hint = "Необязательно",
    )
    if (!form.birthDate.isNullOrBlank()) {
        PoolButton(
            "Без даты",
            { form = form.copy(birthDate = null) },
            variant = PoolButtonVariant.Ghost,
            enabled = !state.saving, inline = true,
        )
    }
    // Null and empty birth dates count as equal, so clearing an absent date shows no note.
    if (was != null && (was.birthDate ?: "") != (form.birthDate ?: "")) {
        // A date that isoToShown renders blank falls back to "не указана".
        WasNote("в действующей: ${was.birthDate?.let(::isoToShown)?.takeIf(String::isNotBlank) ?: "не указана"}")
    }

    Spacer(Modifier.height(14.dp))
    PoolField(
        value = form.title,
        onValueChange = { v -> form = form.copy(title = v.take(TITLE_MAX)) },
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
        onValueChange = { v -> form = form.copy(motto = v.take(MOTTO_MAX)) },
        label = "Девиз", placeholder = "Например: главное — привить любовь к воде",
        enabled = !state.saving, singleLine = false, minLines = 2,
        supporting = "Одно-два предложения",
    )
    was?.takeIf { it.motto != form.motto }?.let {
        WasNote("в действующей: ${it.motto.ifBlank { "без девиза" }}")
    }
    blockSave("about")

    CoachEducationFields(
        education = form.education, enabled = !state.saving, onChange = { v ->
            form = form.copy(education = v)
        },
    )
    // Сравниваются только заполненные записи образования.
    if (was != null) {
        // Both hold all filled entries, not just the first, joined with "; " in the note.
        val firstWas = was.education.filledEducation()
        val firstNow = form.education.filledEducation()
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
        specializations = specs, selected = form.specializations,
        enabled = !state.saving, onToggle = { key ->
            form = form.copy(
                specializations = if (key in form.specializations)
                    form.specializations - key else form.specializations + key,
            )
        },
    )
    // Compared as sets, so a change of order alone shows no note; keys missing from specs are
    // dropped, and if none remain the note says "не выбраны".
    was?.takeIf { it.specializations.toSet() != form.specializations.toSet() }
        ?.let { diff ->
            val now = diff.specializations.mapNotNull { specs[it] }.joinToString(", ")
            WasNote("в действующей: ${now.ifBlank { "не выбраны" }}")
        }

    Spacer(Modifier.height(20.dp))
    if (!rejecting) SettingsError(state.error)
    if (pending != null) {
        // "Сохраняем…" appears only while saving and spot.at(null) is true; the click calls
        // spot.press(null) before save.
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

    // Shown for every coach whatever the profile status, and saved independently of the form
    // above.
    CoachPersonalBlock(row, state, vm)
}
