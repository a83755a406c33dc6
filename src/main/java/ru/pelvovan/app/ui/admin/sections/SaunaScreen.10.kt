package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
private fun SaunaFormScreen(model: SaunaViewModel, state: SaunaState) {
    // Nothing is drawn while no form is open; the screen exists only for an active form.
    val f = state.form ?: return
    // Only active rooms are offered. Without a loaded calendar the row stays empty and the book
    // button stays disabled, because it needs a non-empty roomId.
    val rooms = state.calendar?.rooms.orEmpty().filter { it.active }
    PoolBackHandler(onBack = model::closeForm)
    // Shown when some requested days are taken. The second button repeats the booking with
    // book(true), and its label carries the count of free days from the server's answer.
    state.busyAsk?.let { ask ->
        PoolDialog(
            title = "Часть дней занята",
            onDismiss = model::dismissBusy,
            actions = {
                PoolButton("Отмена", model::dismissBusy, PoolButtonVariant.Secondary)
                PoolButton("Занять остальные (${ask.details.free})", { model.book(true) })
            },
            content = {
                Text(
                    "${ask.message}. Занятые дни пропустим.",
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            },
        )
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = poolScreenPadding),
        ) {
            ScreenHeader(title = "Занять время", onBack = model::closeForm)
            Text(
                "Договорились по телефону, гость пришёл сам или номер на уборке — на сайте это время станет занятым.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            SectionKicker("Номер")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (r in rooms) {
                    PoolButton(
                        r.title,
                        { selectRoom(model, r) },
                        if (f.roomId == r.id) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            DateField(
                value = f.day,
                onValueChange = { d -> model.editForm { it.copy(day = d) } },
                label = if (f.every.isEmpty()) "День" else "Начиная с",
            )
            Spacer(Modifier.height(12.dp))
            // The open state of the time picker is local UI state and never goes through the view
            // model. The field itself is read-only, so the time changes only through the dialog.
            var pickingTime by remember { mutableStateOf(false) }
            PoolField(
                value = f.timeFrom,
                onValueChange = {},
                label = "С какого времени",
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                trailing = {
                    PoolButton("Изменить", { pickingTime = true }, PoolButtonVariant.Secondary, compact = true)
                },
            )
            // Picking a time writes it to the form and closes the dialog in the same callback.
            if (pickingTime) {
                SaunaTimeDialog(
                    timeFrom = f.timeFrom,
                    onTimeChange = { t ->
                        model.editForm { it.copy(timeFrom = t) }
                        pickingTime = false
                    },
                    onDismiss = { pickingTime = false },
                )
            }
            SectionKicker("На сколько часов")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Durations are offered as whole hours from 1 to 8 only.
                for (h in 1..8) {
                    PoolButton(
                        "$h ч",
                        { pickHour(model, h) },
                        if (f.hours == h) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keeps digits only and at most two of them, so counts run from empty to 99.
                // Pasted text is cleaned the same way.
                PoolField(
                    value = f.adults,
                    onValueChange = { v -> model.editForm { it.copy(adults = v.filter { c -> c.isDigit() }.take(2)) } },
                    label = "Взрослых",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
                PoolField(
                    value = f.kids,
                    onValueChange = { v -> model.editForm { it.copy(kids = v.filter { c -> c.isDigit() }.take(2)) } },
                    label = "Детей",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = f.name,
                onValueChange = { v -> model.editForm { it.copy(name = v.take(80)) } },
                label = "На кого бронь или что занимает время",
                placeholder = "Например: Иванов или Уборка",
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            PhoneField(
                value = f.phone,
                onValueChange = { v -> model.editForm { it.copy(phone = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = "Телефон, если есть",
            )
            Spacer(Modifier.height(12.dp))
            // Strips all whitespace, lowercases the text and caps it at 120 characters on every
            // edit, so pasted addresses are stored in the same form.
            PoolField(
                value = f.email,
                onValueChange = { v -> model.editForm { it.copy(email = v.replace(Regex("\\s+"), "").lowercase().take(120)) } },
                label = "Почта, если есть",
                placeholder = "name@mail.ru",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = f.comment,
                onValueChange = { v -> model.editForm { it.copy(comment = v.take(500)) } },
                label = "Комментарий для себя — гостю и на сайт не уходит",
                placeholder = "Например: предоплата 1000 ₽",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            SectionKicker("Повторять")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The empty key means a one-off booking. Any other key turns on the "Начиная с"
                // label, the end-date field and the plan preview.
                for ((key, title) in listOf(
                    "" to "Один раз",
                    "week" to "Каждую неделю",
                    "2weeks" to "Через неделю",
                    "day" to "Каждый день",
                    "month" to "Каждый месяц",
                )) {
                    PoolButton(
                        title,
                        { selectEvery(model, key) },
                        if (f.every == key) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
            // The weekday choice is shown only for the weekly modes. Other modes keep whatever
            // weekdays the form holds without showing them.
            if (f.every == "week" || f.every == "2weeks") {
                Spacer(Modifier.height(10.dp))
                Text("По каким дням недели", color = Neutral700, fontSize = 13.sp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Runs over 1..7, which matches WEEK_SHORT, where index 0 is unused.
                    for (d in 1..7) {
                        val on = f.weekdays.contains(d)
                        PoolButton(
                            WEEK_SHORT[d],
                            { toggleWeekday(model, on, d) },
                            if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
            }
            if (f.every.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                DateField(
                    value = f.until,
                    onValueChange = { d -> model.editForm { it.copy(until = d) } },
                    label = "По какое число",
                )
                // The preview is worked out from the form on each recomposition. It turns magenta
                // when no visits result or when there are more than 120, which is the stated limit
                // for one recurring booking.
                val plan = planDays(f)
                Text(
                    if (plan.isEmpty()) {
                        "Посещений не выходит — проверьте дни недели и срок"
                    } else {
                        "Посещений: ${plan.size} — с ${formatDate(plan[0])} по ${formatDate(plan[plan.size - 1])}" +
                            if (plan.size > 120) ". Одной регулярной бронью — не больше 120, сократите срок" else ""
                    },
                    color = if (plan.isNotEmpty() && plan.size <= 120) Neutral700 else Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            Spacer(Modifier.height(18.dp))
            // Needs a chosen room and day and no save in progress. The label switches to the
            // recurring wording when a repeat mode is set.
            PoolButton(
                if (f.every.isEmpty()) "Занять" else "Занять регулярно",
                { model.book() },
                enabled = !state.saving && f.roomId.isNotEmpty() && f.day.isNotEmpty(),
                fullWidth = true,
            )
            Spacer(Modifier.height(28.dp))
        }
        // Drawn last so the toast sits above the scrolling form. Dismissing it clears state.error
        // through the model.
        PoolToastHost(state.error, model::clearMessage)
    }
}

// Short weekday labels indexed 1..7 (Monday first); index 0 is unused.
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

private fun selectRoom(model: SaunaViewModel, r: SaunaRoomRef) {
    model.editForm { it.copy(roomId = r.id) }
}

private fun selectEvery(model: SaunaViewModel, key: String) {
    model.editForm { it.copy(every = key) }
}

/**
 * Must always leave at least one weekday chosen. Example: weekdays [3], tapping "ср" filters to
 * [], ifEmpty puts back [3], and the unchanged form is returned as is. An added day is appended,
 * so the list keeps tap order rather than weekday order.
 */
private fun toggleWeekday(model: SaunaViewModel, on: Boolean, d: Int) {
    model.editForm { f ->
        val nd = if (on) f.weekdays.filter { wd -> wd != d } else f.weekdays + d
        val days = nd.ifEmpty { listOf(d) }
        if (days == f.weekdays) f else f.copy(weekdays = days)
    }
}

private fun pickHour(model: SaunaViewModel, h: Int) {
    model.editForm { it.copy(hours = h) }
}
