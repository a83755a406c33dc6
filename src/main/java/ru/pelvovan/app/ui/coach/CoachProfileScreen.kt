/*
 * Renders the coach's profile editor. Until the view model supplies `loaded`, it shows a header
 * with either a spinner or a retry error; after that it shows a scrollable form. Every form edit
 * goes through `viewModel.edit` as a `copy` of the current form. Sending opens a confirmation
 * dialog first and only then calls `viewModel.submit`. `statusLine` turns the server response into
 * a headline, an optional detail and a color. The personal-training and calendar settings are read
 * from the loaded response and saved through their own view-model calls (`savePersonal`,
 * `setOverBusy`), not through the submitted form. `SpecializationChips` and `CoachEducationFields`
 * hold no state: they draw what they are given and report changes through callbacks.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FilePickBlock
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.COACH_EDUCATION_FIELD_MAX
import ru.pelvovan.app.data.remote.COACH_EDUCATION_MAX
import ru.pelvovan.app.data.remote.CoachEducation
import ru.pelvovan.app.data.remote.CoachPersonal
import ru.pelvovan.app.data.remote.CoachProfileResponse
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/**
 * `internal` lets other files in this module read this set of JPEG and PNG MIME types.
 */
internal val PHOTO_MIMES = setOf("image/jpeg", "image/png")
private const val PHOTO_REFUSAL = "Для анкеты подходит фото JPEG или PNG"

private const val PHOTO_THUMB_PX = 360

/**
 * Returns the headline, the optional detail line and the headline color, checking cases in a fixed
 * priority: a pending submission, then an unanswered rejection, then an existing profile, then no
 * profile. Example: if `pending` has a `createdAt` and `profile` is non-null, the result is a cyan
 * headline with the date appended, plus a detail that adds the sentence saying the previous
 * profile is still in effect.
 */
private fun statusLine(r: CoachProfileResponse): Triple<String, String?, Color> {
    val pending = r.pending
    if (pending != null) {
        // Without a `createdAt`, the suffix is an empty string and the headline ends with no date.
        val who = pending.createdAt?.let { " с ${formatDate(it)}" } ?: ""
        return Triple(
            "На согласовании у администратора$who",
            "Можно поправить и отправить снова — новая анкета придёт вместо этой." +
                (if (r.profile != null) " Пока действует прежняя." else ""),
            cyan700,
        )
    }
    // `lastDecision` is only reached when nothing is pending, because the pending branch has
    // already returned.
    val last = r.lastDecision
    // A rejection counts only while the profile hasn't been updated since the
    // decision; missing stamps count as unanswered.
    val unanswered = when {
        // Any status other than "rejected", including an approval, never produces the
        // returned-profile message.
        last == null || last.status != "rejected" -> false
        r.profileUpdatedAt == null || last.at == null -> true
        else -> r.profileUpdatedAt < last.at
    }
    // Checking `last != null` again lets the compiler smart-cast `last` for `last.note`, even
    // though `unanswered` being true already implies it is non-null.
    if (last != null && unanswered) {
        // A null or blank note adds nothing; otherwise ": note" is appended to the headline.
        val note = last.note?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""
        return Triple(
            "Администратор вернул анкету$note",
            if (r.profile != null) "Действует прежняя анкета. Поправьте и отправьте снова." else "Поправьте и отправьте снова.",
            magenta700,
        )
    }
    // When `profileUpdatedAt` is null the detail is null, and the screen then skips the detail
    // text entirely.
    if (r.profile != null) {
        return Triple(
            "Действующая анкета",
            r.profileUpdatedAt?.let { "Обновлена ${formatDate(it)}. Изменения снова уйдут администратору на согласование." },
            ink,
        )
    }
    return Triple(
        "Анкеты пока нет",
        "Заполните и отправьте — родители увидят её, когда администратор одобрит.",
        neutral700,
    )
}

/** Who turned personal training on, and when; null when it's off or unknown. */
private fun personalWho(p: CoachPersonal): String? {
    // A disabled flag returns null whatever the other fields hold.
    if (!p.enabled) return null
    val at = p.enabledAt?.let { ", ${formatDate(it)}" } ?: ""
    // `enabledBySelf` is checked before `enabledByName`, so when both are set the "marked by you"
    // wording wins; with neither set the result is null and the screen shows no line.
    return when {
        p.enabledBySelf -> "Отмечено вами$at"
        p.enabledByName != null -> "Отметил(а) администратор ${p.enabledByName}$at"
        else -> null
    }
}

/**
 * Collects the view-model state in a lifecycle-aware way and triggers a load when it enters
 * composition.
 */
@Composable
fun CoachProfileScreen(viewModel: CoachProfileViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // `LaunchedEffect(Unit)` does not rerun on recomposition, only when the screen leaves and
    // re-enters composition.
    LaunchedEffect(Unit) { viewModel.load() }
    val loaded = state.loaded
    // While nothing is loaded, the screen shows the header plus an error or a spinner and returns
    // early, so the code below never reads a null `loaded`.
    if (loaded == null) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Анкета", onBack = onBack)
            if (state.failed) {
                // Retry calls the same `load` as the initial effect and pull-to-refresh.
                ErrorState("Анкета не загрузилась", "Проверьте интернет и попробуйте ещё раз.", onRetry = viewModel::load)
            } else {
                Loading()
            }
        }
        return
    }
    val form = state.form
    // `busy` covers both sending and uploading; it disables photo removal, photo picking and the
    // send button.
    val busy = state.sending || state.uploading
    // Fall back to the built-in list when the server sends no catalogue.
    val specializations = loaded.specializations.ifEmpty { DEFAULT_SPECIALIZATIONS }
    val selected: List<String> = form.specializations
    val (status, statusDetail, statusTone) = statusLine(loaded)
    // The dialog flag lives in `remember`, not in the view model, so it resets if this composable
    // leaves composition.
    var confirmSubmit by remember { mutableStateOf(false) }

    if (confirmSubmit) {
        // Fields still empty, listed in the confirmation dialog.
        val missing = buildList {
            if (form.photoAttachmentId == null) add("фото")
            if (form.title.isBlank()) add("звание")
            if (form.motto.isBlank()) add("девиз")
            if (form.specializations.isEmpty()) add("специализация")
            // Education is listed as missing only when every row's university is blank; an empty
            // list also passes `all` and is listed too.
            if (form.education.all { it.university.isBlank() }) add("образование")
        }
        // Missing fields are shown only as a warning; "Send" closes the dialog and calls `submit`
        // regardless.
        PoolDialog(
            title = "Отправить анкету администратору?",
            onDismiss = { confirmSubmit = false },
            actions = {
                PoolButton("Отмена", onClick = { confirmSubmit = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Отправить", onClick = { confirmSubmit = false; viewModel.submit() })
            },
            content = {
                Text(
                    "Проверьте, что приложили фото и заполнили все поля: анкету разместят на сайте бассейна, её увидят родители.",
                    color = ink, fontSize = 14.sp, lineHeight = 19.sp,
                )
                if (missing.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Сейчас не заполнено: ${missing.joinToString(", ")}.",
                        color = magenta700, fontSize = 14.sp, lineHeight = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
        )
    }

    // Pull-to-refresh reloads through `load`, and its indicator follows `state.loading`.
    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::load) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = poolScreenPadding),
        ) {
            ScreenHeader(title = "Анкета", subtitle = "что увидят родители — после согласования", onBack = onBack)

            Text(status, color = statusTone, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            if (statusDetail != null) {
                Text(statusDetail, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 2.dp))
            }

            SectionKicker("Фото")
            // The preview also appears during an upload, so the first upload shows a spinner
            // before any attachment id exists.
            if (form.photoAttachmentId != null || state.uploading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(poolCornerSmall))
                            .background(neutral100),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only show the decoded photo if it belongs to the
                        // current attachment.
                        val shown = state.photo.takeIf { state.photoFor == form.photoAttachmentId }
                        when {
                            // Branch order matters: an upload in progress wins, then a decoded
                            // photo that matches the attachment, then the failure text, and
                            // otherwise a spinner while the photo is still being decoded.
                            state.uploading -> CircularProgressIndicator(
                                modifier = Modifier.size(22.dp), color = cyan700, strokeWidth = 2.dp,
                            )
                            shown != null -> Image(
                                bitmap = shown,
                                contentDescription = "Фото в анкете",
                                modifier = Modifier.size(120.dp),
                                contentScale = ContentScale.Crop,
                            )
                            // Reached only when there is no matching decoded photo, so a stale
                            // failure flag never hides a photo that did decode.
                            state.photoFailed -> Text(
                                "фото есть, но открыть его здесь не вышло",
                                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(8.dp),
                            )
                            else -> CircularProgressIndicator(
                                modifier = Modifier.size(22.dp), color = cyan700, strokeWidth = 2.dp,
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (state.uploading) "Загружаем фото…" else "Так фото увидят родители.",
                            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                        )
                        // The remove button is hidden during an upload and disabled while sending,
                        // through `busy`.
                        if (!state.uploading) {
                            PoolButton(
                                "Убрать фото",
                                onClick = viewModel::removePhoto,
                                variant = PoolButtonVariant.Ghost,
                                isDestructive = true,
                                isInline = true,
                                enabled = !busy,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // The label switches to the retake wording once an attachment id is set; `busy` is
            // passed in alongside it.
            FilePickBlock(
                null,
                busy,
                CoachProfileAddPhotoReference(viewModel),
                if (form.photoAttachmentId != null) "Переснять" else "Сфотографироваться",
                "Выбрать из галереи",
            )

            SectionKicker("О себе")
            // Input is cut with `take(NAME_MAX)`, so pasting 200 characters keeps the first 160.
            PoolField(
                value = form.fullName,
                onValueChange = { v -> viewModel.edit { it.copy(fullName = v.take(NAME_MAX)) } },
                label = "ФИО",
                placeholder = "Фамилия Имя Отчество",
                enabled = !state.sending,
            )
            Spacer(Modifier.height(14.dp))
            // A null birth date is shown as an empty string; the value from `onChange` is stored
            // exactly as received.
            DateField(
                value = form.birthDate ?: "",
                onChange = { iso -> viewModel.edit { it.copy(birthDate = iso) } },
                label = "Дата рождения",
                enabled = !state.sending,
                hint = "Необязательно",
            )
            Spacer(Modifier.height(14.dp))
            // The title is cut to `TITLE_MAX` (120) characters as the user types.
            PoolField(
                value = form.title,
                onValueChange = { v -> viewModel.edit { it.copy(title = v.take(TITLE_MAX)) } },
                label = "Звание",
                placeholder = "Например: мастер спорта России",
                helper = "Если есть",
                enabled = !state.sending,
            )
            Spacer(Modifier.height(14.dp))
            // The motto is cut to `MOTTO_MAX` (300) characters; `minLines = 2` reserves room for
            // two lines.
            PoolField(
                value = form.motto,
                onValueChange = { v -> viewModel.edit { it.copy(motto = v.take(MOTTO_MAX)) } },
                label = "Девиз",
                placeholder = "Например: главное — привить любовь к воде",
                helper = "Одно-два предложения",
                enabled = !state.sending,
                minLines = 2,
            )

            // The education component returns a whole new list, which replaces `form.education`
            // wholesale.
            CoachEducationFields(
                education = form.education,
                enabled = !state.sending,
                onChange = { v -> viewModel.edit { it.copy(education = v) } },
            )

            SectionKicker("Специализация")
            SpecializationChips(
                specializations = specializations,
                selected = selected,
                enabled = !state.sending,
                onToggle = { key ->
                    viewModel.edit {
                        // A toggle removes a key that is present and appends one that is absent,
                        // so the list keeps the order of selection. Example: toggling "classic" on
                        // ["fins"] gives ["fins", "classic"]; then toggling "fins" gives
                        // ["classic"].
                        it.copy(
                            specializations = if (key in it.specializations) it.specializations - key
                            else it.specializations + key,
                        )
                    }
                },
            )
            Spacer(Modifier.height(20.dp))

            // View-model errors appear just above the send button.
            state.error?.let {
                Text(it, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
            }
            // An unchanged record that is already pending isn't sent again.
            val canSend = form.fullName.isNotBlank() && !busy && (state.dirty || loaded.pending == null)
            // Sending also needs a non-blank name and must not be busy. Example: with a pending
            // record and `dirty` false the button is disabled; with no pending record, even an
            // unchanged form can be sent. The tap only opens the confirmation dialog.
            PoolButton(
                if (state.sending) "Отправляем…" else "Отправить на согласование",
                onClick = { confirmSubmit = true },
                enabled = canSend,
                fullWidth = true,
            )
            Text(
                "Родители увидят анкету, когда её одобрит администратор. " +
                    "Он может поправить её или вернуть с причиной.",
                color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                modifier = Modifier.padding(top = 8.dp),
            )

            SectionKicker("Персональные тренировки")
            // Personal-training data comes from the loaded response, not from `form`, so it is
            // never part of the submitted profile.
            val personal = loaded.personal
            // The checkbox reads `personal.enabled` from the loaded data, and taps are ignored
            // while a personal save is in flight, which avoids overlapping saves.
            PoolConsentCheck(
                checked = personal.enabled,
                title = "Веду персональные тренировки",
                subtitle = "Под вашим фото на сайте появится кнопка «Записаться на персональную тренировку». " +
                    "Она ведёт по ссылке на запись — её вставит администратор, или вставьте сами. " +
                    "Действует сразу, без согласования.",
                onToggle = { on -> if (!state.personalSaving) viewModel.savePersonal(enabled = on) },
            )
            // The author line, the link field and the save button appear only while personal
            // training is enabled.
            if (personal.enabled) {
                personalWho(personal)?.let {
                    Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
                // The link text being edited lives in `state.personalUrl`, separate from the saved
                // `personal.url`.
                PoolField(
                    value = state.personalUrl,
                    onValueChange = CoachProfilePersonalUrlReference(viewModel),
                    label = "Ссылка на запись",
                    placeholder = "https://…",
                    enabled = !state.personalSaving,
                )
                // Enabled only when the link has changed and no save is running; unlike the
                // checkbox, it passes `withUrl = true`.
                PoolButton(
                    if (state.personalSaving) "Сохраняем…" else "Сохранить ссылку",
                    onClick = { viewModel.savePersonal(withUrl = true) },
                    variant = PoolButtonVariant.Secondary,
                    isInline = true,
                    enabled = !state.personalSaving && state.personalUrlDirty,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The wording and color follow the saved `personal.url`, not the text field, so
                // unsaved typing does not change this line.
                Text(
                    if (personal.url != null) "Кнопка на сайте ведёт по этой ссылке."
                    else "Без ссылки на запись кнопки на сайте нет.",
                    color = if (personal.url != null) neutral700 else magenta700,
                    fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }

            // Shown whenever the server reports a calendar overview.
            state.calendar?.let { cal ->
                SectionKicker("Другой календарь")
                // The calendar checkbox reads `allowOverBusy` from `state.calendar` and reports
                // each tap through `setOverBusy`.
                PoolConsentCheck(
                    checked = cal.allowOverBusy,
                    title = "Разрешить бассейну ставить тренировки поверх другой занятости в моём календаре",
                    subtitle = "Без галки на часы, занятые в другом календаре, тренировку не поставят и не перенесут. " +
                        "С галкой — могут, и сообщений о накладках не будет.",
                    onToggle = { on -> viewModel.setOverBusy(on) },
                )
                // When busy calendars are connected, their titles are listed; otherwise the
                // wording depends on whether personal training is enabled.
                Text(
                    if (cal.busy.isNotEmpty()) "Подключено: ${cal.busy.joinToString(", ") { it.title }}."
                    else if (personal.enabled)
                        "Другой календарь пока не подключён — это раздел «Интеграция с другим календарём»."
                    else "Другой календарь пока не подключён. Раздел «Интеграция с другим календарём» " +
                        "появится, когда стоит галка «Веду персональные тренировки».",
                    color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
            }

            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * These limits are applied with `take` on each keystroke in the fields above.
 */
private const val NAME_MAX = 160
private const val TITLE_MAX = 120
private const val PERSONAL_URL_MAX = 2000

/**
 * Lays out the catalogue, keyed by specialization key and labeled by value, as a grid of toggle
 * buttons; a key counts as selected when it appears in `selected`.
 */
@Composable
fun SpecializationChips(
    specializations: Map<String, String>,
    selected: List<String>,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Narrower than 720dp gives two cells per row; anything wider gives four.
        val perRow = if (maxWidth < 720.dp) 2 else 4
        // Example: the four defaults with `perRow` = 2 give two full rows, while five entries with
        // `perRow` = 4 give a row of four and a row of one.
        val rows = specializations.entries.chunked(perRow)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rows.forEach { row ->
                // Equal-width cells; IntrinsicSize.Min lets a two-line label
                // stretch its neighbours to the same height.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A selected chip gets a check-mark prefix and the primary variant.
                    row.forEach { (key, label) ->
                        val on = key in selected
                        // `minLines = 2` makes one-line labels reserve the same height as two-line
                        // ones.
                        PoolButton(
                            if (on) "✓ $label" else label,
                            onClick = { onToggle(key) },
                            variant = if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            isInline = true,
                            enabled = enabled,
                            minLines = 2,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // Pad a short row so its cells keep the same width as full rows.
                    repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Draws one university and faculty pair per row; each change rebuilds the whole list and hands it
 * to `onChange`.
 */
@Composable
fun CoachEducationFields(
    education: List<CoachEducation>,
    enabled: Boolean,
    onChange: (List<CoachEducation>) -> Unit,
) {
    // With no education yet, show one empty row.
    val rows = education.ifEmpty { listOf(CoachEducation()) }
    // Maps over `rows`, not `education`, so the first edit on an empty list sends a one-element
    // list holding the edited placeholder.
    fun edit(index: Int, change: (CoachEducation) -> CoachEducation) =
        onChange(rows.mapIndexed { i, row -> if (i == index) change(row) else row })

    SectionKicker("Образование (необязательно)")
    rows.forEachIndexed { i, row ->
        if (i > 0) Spacer(Modifier.height(18.dp))
        // Newlines become spaces and the value is cut to `COACH_EDUCATION_FIELD_MAX`, keeping each
        // field on one line.
        PoolField(
            value = row.university,
            onValueChange = { v -> edit(i) { it.copy(university = v.replace('\n', ' ').take(COACH_EDUCATION_FIELD_MAX)) } },
            label = "Университет",
            placeholder = "например, ТГПУ",
            enabled = enabled,
        )
        Spacer(Modifier.height(8.dp))
        PoolField(
            value = row.faculty,
            onValueChange = { v -> edit(i) { it.copy(faculty = v.replace('\n', ' ').take(COACH_EDUCATION_FIELD_MAX)) } },
            label = "Факультет",
            placeholder = "например, физической культуры",
            enabled = enabled,
        )
        // A lone empty row has nothing to remove.
        val canRemove = rows.size > 1 || row.university.isNotBlank() || row.faculty.isNotBlank()
        // Removing the only filled row sends an empty list, which then renders again as a single
        // empty placeholder.
        if (canRemove) {
            PoolButton(
                "Убрать",
                onClick = { onChange(rows.filterIndexed { j, _ -> j != i }) },
                variant = PoolButtonVariant.Ghost,
                isDestructive = true,
                isInline = true,
                enabled = enabled,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    // The add button disappears once the row count reaches `COACH_EDUCATION_MAX`; each tap appends
    // one empty entry.
    if (rows.size < COACH_EDUCATION_MAX) {
        PoolButton(
            "Добавить ещё образование",
            onClick = { onChange(rows + CoachEducation()) },
            variant = PoolButtonVariant.Secondary,
            isInline = true,
            enabled = enabled,
            leadingIcon = Res.drawable.ic_plus,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

// Used when the server sends no specialization catalogue.
private val DEFAULT_SPECIALIZATIONS = linkedMapOf(
    "classic" to "Классическое плавание",
    "fins" to "Плавание в ластах",
    "sync" to "Синхронное плавание",
    "preschool" to "Дошкольники",
)

/**
 * Used by the motto field above; top-level declaration order does not affect its use.
 */
private const val MOTTO_MAX = 300
