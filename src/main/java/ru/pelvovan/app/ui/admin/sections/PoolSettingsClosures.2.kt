package ru.pelvovan.app.ui.admin.sections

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
import androidx.compose.foundation.layout.widthIn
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
import ru.pelvovan.app.data.remote.PoolClosure
import ru.pelvovan.app.data.remote.PoolClosurePreview
import ru.pelvovan.app.data.remote.PoolClosureRequest

/**
 * Closure settings: current closures, the form for a new closure, the cancellation preview and
 * recent closures. The form and the flags for reopening, time picking and confirming are owned by
 * the caller through MutableState.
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
    if (active.isNotEmpty()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Бассейн закрыт")
        }
        // Reopen is disabled while saving. Tapping it only stores the closure id in reopening;
        // nothing is reopened here.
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
        // Moving the start date also moves the end date to the same day when the end is blank or
        // earlier, so the range never ends before it starts. The check compares strings, so it
        // follows calendar order only when both values use the same fixed-width, year-first
        // format.
        DateField(
                value = form.value.from,
                onValueChange = {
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
                onValueChange = { form.value = form.value.copy(to = it) },
                label = "По какой день, включительно",
                enabled = !state.saving
        )
        Spacer(Modifier.height(12.dp))
        // Index 0 means a whole-day closure, and index 1 means by hours.
        PoolSegment(
                options = listOf("Весь день", "По часам"),
                selectedIndex = if (form.value.wholeDay) 0 else 1,
                onSelect = { form.value = form.value.copy(wholeDay = it == 0) }
        )
        // Switching back to whole day hides the time fields but keeps fromTime and toTime in the
        // form.
        if (!form.value.wholeDay) {
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // These time fields are read-only, since onValueChange ignores input. Values
                // change only through the picker opened by setting pickingTime to "from" or "to".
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

        // The caller renders whatever belongs to the "period" key here, directly under the date
        // and time fields. "reason" works the same way below.
        blockClose("period")

        SectionKicker("Причина")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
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
                                        .widthIn(0.dp, 150.dp)
                                        .background(
                                                if (selected) poolMagentaTint else cloud,
                                                RoundedCornerShape(50)
                                        )
                                        .semantics {
                                            // Reason chips are announced as tabs. The state
                                            // description is set only on the selected one.
                                            role = Role.Tab
                                            contentDescription = label
                                            if (selected) stateDescription = "выбрано"
                                        }
                                        .clickable(enabled = !state.saving) {
                                            // Picking a reason rewrites the parent message from
                                            // the template only while messageEdited is false. Text
                                            // the admin has typed survives a reason change.
                                            form.value =
                                                    form.value.copy(
                                                            reason = code,
                                                            message =
                                                                    if (form.value.messageEdited) {
                                                                        form.value.message
                                                                    } else {
                                                                        // The code comes from iterating reasons, so this
                                                                        // lookup finds a label. orEmpty only covers a
                                                                        // missing key.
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
        // The free-text reason field exists only for the "other" code.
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
        // Any keystroke sets messageEdited, which stops reason picks from overwriting the message.
        // Input is cut to 1000 characters.
        PoolField(
                value = form.value.message,
                onValueChange = {
                    form.value = form.value.copy(message = it.take(1000), messageEdited = true)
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
        if (form.value.messageEdited) {
            // Shown only after a manual edit. It restores a template and clears messageEdited, so
            // later reason picks regenerate the text again. For "other" it uses a generic text
            // without the reason label.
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

    PoolConsentCheck(
            checked = form.value.notify,
            onCheckedChange = { form.value = form.value.copy(notify = it) },
            title = "Сообщить родителям",
            description =
                    "Уведомление получат семьи детей, записанных на отменяемые тренировки, — одно на всё закрытие.",
            required = false
    )

    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        if (ask == null) {
            SettingsNote("Выберите дни и причину — посчитаем, сколько тренировок отменится.")
        } else {
            // Order matters here. A preview error wins over a count, and a null count while a
            // request exists means the preview is still loading.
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
                    // The family count is shown only when notify is on. The sessions count is
                    // shown either way.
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
        // This shows whenever the preview reports zero sessions, whichever branch above ran.
        // Closing then only records the closure.
        if (counted != null && counted.sessions == 0) {
            SettingsNote(
                    "В эти дни тренировок нет — отменять нечего, закрытие только запишется.",
                    Modifier.padding(top = 4.dp)
            )
        }

        Spacer(Modifier.height(14.dp))

        // The form error line is hidden while confirming is true.
        if (!confirming.value) SettingsError(state.error)
        // Calls press(null) before askClose. The progress label needs both state.saving and
        // spot.at(null), so saving alone keeps "Закрыть бассейн".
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

    if (recent.isNotEmpty()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Недавние")
        }
        // Recent closures are display-only, with reopen always off.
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
