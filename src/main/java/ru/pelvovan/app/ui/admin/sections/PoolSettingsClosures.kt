/*
 * Admin page for closing the pool for a period and for lifting closures. PoolClosuresPage loads
 * the closures through the view model, splits them into active and recent, and owns the draft
 * ClosureForm plus the confirming, reopening and time-picking flags. It passes these as
 * MutableState to ClosuresSettingsColumn, which edits them in place. Each form change rebuilds a
 * request without the message; after a short pause that request goes to vm.preview, and its count
 * is shown only once the preview answers that same request. Closing runs from a close button to
 * the confirm dialog, then to confirmClose, which calls vm.closePool and resets the form.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.data.remote.PoolClosure
import ru.pelvovan.app.data.remote.PoolClosureRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cloud
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.poolMagentaTint
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolClosurePreview
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.neutral700
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader

/**
 * Input longer than this is cut with take() as it is typed or pasted, so the message field never
 * holds more than this many characters.
 */
private const val MESSAGE_MAX = 1000

/**
 * Pause before a preview call. Each new request key restarts the LaunchedEffect and cancels the
 * pending delay, so only a request left unchanged for 400 ms reaches vm.preview.
 */
private const val PREVIEW_DELAY_MS = 400L

/** Reason codes and their labels. */
private val FALLBACK_REASONS = linkedMapOf(
    "sanitary" to "Санитарный день",
    "heating" to "Работы на теплосети",
    "filters" to "Замена фильтров",
    "other" to "Другая причина",
)

/** Builds the request from the form, or null when something is missing. */
private fun ClosureForm.request(withMessage: Boolean): PoolClosureRequest? {
    // Both dates are required. A null result means no preview is asked for and the confirm step
    // returns without calling the view model.
    if (from.isBlank() || to.isBlank()) return null
    // The "other" reason is incomplete without its free text, so the form does not yet count as a
    // request.
    if (reason == "other" && reasonText.isBlank()) return null
    // A whole-day closure sends bare dates. An hourly one joins the date and time with "T", so
    // start "<from>" with fromTime "09:00" becomes "<from>T09:00".
    val start = if (wholeDay) from else "${from}T$fromTime"
    val end = if (wholeDay) to else "${to}T$toTime"
    // Free text is sent only for "other". The message is sent only when asked for and only if the
    // admin edited it; otherwise it is null. Leaving the message out of the preview key means
    // typing in the message box does not start a new count.
    return PoolClosureRequest(
        startsAt = start,
        endsAt = end,
        reason = reason,
        reasonText = reasonText.trim().takeIf { reason == "other" && it.isNotEmpty() },
        // A blank edited message is sent as no message.
        message = if (withMessage && messageEdited) message.trim().ifEmpty { null } else null,
        notifyExisting = notify,
    )
}

/** The form's period as one line. */
private fun ClosureForm.periodText(): String = when {
    // A whole single day shows just the date. A whole-day range shows "с … по …". Hourly closures
    // append their times, for example "<date> с 09:00 до 12:00" when both dates match.
    wholeDay && from == to -> isoToShown(from)
    wholeDay -> "с ${isoToShown(from)} по ${isoToShown(to)}"
    from == to -> "${isoToShown(from)} с $fromTime до $toTime"
    else -> "с ${isoToShown(from)} $fromTime по ${isoToShown(to)} $toTime"
}

/** A saved closure as one line, in the same shapes. */
private fun PoolClosure.periodText(): String {
    // A closure counts as whole-day only when it starts at exactly 00:00 and ends at 23:59 by the
    // formatted times. Any other pair of times shows with the times included.
    val wholeDay = formatTime(startsAt) == "00:00" && formatTime(endsAt) == "23:59"
    // The days are compared as formatted date strings, so two moments on the same shown date count
    // as one day.
    val sameDay = formatDate(startsAt) == formatDate(endsAt)
    return when {
        wholeDay && sameDay -> formatDate(startsAt)
        wholeDay -> "${formatDate(startsAt)} — ${formatDate(endsAt)}"
        sameDay -> "${formatDate(startsAt)}, ${formatTime(startsAt)}–${formatTime(endsAt)}"
        else -> "${formatDate(startsAt)} ${formatTime(startsAt)} — " +
            "${formatDate(endsAt)} ${formatTime(endsAt)}"
    }
}

/** Whether the moment is already past; false when it can't be parsed. */
private fun String.passed(): Boolean = runCatching {
    // The parsed moment is compared with the current clock. A string that fails to parse yields
    // false, so a closure with an unreadable end stays in the active list.
    Instant.parse(this) < Clock.System.now()
}.getOrDefault(false)

/**
 * Draws the whole closures column: the active closures with reopen buttons, the new-closure form
 * (dates, whole-day or hours, reason, message, notify), the preview status line, the main close
 * button and the recent closures. It keeps no state of its own. Every edit writes a copy of
 * form.value, and the dialogs are opened by setting reopening, pickingTime or confirming, which
 * PoolClosuresPage reads.
 */
@Composable
private fun ColumnScope.ClosuresSettingsColumn(
    active: List<PoolClosure>,
    form: MutableState<ClosureForm>,
    recent: List<PoolClosure>,
        reasons: Map<String, String>,
        state: PoolSettingsState,
        reopening: MutableState<String?>,
        blockClose: @Composable (String) -> Unit,
        ask: PoolClosureRequest?,
        pickingTime: MutableState<String?>,
        counted: PoolClosurePreview?,
        spot: SaveSpot,
        canClose: Boolean,
        askClose: () -> Unit,
        confirming: MutableState<Boolean>,
) {
    // The "closed" section appears only when some closure is active. Its reopen buttons are
    // disabled while saving, and a press only stores the closure id so that the page shows the
    // reopen dialog.
    if (active.isNotEmpty()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Бассейн закрыт")
        }
        active.forEach { c ->
            ClosureRow(
                    c,
                    reasons,
                    canReopen = !state.saving,
                    onReopen = { reopening.value = c.id })
        }
    }

    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        SectionKicker("Закрыть бассейн")
        SettingsNote(
                "Семьям, чьих детей это касается, уйдёт уведомление. Информация о том, что бассейн не работает, будет показана на сайте."
        )
        // Picking a start date also pulls the end date up to it when the end is blank or earlier.
        // The form dates are ISO strings (they pass through isoToShown), so the plain string
        // comparison follows calendar order.
        DateField(
                value = form.value.from,
                onChange = {
                    form.value =
                            form.value.copy(
                                    from = it,
                                    to = if (form.value.to.isBlank() || form.value.to < it) it else form.value.to,
                            )
                },
                label = "С какого дня",
                enabled = !state.saving
        )
        Spacer(Modifier.height(12.dp))
        DateField(
                value = form.value.to,
                onChange = { form.value = form.value.copy(to = it) },
                label = "По какой день, включительно",
                enabled = !state.saving
        )
        Spacer(Modifier.height(12.dp))
        // Index 0 is the whole-day option. Switching it changes the request shape and so triggers
        // a new preview.
        PoolSegment(
                options = listOf("Весь день", "По часам"),
                selectedIndex = if (form.value.wholeDay) 0 else 1,
                onSelect = { form.value = form.value.copy(wholeDay = it == 0) }
        )
        // The hour fields ignore typing. A click stores "from" or "to" in pickingTime, and
        // PoolClosuresPage then opens TimeDialog for that end.
        if (!form.value.wholeDay) {
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                PoolField(
                        value = form.value.fromTime,
                        onValueChange = {},
                        label = "С какого часа",
                        modifier = Modifier.weight(1f),
                        enabled = !state.saving,
                        onClick = { pickingTime.value = "from" }
                )
                Spacer(Modifier.width(10.dp))
                PoolField(
                        value = form.value.toTime,
                        onValueChange = {},
                        label = "До какого часа",
                        modifier = Modifier.weight(1f),
                        enabled = !state.saving,
                        onClick = { pickingTime.value = "to" }
                )
            }
            SettingsNote(
                    "Отменятся тренировки, которые начинаются в эти часы: с первого дня и часа по последний.",
                    Modifier.padding(top = 6.dp)
            )
        }

        // Repeats the close action under the period block. The "period" key ties its button label
        // and error to this block through the shared SaveSpot.
        blockClose("period")

        SectionKicker("Причина")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The reasons are drawn as tab-role chips. The selected one is marked through colour,
            // weight and the "выбрано" state description for screen readers.
            reasons.forEach { (code, label) ->
                val selected = form.value.reason == code
                Text(
                        text = label,
                        color = if (selected) magenta700 else ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier =
                                Modifier
                                        .background(
                                                if (selected) poolMagentaTint else cloud,
                                                RoundedCornerShape(50)
                                        )
                                        .semantics {
                                            role = Role.Tab
                                            contentDescription = label
                                            if (selected) stateDescription = "выбрано"
                                        }
                                        .clickable(enabled = !state.saving) {
                                            // Selecting a reason rebuilds the message from that
                                            // reason's label unless the admin has edited it. For
                                            // example, "sanitary" gives "В связи с «Санитарный
                                            // день» бассейн не работает.", and a code missing from
                                            // the map gives an empty message.
                                            form.value =
                                                    form.value.copy(
                                                            reason = code,
                                                            message =
                                                                    if (form.value.messageEdited) {
                                                                        form.value.message
                                                                    } else {
                                                                        reasons[code]?.let {
                                                                            "В связи с «$it» бассейн не работает."
                                                                        }
                                                                                        .orEmpty()
                                                                    }
                                                    )
                                        }
                                        .padding(horizontal = 11.dp, vertical = 7.dp)
                )
            }
        }
        // The free-text field shows only for "other" and is capped at 300 characters. While it is
        // blank, request() returns null and no count is shown.
        if (form.value.reason == "other") {
            Spacer(Modifier.height(12.dp))
            PoolField(
                    value = form.value.reasonText,
                    onValueChange = { form.value = form.value.copy(reasonText = it.take(300)) },
                    label = "Какая причина",
                    placeholder = "Например: соревнования в чаше",
                    enabled = !state.saving,
                    supporting = "Войдёт в сообщение родителям: «В связи с …»"
            )
        }

        blockClose("reason")

        SectionKicker("Сообщение родителям")
        // Typing sets messageEdited. From then on, reason changes and server previews stop
        // overwriting the text, and request(withMessage = true) includes it.
        PoolField(
                value = form.value.message,
                onValueChange = {
                    form.value = form.value.copy(message = it.take(MESSAGE_MAX), messageEdited = true)
                },
                placeholder = if (ask == null) "Появится, когда выберете дни и причину" else null,
                singleLine = false,
                minLines = 4,
                enabled = !state.saving,
                supporting =
                        if (!form.value.messageEdited) {
                            "Текст по шаблону причины — можно поправить"
                        } else {
                            null
                        }
        )
        // Restores a template and clears messageEdited. "other" gets a generic text because it has
        // no label, and every other reason gets its label inside the template.
        if (form.value.messageEdited) {
            PoolButton(
                    text = "Вернуть текст по шаблону",
                    onClick = {
                        val label = reasons[form.value.reason].orEmpty()
                        form.value =
                                form.value.copy(
                                        message =
                                                if (form.value.reason == "other") {
                                                    "Бассейн не работает в указанные даты. Детей на эти тренировки переносим — мы пришлём время новых."
                                                } else {
                                                    "В связи с «$label» бассейн не работает в указанные даты. Детей, записанных на эти тренировки, переносим на другое время — мы пришлём расписание переносов."
                                                },
                                        messageEdited = false
                                )
                    },
                    variant = PoolButtonVariant.Ghost,
                    enabled = !state.saving,
                    compact = true
            )
        }
    }

    // The notify flag is sent as notifyExisting, so toggling it changes the request key and asks
    // for a fresh count.
    PoolConsentCheck(
            checked = form.value.notify,
            onToggle = { form.value = form.value.copy(notify = it) },
            title = "Сообщить родителям",
            subtitle =
                    "Уведомление получат семьи детей, записанных на отменяемые тренировки, — одно на всё закрытие.",
            legalLinks = false
    )

    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        // The checks run in order: no request gives a hint, then a preview error, then a pending
        // count, and otherwise the result.
        if (ask == null) {
            SettingsNote("Выберите дни и причину — посчитаем, сколько тренировок отменится.")
        } else {
            when {
                state.previewError != null ->
                        Text(
                                state.previewError,
                                color = magenta700,
                                fontSize = 14.sp,
                                lineHeight = 19.sp
                        )
                counted == null -> SettingsNote("Считаем, что отменится…")
                else -> {
                    // The family count is shown only when parents will be notified; otherwise the
                    // line says that no one will be told.
                    val families =
                            if (form.value.notify) {
                                "уведомление получат семей: " + counted.families
                            } else {
                                "родителям сообщать не будем"
                            }
                    Text(
                            "Отменится тренировок: ${counted.sessions}, $families",
                            color = ink,
                            fontSize = 15.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // A preview with zero sessions still allows closing; the note explains that only the
        // record will be saved.
        if (counted != null && counted.sessions == 0) {
            SettingsNote(
                    "В эти дни тренировок нет — отменять нечего, закрытие только запишется.",
                    Modifier.padding(top = 4.dp)
            )
        }

        Spacer(Modifier.height(14.dp))

        // While the confirm dialog is open, the error is shown inside it by closeDialogContent, so
        // it is hidden here to avoid showing it twice.
        if (!confirming.value) SettingsError(state.error)
        // spot.press(null) runs before askClose. The "Закрываем…" label appears only while saving
        // and while spot.at(null) holds, so the block-level buttons keep their own labels.
        PoolButton(
                text =
                        if (state.saving && spot.at(null)) {
                            "Закрываем…"
                        } else {
                            "Закрыть бассейн"
                        },
                onClick = {
                    spot.press(null)
                    askClose()
                },
                fullWidth = true,
                enabled = canClose && !state.saving,
                destructive = true
        )
    }

    // Recent closures are listed with reopening always disabled, and their reopen handler does
    // nothing.
    if (recent.isNotEmpty()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Недавние")
        }
        recent.forEach { c ->
            ClosureRow(
                    c,
                    reasons,
                    canReopen = false,
                    onReopen = {}
            )
        }
    }
}

/** Кнопки выбора причины закрытия; выбранная подсвечена. */
@Composable
private fun FlowRowScope.reasonButtons(
    reasons: Map<String, String>,
    state: PoolSettingsState,
    form: MutableState<ClosureForm>,
) {
    // Draws each reason as a compact button, using Primary for the selected code. Pressing one
    // goes through selectReason, which changes only the code and leaves the message untouched.
    reasons.forEach { (key, title) ->
        PoolButton(
            title, { selectReason(key, form) },
            variant = if (form.value.reason == key) PoolButtonVariant.Primary
            else PoolButtonVariant.Secondary,
            enabled = !state.saving,
            compact = true,
        )
    }
}

/** Выбор причины закрытия. */
private fun selectReason(key: String, form: MutableState<ClosureForm>) {
    // Only the reason code changes; the message and messageEdited keep their values.
    form.value = form.value.copy(reason = key)
}

/** Подставить готовый текст проверки как «своё сообщение». */
private fun fillMessageFromPreview(state: PoolSettingsState, form: MutableState<ClosureForm>) {
    // Copies the preview's message into the form, or an empty string when there is no preview. It
    // does not set messageEdited.
    form.value = form.value.copy(message = state.preview?.message ?: "")
}

/** Подтверждение закрытия: запрос → закрытие → сброс формы. */
private fun confirmClose(
    vm: PoolSettingsViewModel,
    form: MutableState<ClosureForm>,
    confirming: MutableState<Boolean>,
) {
    // The message is included here, unlike in the preview key. A null request returns early, and
    // closePool's callback closes the dialog and replaces the draft with a fresh ClosureForm().
    val req = form.value.request(withMessage = true) ?: return
    vm.closePool(req) {
        confirming.value = false
        form.value = ClosureForm()
    }
}

/** Тело всплывающего окна: период, что случится с тренировками, уведомление. */
@Composable
private fun ColumnScope.closeDialogContent(
    reasonTitle: String,
    counted: PoolClosurePreview,
    state: PoolSettingsState,
    form: MutableState<ClosureForm>,
) {
    // Scrolls so that the long explanation stays reachable in a small dialog.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        val period = form.value.periodText()
        // Lowercases the label's first letter so that it reads mid-sentence: "Санитарный день"
        // becomes "…: санитарный день.".
        val reason = reasonTitle.replaceFirstChar { it.lowercase() }
        Text(
            "$period: $reason.",
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            color = ink, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Отменится тренировок: ${counted.sessions}. " +
                (if (form.value.notify) "Уведомление получат семей: ${counted.families}."
                else "Родителям уведомление не уйдёт.") +
                " На сайте появится информация, что бассейн не работает. " +
                "Отменённые тренировки сами не вернутся — если закрытие снимут, " +
                "их возвращают по одной в «Тренировках».",
            fontSize = 14.sp, color = ink, lineHeight = 19.sp,
        )
        // Errors from the close call appear inside the dialog, because the column hides them while
        // confirming.
        SettingsError(state.error)
    }
}

/** Открыть бассейн снова. */
private fun reopen(vm: PoolSettingsViewModel, id: String, reopening: MutableState<String?>) {
    // Clearing reopening first closes the dialog before the reopen request starts.
    reopening.value = null
    vm.reopenPool(id)
}

// Draws one closure entry with its period, status tag, reason, details and an
// optional reopen button.
@Composable
private fun ClosureRow(closure: PoolClosure, reasons: Map<String, String>, canReopen: Boolean, onReopen: () -> Unit) {
    // The tag follows a priority order: a cancelled closure reads "снято" even if its end has
    // passed, "прошло" beats "закрыт сейчас", and only a closure that has neither started nor
    // ended reads "впереди".
    val canceled = closure.canceledAt != null
    val over = closure.endsAt.passed()
    val now = !canceled && !over && closure.startsAt.passed()
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                closure.periodText(),
                color = if (canceled || over) neutral700 else ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(8.dp))
            when {
                canceled -> Tag("снято", RowStatus.Info)
                over -> Tag("прошло", RowStatus.Info)
                now -> Tag("закрыт сейчас", RowStatus.Crit)
                else -> Tag("впереди", RowStatus.Wait)
            }
        }
        // A free-text reason of an "other" closure wins over the mapped label
        val reason = closure.reasonText?.takeIf { closure.reason == "other" && it.isNotBlank() }
            ?: reasons[closure.reason] ?: closure.reason
        // The reason line uses the free text of an "other" closure, then the mapped label, and
        // falls back to the raw code when neither exists.
        Text(reason, color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        // Joins the cancelled-session count, the notify state and the creator with " · ".
        // listOfNotNull drops the creator when the name is null or blank.
        Text(
            listOfNotNull(
                "отменено: " + plural(
                    closure.sessionsCanceled, "тренировка", "тренировки", "тренировок",
                ),
                if (closure.notify) "родителям сообщили" else "без сообщения",
                closure.createdByName?.takeIf(String::isNotBlank),
            ).joinToString(" · "),
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // The reopen button is drawn only for closures that are neither lifted nor over. Whether
        // it is enabled comes from canReopen.
        if (!canceled && !over) {
            PoolButton(
                "Снять закрытие",
                onReopen,
                PoolButtonVariant.Secondary,
                modifier = Modifier.padding(top = 6.dp),
                enabled = canReopen,
                compact = true,
            )
        }
    }
}

@Composable
private fun TimeDialog(title: String, initial: String, onPick: (String) -> Unit, onClose: () -> Unit) {
    // The chosen value lives in the remembered TimePicker state. "Готово" passes state.asText() to
    // onPick, and "Отмена" only closes the dialog.
    val state = rememberTimeChoice(initial, "08:00")
    PoolDialog(title, onClose, confirm = {
        PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
        PoolButton("Готово", remember(onPick, state) { { onPick(state.asText()) } })
    }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            TimePicker(state = state)
        }
    }
}

/** The closures page: the list of closures, the draft of a new one, its confirm and reopen dialogs. */
@Composable
fun PoolClosuresPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Loads the list once when the page enters composition. ErrorState retries with the same call.
    LaunchedEffect(Unit) { vm.loadClosures() }
    val closures = state.closures
    // Until the list arrives, only the header with a loader or an error is drawn. The early return
    // means the form and dialog state below are not yet remembered.
    if (closures == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(SettingsPage.Closures.title, onBack = onClose)
            val failed = state.closuresFailed
            if (failed != null) {
                ErrorState("Список не загрузился", failed, vm::loadClosures)
            } else {
                Loading()
            }
        }
        return
    }
    // The server's reason map is used unless it is empty, in which case the built-in codes apply.
    val reasons = if (closures.reasons.isEmpty()) FALLBACK_REASONS else closures.reasons
    // The draft is kept through rememberDraft with its serializer. The dialog flags use
    // rememberSaveable and survive recreation.
    val formState = rememberDraft(ClosureForm.serializer()) { ClosureForm() }
    var form by formState
    val confirmingState = rememberSaveable { mutableStateOf(false) }
    var confirming by confirmingState
    val reopeningState = rememberSaveable { mutableStateOf<String?>(null) }
    var reopening by reopeningState
    val pickingTimeState = rememberSaveable { mutableStateOf<String?>(null) }
    var pickingTime by pickingTimeState
    val spot = rememberSaveSpot()
    // This message-free request serves as the preview key, the comparison target for previewTarget
    // and the "ready" signal for the form.
    val ask = form.request(withMessage = false)
    // Debounced: the count is asked only once the form stops changing.
    LaunchedEffect(ask) {
        // A null request is passed on at once to clear the preview. A complete one waits first, so
        // quick edits cancel each other.
        if (ask != null) delay(PREVIEW_DELAY_MS)
        vm.preview(ask)
    }
    // The server's message fills the form until the admin edits it.
    LaunchedEffect(state.preview, state.previewTarget) {
        val p = state.preview
        // Takes the server's message only for the current request, only while the admin has not
        // edited it, and only when the text actually differs.
        if (p != null && state.previewTarget == ask && !form.messageEdited && form.message != p.message) {
            form = form.copy(message = p.message)
        }
    }
    // A preview counts only once it answers the current request.
    val counted = if (ask != null && state.previewTarget == ask && !state.previewLoading) state.preview else null
    // Any difference from a fresh ClosureForm counts as unsaved input for SettingsPageColumn.
    val dirty = form != ClosureForm()
    // Closing needs a preview that matches the current form and a non-blank message.
    val canClose = counted != null && form.message.isNotBlank()
    val askClose = {
        vm.clearError()
        confirming = true
    }
    // Builds the per-block close button and its error, keyed by block name. The button is wired to
    // the same canClose and askClose as the main button.
    val blockClose: @Composable (String) -> Unit = { block ->
        BlockSaveButton(
            spot,
            block,
            state,
            canClose,
            askClose,
            Modifier.padding(top = 12.dp),
            "Закрыть бассейн",
            "Закрываем…",
            confirms = true,
            keepsDraft = true,
        )
        if (!confirming) {
            // Block errors are hidden while the confirm dialog shows the error itself.
            BlockSaveError(spot, block, state)
        }
    }
    // A closure is active when it is not cancelled and its end has not passed. Every other item
    // goes to recent, checked by membership in active.
    val active = closures.items.filter { it.canceledAt == null && !it.endsAt.passed() }
    val recent = closures.items.filter { it !in active }
    SettingsPageColumn(SettingsPage.Closures.title, "информация появится на сайте", dirty, onClose, false) {
        ClosuresSettingsColumn(active, formState, recent, reasons, state, reopeningState, blockClose, ask, pickingTimeState, counted, spot, canClose, askClose, confirmingState)
    }
    // The stored "from" or "to" picks both the dialog title and which time field the picked value
    // replaces.
    pickingTime?.let { which ->
        TimeDialog(
            if (which == "from") "С какого часа" else "До какого часа",
            if (which == "from") form.fromTime else form.toTime,
            { t ->
                form = if (which == "from") form.copy(fromTime = t) else form.copy(toTime = t)
                // Clearing pickingTime after a pick closes the dialog.
                pickingTime = null
            },
            { pickingTime = null },
        )
    }
    // The dialog needs a current count. If an edit makes counted null, the dialog disappears while
    // confirming stays true, and it returns once the new count arrives.
    if (confirming && counted != null) {
        // "other" uses its trimmed free text; other reasons use the label, or an empty string when
        // the code is not in the map.
        val reasonTitle = if (form.reason == "other") form.reasonText.trim() else reasons[form.reason] ?: ""
        PoolDialog(
            "Закрыть бассейн?",
            { confirming = false },
            {
                // Cancel only leaves confirmation mode; the draft stays as it was.
                PoolButton("Отмена", { confirming = false }, PoolButtonVariant.Secondary)
                PoolButton(
                    if (state.saving) "Закрываем…" else "Закрыть бассейн",
                    {
                        // Only the create call includes the message; the preview key is built with
                        // withMessage = false.
                        confirmClose(vm, formState, confirmingState)
                    },
                    danger = true,
                    enabled = !state.saving,
                )
            },
        ) {
            // Draws the period, the count, the notify outcome and any error for the pending close.
            closeDialogContent(reasonTitle, counted, state, formState)
        }
    }
    // Shows the reopen dialog for the stored id. If the closure is no longer in the list, the text
    // simply omits the period.
    reopening?.let { id ->
        val closure = closures.items.firstOrNull { it.id == id }
        PoolDialog(
            "Снять закрытие?",
            { reopening = null },
            {
                PoolButton("Отмена", { reopening = null }, PoolButtonVariant.Secondary)
                // Confirming clears the dialog and then asks the view model to reopen this
                // closure.
                PoolButton("Снять закрытие", { reopen(vm, id, reopeningState) })
            },
        ) {
            // Warns that lifting a closure does not restore the cancelled sessions; each one has
            // to be returned separately.
            Text(
                (closure?.let { it.periodText() + ". " } ?: "") +
                    "Закрытие уйдёт из списка, но отменённые тренировки сами не вернутся: семьям уже сказали, что их не будет. Если тренировка всё-таки состоится — верните её в «Тренировках», по одной, кнопкой «Вернуть в расписание».",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
