/*
 * Shows a coach's requests to add a child and the form for filing or fixing one, all driven by one
 * CoachRequestsViewModel state. CoachRequestsScreen and CoachSignupHost both collect
 * viewModel.state. While state.form is non-null they draw CoachSignupScreen instead of their own
 * content, and while state.sent is non-null they put SentDialog on top. The list splits
 * state.items by raw status string into three groups through requestGroup, and CoachRequestRow
 * draws each row with its fix and call actions. Form input goes back through viewModel.edit as a
 * copied form, and openForm, openFix, send, closeForm and dismissSent change the state that
 * decides what is shown.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolEmpty
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ShimmerRows
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.CoachRequestItem
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.scheduleLine
import ru.pelvovan.app.ui.common.StartDateQuestion

/**
 * Shared by the list header, the new-request button and the form header when it is not fixing a
 * request, so all three read the same.
 */
internal const val COACH_REQUESTS_TITLE = "Добавить ребёнка"

/** Заявки тренера на добавление ребёнка: кнопка новой заявки и поданные заявки по статусам. */
@Composable
fun CoachRequestsScreen(
    viewModel: CoachRequestsViewModel,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops reacting to the state while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With the Unit key, load runs once each time the screen enters composition, not on every
    // recomposition. Pull-to-refresh and the error retry call load again.
    LaunchedEffect(Unit) { viewModel.load() }

    // Результат отправки заявки — диалог поверх любого экрана (список или форма).
    state.sent?.let { sent -> SentDialog(sent, onClose = viewModel::dismissSent) }

    // This early return means the list below is not composed at all while the form is open. The
    // sent dialog above is drawn before this check so it can appear over either view.
    if (state.form != null) {
        CoachSignupScreen(viewModel, state, state.form!!)
        return
    }

    // The filters use exact status strings. An item whose status is none of "returned", "pending",
    // "approved" or "rejected" falls into no group and is not listed, though CoachRequestRow would
    // style it as Info.
    val returned = state.items.filter { it.status == "returned" }
    val pending = state.items.filter { it.status == "pending" }
    val decided = state.items.filter { it.status == "approved" || it.status == "rejected" }

    // The refresh indicator follows state.loading, and a swipe calls load.
    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::load) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        title = COACH_REQUESTS_TITLE,
                        subtitle = "заявкой администратору; ниже — поданные заявки",
                        onBack = onBack,
                    )
                    Spacer(Modifier.height(4.dp))
                    PoolButton(
                        text = COACH_REQUESTS_TITLE,
                        onClick = { viewModel.openForm() },
                        expanded = true,
                        leadingIcon = Res.drawable.ic_plus,
                    )
                }
            }
            when {
                // At most one branch shows. The error replaces the list only when nothing is
                // loaded, so a failed reload keeps the earlier items on screen. The empty message
                // needs loaded to be true, so during a first load with no items only the refresh
                // indicator is visible.
                state.failed && state.items.isEmpty() -> item {
                    ErrorState(
                        title = "Заявки не загрузились",
                        text = "Проверьте интернет и попробуйте ещё раз.",
                        onRetry = viewModel::load,
                    )
                }
                state.loaded && state.items.isEmpty() -> item {
                    PoolEmpty(
                        title = "Заявок пока нет",
                        message = "Подайте первую — администратор согласует и запишет ребёнка в группу.",
                    )
                }
            }
            // The call order sets the display order: returned, then pending, then decided.
            // requestGroup emits nothing for an empty list.
            requestGroup("Вернули на исправление", returned, viewModel)
            requestGroup("Ждут решения администратора", pending, viewModel)
            requestGroup("Решённые", decided, viewModel)
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

/**
 * Показывает форму заявки вместо [content], пока она открыта,
 * и диалог об отправленной заявке.
 */
@Composable
fun CoachSignupHost(viewModel: CoachRequestsViewModel, content: @Composable () -> Unit) {
    // Reads the same state flow as CoachRequestsScreen, so openForm or openFix called from either
    // place opens the form in both.
    val state by viewModel.state.collectAsStateWithLifecycle()

    state.sent?.let { sent -> SentDialog(sent, onClose = viewModel::dismissSent) }

    val form = state.form
    // content leaves composition while the form is shown and returns once the view model clears
    // form, for example after closeForm.
    if (form != null) CoachSignupScreen(viewModel, state, form) else content()
}

/** Подзаголовок группы заявок с их числом и строки заявок; пустая группа не выводится. */
private fun LazyListScope.requestGroup(
    title: String,
    rows: List<CoachRequestItem>,
    viewModel: CoachRequestsViewModel,
) {
    // Returning early means no kicker with a count of 0 is drawn.
    if (rows.isEmpty()) return
    // LazyColumn keys must be unique across the whole list. The kicker key is a string built from
    // "kicker-" and the title, and rows use it.id, so each id must be unique across all three
    // groups.
    item(key = "kicker-$title") {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            // For example, two decided requests give "Решённые · 2".
            SectionKicker("$title · ${rows.size}")
        }
    }
    items(rows, key = { it.id }) { row ->
        CoachRequestRow(item = row, onFix = { viewModel.openFix(row) })
    }
}

@Composable
private fun CoachRequestRow(item: CoachRequestItem, onFix: () -> Unit) {
    // "rejected" and any unknown status both fall through to RowStatus.Info.
    val status = when (item.status) {
        "pending" -> RowStatus.Wait
        "returned" -> RowStatus.Crit
        "approved" -> RowStatus.Ok
        else -> RowStatus.Info
    }
    // The birth date shown by isoToShown is used first. birthYear is the fallback when the date is
    // null or converts to blank. For example, who "Иванов Илья" with no date and birthYear 2018
    // gives "Иванов Илья, 2018", and with neither value the title is just the name.
    val who = buildString {
        append(item.who)
        (item.birthDate?.let(::isoToShown)?.takeIf { it.isNotBlank() } ?: item.birthYear?.toString())
            ?.let { append(", ").append(it) }
    }
    // A blank phone counts as no phone: it removes the call button and leaves the phone out of the
    // details line.
    val phone = item.phone?.takeIf { it.isNotBlank() }
    // Одной строкой: статус словами, группа, выбранная тренером группа, контакт родителя и даты.
    val details = listOfNotNull(
        item.statusLabel?.takeIf { it.isNotBlank() } ?: statusWord(item.status),
        item.groupName?.let { "«$it»" },
        item.requestedGroupName?.let { "вы выбирали «$it»" },
        listOfNotNull(item.parentName?.takeIf { it.isNotBlank() }, phone?.let(::formatPhone))
            .joinToString(", ").takeIf { it.isNotBlank() },
        item.createdAt?.let { "подана ${formatDate(it)}" },
        item.reviewedAt?.takeIf { item.status != "pending" }?.let { "решение ${formatDate(it)}" },
        item.reviewedByName?.takeIf { it.isNotBlank() && item.status != "pending" },
    ).joinToString(" · ")
    // In details, null parts are dropped and the rest joined with " · ". A server statusLabel wins
    // over statusWord. The parent name and phone share one part joined with ", ", and that part is
    // dropped when both are missing. The review date and reviewer appear only when the status is
    // not pending. For example, a pending request in "Дельфины" reads "ждёт решения администратора
    // · «Дельфины» · подана …".
    InboxRow(
        status = status,
        title = who,
        meta = details,
        note = item.reviewNote?.takeIf { it.isNotBlank() }?.let { "«$it»" },
        actions = if (item.canFix || phone != null) {
            {
                // canFix comes from the item itself. onFix is the lambda from requestGroup that
                // calls viewModel.openFix with this row.
                if (item.canFix) {
                    PoolButton("Исправить", onFix, compact = true)
                }
                // Only the digits are kept, after a "+" prefix. For example, "7 (900) 123-45-67"
                // becomes "tel:+79001234567".
                if (phone != null) {
                    PoolButton(
                        "Позвонить",
                        { openUrl("tel:+" + phone.filter { c -> c.isDigit() }) },
                        PoolButtonVariant.Ghost,
                        compact = true,
                        leadingIcon = Res.drawable.ic_phone,
                    )
                }
            }
        } else {
            // Passes null rather than an empty lambda when the row has neither action.
            null
        },
    )
}

/**
 * Used only when the item has no non-blank statusLabel. An unknown status is returned unchanged as
 * its own label.
 */
private fun statusWord(status: String): String = when (status) {
    "pending" -> "ждёт решения администратора"
    "approved" -> "согласована — ребёнок записан"
    "rejected" -> "отклонена"
    "returned" -> "вернули на исправление"
    else -> status
}

@Composable
private fun CoachSignupScreen(
    viewModel: CoachRequestsViewModel,
    state: CoachRequestsState,
    form: CoachSignupForm,
) {
    // The system back gesture closes the form the same way as the header's back arrow.
    PoolBackHandler(onBack = viewModel::closeForm)
    // A non-null fixId means a returned request is being corrected. It switches the header title
    // and the send button text.
    val fixing = form.fixId != null
    // The child's birth year, passed to groupLine to mark groups whose birth years do not include
    // it.
    val year = form.year
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(
                    title = if (fixing) "Исправить заявку" else COACH_REQUESTS_TITLE,
                    subtitle = "на согласование администратору",
                    onBack = viewModel::closeForm,
                )
                // The administrator's return note shows only when the form carries one, which is
                // expected when fixing.
                form.returnNote?.let { note ->
                    Text(
                        "Администратор вернул: «$note»",
                        color = magenta700,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                Text(
                    "Если мама уже в бассейне с этим номером, ребёнок появится у неё в приложении. " +
                        "Если номер новый, мама войдёт по нему с паролем по умолчанию.",
                    color = neutral700,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(bottom = 14.dp),
                )
                // Each field is disabled while form.sending is true. Every change replaces the
                // form through viewModel.edit with a copy that differs in one field.
                PhoneField(
                    value = form.phone,
                    onValueChange = { viewModel.edit { f -> f.copy(phone = it) } },
                    label = "Телефон родителя",
                    enabled = !form.sending,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.parentName,
                    onValueChange = { viewModel.edit { f -> f.copy(parentName = it) } },
                    label = "ФИО родителя",
                    placeholder = "Иванова Ольга Петровна",
                    enabled = !form.sending,
                )
                // Подсказка о семье родителя, если она пришла и не пустая.
                state.hint?.text?.takeIf { it.isNotBlank() }?.let { hint ->
                    Text(
                        hint,
                        color = cyan700,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                SectionKicker("Ребёнок")
                PoolField(
                    value = form.lastName,
                    onValueChange = { viewModel.edit { f -> f.copy(lastName = it) } },
                    label = "Фамилия", placeholder = "Иванов",
                    enabled = !form.sending,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.firstName,
                    onValueChange = { viewModel.edit { f -> f.copy(firstName = it) } },
                    label = "Имя", placeholder = "Илья",
                    enabled = !form.sending,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.middleName,
                    onValueChange = { viewModel.edit { f -> f.copy(middleName = it) } },
                    label = "Отчество",
                    enabled = !form.sending,
                    supporting = "Если есть",
                )
                // Picking a date also sets birthYear to null, so the hint below stops mentioning a
                // year and only the full date is kept. For example, birthYear 2018 with an empty
                // birthDate gives the hint "В заявке только год — 2018…".
                Spacer(Modifier.height(14.dp))
                // Если в заявке был только год рождения, подсказываем выбрать дату целиком.
                DateField(
                    value = form.birthDate,
                    onChange = { viewModel.edit { f -> f.copy(birthDate = it, birthYear = null) } },
                    label = "Дата рождения",
                    enabled = !form.sending,
                    hint = if (form.birthYear != null && form.birthDate.isBlank()) {
                        "В заявке только год — ${form.birthYear}. Лучше выбрать дату целиком."
                    } else {
                        "Как в свидетельстве о рождении"
                    },
                )
                SectionKicker("Группа")
                Text(
                    "Только ваши группы. Если ребёнку нужна чужая — напишите в комментарии, " +
                        "администратор переведёт.",
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        when {
            // Branch order matters. The shimmer shows only while the first load has no groups yet,
            // and the error only when nothing is loaded. Groups already loaded stay listed even
            // while a reload runs or fails. The empty message covers a finished load that returned
            // no groups.
            state.groupsLoading && state.groups.isEmpty() ->
                item { ShimmerRows(count = 3) }

            state.groupsFailed && state.groups.isEmpty() ->
                item {
                    ErrorState(
                        title = "Группы не загрузились",
                        text = "Без группы заявку не отправить — попробуйте ещё раз.",
                        onRetry = viewModel::retryGroups,
                    )
                }

            state.groups.isEmpty() ->
                item {
                    PoolEmpty(
                        title = "Слоты ещё не заведены",
                        message = "Свяжитесь с администратором — он назначит ваши группы.",
                    )
                }

            else -> {
                // The "group-" prefix keeps these keys apart from the other items in this
                // LazyColumn. A group is selected when its id equals form.groupId.
                items(state.groups, key = { "group-${it.id}" }) { group ->
                    PoolRadio(
                        title = group.name,
                        subtitle = groupLine(group, year),
                        selected = form.groupId == group.id,
                        onClick = { viewModel.edit { it.copy(groupId = group.id) } },
                    )
                }
            }
        }
        // Дату начала спрашиваем, только когда группа выбрана.
        if (form.groupId != null) {
            item {
                // The note appears only while form.startUnchecked is true. Picking and retrying
                // the start date go through the view model's pickStart and retryStart.
                StartDateQuestion(
                    choice = form.start,
                    onPick = viewModel::pickStart,
                    onRetry = viewModel::retryStart,
                    enabled = !form.sending,
                    note = if (form.startUnchecked) {
                        "Проверьте дату начала: календарь открылся на 1 сентября, " +
                            "а заявка уйдёт с той датой, что выбрана здесь."
                    } else null,
                    modifier = Modifier.padding(horizontal = poolScreenPadding),
                )
            }
        }
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                Spacer(Modifier.height(10.dp))
                // take(500) is applied on every change, so pasting longer text keeps only its
                // first 500 characters.
                PoolField(
                    value = form.comment,
                    onValueChange = { viewModel.edit { f -> f.copy(comment = it.take(500)) } },
                    label = "Комментарий администратору",
                    placeholder = "что умеет, откуда пришли…",
                    singleLine = false,
                    minLines = 2,
                    enabled = !form.sending,
                )
            }
        }
        item {
            // The consent flag feeds the hint under the send button, which asks for consent when
            // it is missing.
            PoolConsentCheck(
                checked = form.consent,
                onToggle = { viewModel.edit { f -> f.copy(consent = it) } },
                title = "Родитель согласился на обработку персональных данных",
                subtitle = "Фамилия ребёнка, дата рождения, справки и посещаемость — " +
                    "для договора, допуска к воде и квитанций.",
            )
        }
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // The text checks sending first, so "Отправляем…" replaces the resend text while
                // fixing. Whether the button is enabled depends only on form.canSend.
                PoolButton(
                    text = when {
                        form.sending -> "Отправляем…"
                        fixing -> "Отправить снова"
                        else -> "Отправить на согласование"
                    },
                    onClick = viewModel::send,
                    enabled = form.canSend,
                    expanded = true,
                )
                // Priority order: a send error from the form (magenta, semibold), then the list of
                // missing fields, then missing consent, then the neutral note. For example,
                // missing ["Фамилия", "Имя"] gives "Не хватает: Фамилия, Имя.".
                Text(
                    text = form.error ?: when {
                        form.missing.isNotEmpty() ->
                            "Не хватает: ${form.missing.joinToString(", ")}."
                        !form.consent ->
                            "Без согласия родителя заявку не отправить: спросите маму и отметьте галку."
                        else -> "Заявка уйдёт администратору с пометкой, что ребёнка добавили вы."
                    },
                    color = if (form.error != null) magenta700 else neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    fontWeight = if (form.error != null) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
                )
            }
        }
    }
}

/** Строка группы: расписание, свободные места и пометка, если год рождения не подходит. */
internal fun groupLine(group: Group, year: Int?): String {
    // A group is marked unfit only when it has a non-empty birthYears list and the year is known.
    // For example, birthYears [2017, 2018] with year 2019 gives "<schedule> · свободно 3 · не по
    // году". With a null year nothing is marked, and free at zero or below shows "мест нет".
    val birthYears = group.birthYears
    val notFit = !birthYears.isNullOrEmpty() && year != null && year !in birthYears
    return listOfNotNull(
        scheduleLine(group),
        if (group.free > 0) "свободно ${group.free}" else "мест нет",
        "не по году".takeIf { notFit },
    ).joinToString(" · ")
}

@Composable
private fun SentDialog(
    sent: SentCoachRequest,
    onClose: () -> Unit,
) {
    // r is the server's reply for the created request, and it supplies the group, coach mark,
    // warnings and family note.
    val r = sent.created
    PoolDialog(
        title = if (sent.resubmitted) "Заявка отправлена снова" else "Заявка у администратора",
        onDismiss = onClose,
        actions = { PoolButton("Понятно", onClose) },
    ) {
        // For example, "Иванов Илья — в «Дельфины»". With no group name only the child's name is
        // shown.
        Text(
            text = sent.childName + (r.groupName?.let { " — в «$it»" } ?: ""),
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // The coach mark line is skipped when addedBy is null or blank.
        r.addedBy?.takeIf { it.isNotBlank() }?.let { coach ->
            Text(
                "Администратор увидит пометку «$coach».",
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Each warning gets its own magenta line, in list order. An empty list adds nothing.
        r.warnings.forEach { warning ->
            Text(
                warning,
                color = magenta700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The family note is skipped when family is null, its kind is "none" or its text is blank.
        r.family?.takeIf { it.kind != "none" }?.text?.takeIf { it.isNotBlank() }?.let { note ->
            Text(
                note,
                color = cyan700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // This closing line is always shown, whatever the reply contains.
        Text(
            "Когда администратор решит, придёт уведомление. Статус — в «Моих заявках».",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
