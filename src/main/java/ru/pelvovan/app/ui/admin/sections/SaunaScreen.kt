/*
 * Implements the administrator's sauna screen. It has a month calendar of bookings per room, a tab
 * for handling incoming requests and recurring series, and a full-screen form for blocking time by
 * hand. SaunaScreen collects SaunaViewModel state and keeps local MutableState holders that decide
 * which confirmation dialog is open. The dialogs' buttons either call the model's cancel,
 * cancelSeries, purge or decide methods directly or hand the choice back through callbacks. While
 * state.form is non-null, the form replaces the whole screen, and its edits go through
 * model.editForm with copy-based updates. planDays previews a series locally from the form fields,
 * and the small string helpers for time, weekday and day titles are shared by every list row and
 * dialog.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.Triple
import kotlin.math.roundToLong
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.data.remote.SaunaRoomRef
import ru.pelvovan.app.openUrl

/**
 * Index 0 is left empty so an ISO day number (1 for Monday to 7 for Sunday) can index the list
 * directly; the calendar header and the weekday toggles both rely on that offset.
 */
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** Ячейки месяца — с понедельника по воскресенье, включая дни соседних месяцев. */
internal fun monthGrid(month: String): List<String> {
    // The month string must be in "yyyy-mm" form, because "-01" is appended and the result is
    // parsed as an ISO date; any other shape makes parse throw.
    val first = LocalDate.parse("$month-01")
    // Steps back to the Monday of the first week; for example, February 2024 starts on a Thursday
    // (ISO 4), so the start is 1 - 4 = -3 days earlier, on 29 January.
    val start = first.plus(1 - first.dayOfWeek.isoDayNumber, DateTimeUnit.DAY)
    val last = first.plus(1, DateTimeUnit.MONTH).plus(-1, DateTimeUnit.DAY)
    // Steps forward to the Sunday of the last week; 29 February 2024 is a Thursday, so 7 - 4 = 3
    // days are added, giving 3 March and 35 cells in total.
    val end = last.plus(7 - last.dayOfWeek.isoDayNumber, DateTimeUnit.DAY)
    // Because the grid always runs from a Monday to a Sunday, the list length is always a multiple
    // of 7, which CalendarBlock depends on when it calls chunked(7).
    val days = generateSequence(start) { it.plus(1, DateTimeUnit.DAY) }
        .takeWhile { it <= end }
        .map { it.toString() }
        .toList()
    return days
}

/**
 * Returns the ISO weekday number, 1 to 7. An unparseable day falls back to 1, so callers get a
 * Monday instead of an exception.
 */
private fun weekdayOf(day: String): Int = runCatching {
    LocalDate.parse(day).dayOfWeek.isoDayNumber
}.getOrDefault(1)

/** "09:00", +2 часа → "09:00–11:00". Минуты переносим через сутки. */
private fun saunaTime(from: String, hours: Int): String {
    // A missing or non-numeric part of the string becomes 0, so "9" is read as 9:00 and an empty
    // string as 00:00.
    val parts = from.split(":").map { it.toIntOrNull() ?: 0 }
    val h = parts.getOrElse(0) { 0 }
    val m = parts.getOrElse(1) { 0 }
    // The end is taken modulo one day in minutes; for example "23:00" plus 2 hours gives (1380 +
    // 120) % 1440 = 60, which prints as "23:00–01:00".
    val end = (h * 60 + m + hours * 60) % (24 * 60)
    fun two(n: Int) = n.toString().padStart(2, '0')
    return "${two(h)}:${two(m)}–${two(end / 60)}:${two(end % 60)}"
}

/** Заголовок выбранного дня: день недели и дата. */
private fun dayTitle(day: String): String {
    // Looks up the short weekday name, capitalises its first letter and then adds the formatted
    // date; an unparseable day gets the Monday label through weekdayOf.
    val wd = WEEK_SHORT[weekdayOf(day)].replaceFirstChar { it.uppercase() }
    return "$wd, ${formatDate(day)}"
}

/**
 * Uses the split counts only when both adults and kids are known; otherwise it falls back to the
 * people total followed by "чел.".
 */
private fun peopleText(b: SaunaBooking): String {
    val a = b.adults
    val k = b.kids
    // A count of zero is left out of the text; when both counts are zero the result is an empty
    // string, not the fallback text.
    return if (a != null && k != null) listOfNotNull(
        (a.takeIf { it > 0 })?.let { plural(it, "взрослый", "взрослых", "взрослых") },
        (k.takeIf { it > 0 })?.let { plural(it, "ребёнок", "ребёнка", "детей") },
    ).joinToString(", ")
    else "${b.people} чел."
}

/** Дни серии по правилу повтора, не позже даты окончания (для месяца — тот же день месяца). */
private fun planDays(f: SaunaForm): List<String> {
    // With no repeat rule, no end date, or an end on or before the start day, there is no series,
    // and the empty result makes the form show its "no visits" warning.
    if (f.every.isEmpty() || f.until.isEmpty() || f.until <= f.day) return emptyList()
    val out = mutableListOf<String>()
    if (f.every == "month") {
        // If the start day cannot be parsed, the monthly branch returns an empty list instead of
        // throwing.
        val first = runCatching { LocalDate.parse(f.day) }.getOrNull() ?: return emptyList()
        // Looks at most 14 monthly steps from the start, the start month included, however far
        // away the end date is.
        for (i in 0 until 14) {
            val d = runCatching { first.plus(i, DateTimeUnit.MONTH) }.getOrNull() ?: continue
            // Adding months clamps to the end of a shorter month, so those months are skipped;
            // starting on 31 January 2024 gives 31 January, 31 March and 31 May, and February and
            // April drop out.
            if (d.dayOfMonth != first.dayOfMonth) continue
            // ISO date strings of equal length sort in calendar order, so comparing the strings is
            // enough to stop at the end date.
            if (d.toString() > f.until) break
            out.add(d.toString())
        }
        return out
    }
    // Weekly rules with no weekday chosen fall back to the start day's own weekday.
    val wds = f.weekdays.ifEmpty { setOf(weekdayOf(f.day)) }
    // Week numbers are counted from the Monday of the starting week, so the start week is always
    // week 0 whatever weekday the start falls on.
    val monday = shiftDays(f.day, 1 - weekdayOf(f.day))
    var d = f.day
    var guard = 0
    // The guard allows at most 400 daily steps, so a far-away end date cannot make the loop run
    // without limit.
    while (d <= f.until && guard++ < 400) {
        if (f.every == "day") out.add(d)
        else if (weekdayOf(d) in wds) {
            // For "2weeks", only even week numbers are kept; starting on Wednesday 1 May 2024
            // (Monday 29 April), 8 May is 9 days on, week 1, and is skipped, while 15 May is week
            // 2 and is kept.
            val week = (LocalDate.parse(d).toEpochDays() - LocalDate.parse(monday).toEpochDays()) / 7
            if (f.every != "2weeks" || week % 2 == 0L) out.add(d)
        }
        d = shiftDays(d, 1)
    }
    return out
}

/** Админский экран сауны: календарь броней по комнатам и разбор заявок. */
@Composable
fun SaunaScreen(onBack: () -> Unit) {
    // The view model is built through a factory from the pool's api, so the same instance is
    // reused for this screen across recompositions.
    val pool = LocalPool.current
    val vm: SaunaViewModel = viewModel(factory = viewModelFactory {
        initializer { SaunaViewModel(pool.api) }
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val tab = rememberSaveable { mutableStateOf(0) }           // 0 — календарь, 1 — заявки и серии
    val initialTab = rememberSaveable { mutableStateOf(false) } // авто-выбор «заявки» — один раз на открытие
    // Keyed on whether the calendar has loaded, so the effect runs when the first calendar
    // arrives. Because initialTab is saveable, the tab is switched to requests at most once, even
    // after rotation.
    LaunchedEffect(state.calendar != null) {
        if (!initialTab.value && state.calendar != null) {
            initialTab.value = true
            if (state.requests.any { it.status == "new" || it.status == "prepay" }) tab.value = 1
        }
    }
    // The dialog targets use plain remember, not rememberSaveable, so an open dialog closes when
    // the configuration changes.
    val cancelling = remember { mutableStateOf<SaunaBooking?>(null) }
    val cancellingSeries = remember { mutableStateOf<SaunaBooking?>(null) }
    // Holds the booking, the target status, and the free flag. The flag is passed to decide as
    // noPrepay and makes the dialog confirm without prepayment.
    var deciding by remember { mutableStateOf<Triple<SaunaBooking, String, Boolean>?>(null) }
    // Holds the booking whose prepayment request dialog is open; PrepayDialog clears it on close
    // or after calling decide.
    var prepaying by remember { mutableStateOf<SaunaBooking?>(null) }
    val purging = remember { mutableStateOf(false) }

    /* Открытая форма заменяет экран целиком. */
    if (state.form != null) {
        // Returning early also skips this screen's own PoolBackHandler, so while the form is open,
        // back goes only to the form's own handler.
        SaunaFormScreen(model = vm, state = state)
        return
    }

    PoolBackHandler(onBack = onBack)
    cancelling.value?.let { booking ->
        val reason = remember(booking.id) { mutableStateOf("") }
        // A cancellation email is promised only when the guest has an address and the booking's
        // day is today or later; past bookings get no letter text.
        val notifies = booking.email != null && booking.day >= today()
        PoolDialog(
            "Снять бронь?",
            { cancelling.value = null },
            { CancelActions(vm, booking, reason, cancelling) },
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "«${booking.name}» — ${booking.roomTitle}, ${dayTitle(booking.day)}, " +
                        "${saunaTime(booking.timeFrom, booking.hours)}. Время на сайте освободится." +
                        if (booking.seriesId != null) " Остальные посещения регулярной брони останутся." else "",
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // The letter text and the reason field apply only to confirmed bookings; for other
                // statuses, reason stays empty and is still passed to cancel.
                if (booking.status == "confirmed") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (notifies) "Гостю на ${booking.email} уйдёт письмо «Бронь сауны отменена» с причиной и телефонами сауны." +
                            (if (booking.cost?.prepayPaid == true) " В письме — что по внесённой предоплате надо связаться с вами." else "")
                        else "Почты у гостя нет — сообщите ему по телефону.",
                        color = Ink,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    if (notifies) {
                        Spacer(Modifier.height(8.dp))
                        // The reason is capped at 500 characters as it is typed.
                        PoolField(
                            value = reason.value,
                            onValueChange = { reason.value = it.take(500) },
                            label = "Причина — уйдёт гостю в письме",
                            placeholder = "Например: сауна закрыта на ремонт",
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = false,
                            minLines = 2,
                        )
                    }
                }
            }
        }
    }
    // Holds the booking that opened the series dialog; only its seriesId is used when the
    // cancellation is confirmed.
    cancellingSeries.value?.let { series ->
        PoolDialog(
            "Отменить регулярную бронь?",
            { cancellingSeries.value = null },
            { SeriesCancelActions(series, vm, cancellingSeries) },
        ) {
            Text(
                "«${series.name}» — ${series.roomTitle}, ${series.seriesText ?: "регулярно"}. " +
                    "Все будущие посещения станут отказом, время на сайте освободится. Прошедшие останутся как были.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // The purge confirmation is a plain boolean, because purging does not depend on any selected
    // booking.
    if (purging.value) {
        PoolDialog(
            "Удалить навсегда?",
            { purging.value = false },
            { PurgeActions(vm, purging) },
        ) {
            Text(
                "Отклонённые заявки и брони за прошедшие дни старше 60 дней будут удалены.",
                color = Ink,
                fontSize = 14.sp,
            )
        }
    }
    // The destructured flag goes to DecisionDialog as free, which changes the title, and then to
    // decide as noPrepay.
    deciding?.let { (booking, status, split) ->
        DecisionDialog(
            b = booking,
            status = status,
            free = split,
            onDone = { note ->
                vm.decide(booking, status, note, noPrepay = split)
                deciding = null
            },
            onClose = { deciding = null },
        )
    }
    // The amount passed to decide is null when the admin kept the suggested sum; see
    // confirmPrepay.
    prepaying?.let { booking ->
        PrepayDialog(
            booking = booking,
            onDone = { amount, note ->
                vm.decide(booking, "prepay", note, amount = amount)
                prepaying = null
            },
            onClose = { prepaying = null },
        )
    }
    // The contact dialog is driven by model state, not local state, so it appears whenever the
    // model sets contact, and only closeContact dismisses it.
    state.contact?.let { contact ->
        ContactDialog(
            c = contact,
            onCopied = { vm.say("Текст скопирован") },
            onClose = vm::closeContact,
        )
    }

    // The Box lets the toast host be drawn on top of the list instead of scrolling with it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                    PoolButton("Назад", onBack, PoolButtonVariant.Ghost, small = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PoolButton(
                            "Календарь",
                            { tab.value = 0 },
                            if (tab.value == 0) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                            small = true,
                        )
                        PoolButton(
                            "Заявки",
                            { tab.value = 1 },
                            if (tab.value == 1) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                            small = true,
                        )
                    }
                }
            }
            when {
                // Loading text appears only while no calendar exists yet; once one has loaded, a
                // later reload keeps showing the old data.
                state.loading && state.calendar == null -> item {
                    Text("Загрузка…", fontSize = 14.sp)
                }
                // A finished load with no calendar falls through to the error text, and neither
                // tab is drawn.
                state.calendar == null -> item {
                    Text("Не удалось загрузить календарь", fontSize = 14.sp)
                }
                tab.value == 0 -> {
                    item { CalendarBlock(state, vm) }
                    item { saunaScreenDayItem(vm, state) }
                    // The earlier branches have already handled a null calendar, so the non-null
                    // assertion cannot fail here.
                    val cal = state.calendar!!
                    /* Выключенная комната показывается, только если на выбранный день в ней есть брони. */
                    val rooms = cal.rooms.filter { room ->
                        room.active || cal.items.any { it.roomId == room.id && it.day == state.day }
                    }
                    for (room in rooms) {
                        // Bookings are filtered per room for the selected day only; other days'
                        // items stay in the calendar grid counts.
                        val items = cal.items.filter { it.roomId == room.id && it.day == state.day }
                        // The room id key keeps each room's row identity stable when the set of
                        // visible rooms changes between days.
                        item(key = "room-${room.id}") {
                            Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
                                Text(room.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                if (items.isEmpty()) {
                                    Text("Свободен весь день", color = Neutral600, fontSize = 13.sp)
                                }
                                for (booking in items) {
                                    BookingLines(booking)
                                    FlowRow(
                                        Modifier.padding(top = 4.dp, bottom = 6.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Only opens the confirmation dialog by setting
                                        // cancelling; nothing is sent until the dialog's confirm
                                        // button is pressed.
                                        PoolButton(
                                            "Снять бронь",
                                            { saunaScreenCancelBooking(booking, cancelling) },
                                            PoolButtonVariant.Secondary,
                                            small = true,
                                        )
                                        // Cancelling the whole series is offered only for bookings
                                        // that belong to a series and whose day is not yet in the
                                        // past.
                                        if (booking.seriesId != null && booking.day >= today()) {
                                            PoolButton(
                                                "Снять всю регулярную",
                                                { saunaScreenCancelSeries(booking, cancellingSeries) },
                                                PoolButtonVariant.Ghost,
                                                danger = true,
                                                small = true,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Only requests with status "new" are listed here; "prepay" requests get their
                    // own section below.
                    val fresh = state.requests.filter { it.status == "new" }
                    item { Text("Новые заявки", Modifier.padding(horizontal = PoolScreenPadding), fontSize = 14.sp) }
                    if (fresh.isEmpty()) item {
                        Text("Новых заявок нет", Modifier.padding(horizontal = PoolScreenPadding), fontSize = 14.sp)
                    }
                    // Prepay opens PrepayDialog through the prepaying state, and confirm or
                    // decline opens DecisionDialog through the deciding triple.
                    items(fresh, key = { it.id }) { booking ->
                        SaunaRequestItem(booking, state, { prepaying = it }, { deciding = it })
                    }
                    val waiting = state.requests.filter { it.status == "prepay" }
                    if (waiting.isNotEmpty()) {
                        item { Text("Ждут предоплаты", Modifier.padding(horizontal = PoolScreenPadding), fontSize = 14.sp) }
                        // The "pp-" prefix keeps these keys apart from the plain id keys used by
                        // the new-requests items in the same list.
                        items(waiting, key = { "pp-${it.id}" }) { booking ->
                            SaunaUnpaidItem(booking, vm) { deciding = it }
                        }
                    }
                    /* Серии, в которых осталось хотя бы одно будущее неотклонённое посещение. */
                    val series = state.requests.filter { it.seriesId != null }
                        .groupBy { it.seriesId!! }
                        .map { (id, visits) -> SaunaSeriesGroup(id, visits.sortedBy(SaunaBooking::day)) }
                        .filter { group ->
                            group.visits.any { it.day >= today() && it.status != "declined" }
                        }
                    item { Text("Регулярные брони", Modifier.padding(horizontal = PoolScreenPadding), fontSize = 14.sp) }
                    if (series.isEmpty()) item {
                        Text("Регулярных броней нет", Modifier.padding(horizontal = PoolScreenPadding), fontSize = 14.sp)
                    }
                    // Each group's visits are sorted by day, so SaunaSeriesItem can take the first
                    // visit as the series representative; groupBy never produces an empty group.
                    items(series, key = { it.id }) { group ->
                        SaunaSeriesItem(group.visits) { saunaScreenCancelSeries(it, cancellingSeries) }
                    }
                    item {
                        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                            SectionKicker("Отклонённые и прошедшие")
                            Text(
                                "Отклонённые заявки и брони за прошедшие дни можно удалить навсегда — все разом, и старше 60 дней.",
                                color = Neutral700,
                                fontSize = 13.sp,
                            )
                            // Only raises the purge flag; the actual purge happens in PurgeActions
                            // after confirmation.
                            PoolButton(
                                "Удалить навсегда",
                                { purging.value = true },
                                PoolButtonVariant.Ghost,
                                danger = true,
                                small = true,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
            }
            // Bottom spacer so the last card is not hidden under the toast.
            item { Spacer(Modifier.height(24.dp)) }
        }
        // A pending message is shown ahead of a notice. The notice appears only once the message is
        // cleared.
        PoolToastHost(state.message ?: state.say, vm::clearMessage)
    }
}

/** Новая заявка: комната, время, данные гостя и решение по ней. */
@Composable
private fun SaunaRequestItem(
    booking: SaunaBooking,
    state: SaunaState,
    onPrepay: (SaunaBooking) -> Unit,
    onDecide: (Triple<SaunaBooking, String, Boolean>) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
        Text(booking.roomTitle, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        // Visit count greater than 1 means the request covers several visits, so the header shows
        // the count instead of a single day title.
        val count = booking.visits
        Text(
            when {
                count != null && count > 1 && booking.seriesText != null ->
                    "Посещений: $count, ${saunaTime(booking.timeFrom, booking.hours)} · ${booking.seriesText}"
                count != null && count > 1 ->
                    "Посещений: $count, ${saunaTime(booking.timeFrom, booking.hours)}"
                booking.seriesText != null ->
                    "${dayTitle(booking.day)}, ${saunaTime(booking.timeFrom, booking.hours)} · ${booking.seriesText}"
                else -> "${dayTitle(booking.day)}, ${saunaTime(booking.timeFrom, booking.hours)}"
            },
            color = Neutral600,
            fontSize = 13.sp,
        )
        BookingLines(booking)
        FlowRow(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton(
                "Запросить предоплату",
                { onPrepay(booking) },
                small = true,
            )
            // Confirming passes state.prepayOn as the free flag, so DecisionDialog shows the
            // "without prepayment" title whenever prepayOn is true.
            PoolButton(
                "Подтвердить",
                { onDecide(Triple(booking, "confirmed", state.prepayOn)) },
                PoolButtonVariant.Secondary,
                small = true,
            )
            // Declining always passes false for the flag.
            PoolButton(
                "Отклонить",
                { onDecide(Triple(booking, "declined", false)) },
                PoolButtonVariant.Ghost,
                small = true,
            )
        }
    }
}

/** Заявка, по которой запрошена предоплата и ещё не внесена. */
@Composable
private fun SaunaUnpaidItem(
    booking: SaunaBooking,
    vm: SaunaViewModel,
    onDecide: (Triple<SaunaBooking, String, Boolean>) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
        Text(booking.roomTitle, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(
            "${dayTitle(booking.day)}, ${saunaTime(booking.timeFrom, booking.hours)}",
            color = Neutral600,
            fontSize = 13.sp,
        )
        BookingLines(booking)
        // The reminder calls decide with status "prepay" and no note straight away, with no dialog
        // in between.
        PoolButton(
            "Напомнить о предоплате",
            { vm.decide(booking, "prepay", null) },
            PoolButtonVariant.Ghost,
            small = true,
            modifier = Modifier.padding(top = 6.dp),
        )
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Confirming here passes false, but because the booking's status is "prepay",
            // DecisionDialog treats it as a received prepayment and titles itself accordingly.
            PoolButton(
                "Оплачено",
                { onDecide(Triple(booking, "confirmed", false)) },
                small = true,
            )
            // Declining a booking that is waiting for prepayment passes true, which reaches decide
            // as noPrepay.
            PoolButton(
                "Отклонить",
                { onDecide(Triple(booking, "declined", true)) },
                PoolButtonVariant.Ghost,
                small = true,
            )
        }
    }
}

/** Посещения одной регулярной брони. */
private data class SaunaSeriesGroup(val id: String, val visits: List<SaunaBooking>)

/**
 * Labels for the series visit list; "confirmed" and any unknown status fall through to the raw
 * status string.
 */
private fun SaunaBooking.statusLabel(): String = when (status) {
    "new" -> "ждёт звонка"
    "prepay" -> "ждёт предоплату"
    "declined" -> "отменено"
    else -> status
}

/** Регулярная бронь: расписание, оставшиеся посещения и отмена всей серии. */
@Composable
private fun SaunaSeriesItem(visits: List<SaunaBooking>, cancel: (SaunaBooking) -> Unit) {
    // Requires a non-empty list, which the grouping in SaunaScreen guarantees; visits are sorted,
    // so this is the earliest visit.
    val first = visits.first()
    // Upcoming means today or later and not declined, the same rule SaunaScreen uses to decide
    // whether to show the series at all.
    val upcoming = visits.count { it.day >= today() && it.status != "declined" }
    // The latest upcoming visit's day becomes the "до …" suffix; with no upcoming visits it is
    // null and the suffix is dropped.
    val last = visits.filter { it.day >= today() && it.status != "declined" }.maxByOrNull(SaunaBooking::day)?.day
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
        Text(
            first.roomTitle,
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            (first.seriesText ?: "Регулярно") + (last?.let { " до ${dayTitle(it)}" } ?: ""),
            color = Neutral600,
            fontSize = 13.sp,
        )
        Text(
            if (upcoming > 0) "Осталось посещений: $upcoming" else "Будущих посещений нет",
            color = Neutral700,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Lists every visit, past and declined ones included, one per line, and adds a status
        // label only when the visit is not confirmed.
        Text(
            visits.joinToString("\n") { visit ->
                "${dayTitle(visit.day)}, ${saunaTime(visit.timeFrom, visit.hours)}" +
                    if (visit.status == "confirmed") "" else " · ${visit.statusLabel()}"
            },
            color = Neutral600,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        if (upcoming > 0) {
            // The earliest visit is passed as the cancel target, since all visits in the group
            // share its seriesId.
            PoolButton(
                "Отменить регулярную",
                { cancel(first) },
                PoolButtonVariant.Ghost,
                danger = true,
                small = true,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * Setter helpers used by the dialog button lambdas so those lambdas only capture the state
 * holders.
 */
private fun setTarget(target: MutableState<SaunaBooking?>, value: SaunaBooking?) {
    target.value = value
}

private fun setSeriesTarget(seriesTarget: MutableState<SaunaBooking?>, value: SaunaBooking?) {
    seriesTarget.value = value
}

private fun setConfirmPurge(confirmPurge: MutableState<Boolean>, value: Boolean) {
    confirmPurge.value = value
}

/**
 * Reads the reason at click time, so the cancel call gets the last text typed, not the value from
 * when the lambda was created.
 */
private fun getReason(reason: MutableState<String>): String {
    return reason.value
}

// Buttons of the single booking cancel dialog.
@Composable
private fun CancelActions(
    model: SaunaViewModel,
    booking: SaunaBooking,
    reason: MutableState<String>,
    target: MutableState<SaunaBooking?>
) {
    // Remembered without keys; this is fine because target is the same remembered holder for the
    // screen's lifetime.
    val dismiss = remember { { setTarget(target, null) } }
    PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
    // Keyed on the model, booking and reason holder, so switching to a different booking rebuilds
    // the lambda with the new booking.
    val confirm = remember(model, booking, reason) { { confirmCancel(model, booking, reason, target) } }
    PoolButton("Снять", confirm, destructive = true)
}

/**
 * Sends the cancellation first and only then clears the target, which closes the dialog.
 */
private fun confirmCancel(model: SaunaViewModel, booking: SaunaBooking, reason: MutableState<String>, target: MutableState<SaunaBooking?>) {
    model.cancel(booking, getReason(reason))
    setTarget(target, null)
}

// Buttons of the dialog cancelling all future bookings of a series.
@Composable
private fun SeriesCancelActions(
    booking: SaunaBooking,
    model: SaunaViewModel,
    seriesTarget: MutableState<SaunaBooking?>
) {
    val dismiss = remember { { setSeriesTarget(seriesTarget, null) } }
    PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
    val confirm = remember(booking, model) { { confirmSeriesCancel(booking, model, seriesTarget) } }
    PoolButton("Отменить все будущие", confirm, destructive = true)
}

private fun confirmSeriesCancel(booking: SaunaBooking, model: SaunaViewModel, seriesTarget: MutableState<SaunaBooking?>) {
    // A booking without a seriesId sends nothing, but the dialog is still closed below.
    val series = booking.seriesId
    if ((series != null)) {
        model.cancelSeries(series)
    }
    setSeriesTarget(seriesTarget, null)
}

// Buttons of the purge confirmation dialog.
@Composable
private fun PurgeActions(model: SaunaViewModel, confirmPurge: MutableState<Boolean>) {
    // Closing and confirming both reset the flag, so the dialog disappears either way.
    val dismiss = remember { { setConfirmPurge(confirmPurge, false) } }
    PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
    // Keyed only on the model; confirmPurge is the same remembered holder throughout.
    val confirm = remember(model) {
        {
            model.purge()
            setConfirmPurge(confirmPurge, false)
        }
    }
    PoolButton("Удалить", confirm, destructive = true)
}

/** Шапка дня: заголовок выбранного дня и кнопка записи. */
@Composable
private fun LazyItemScope.saunaScreenDayItem(model: SaunaViewModel, state: SaunaState) {
    // Header for the selected day; the weight modifier pushes the booking button to the right
    // edge.
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dayTitle(state.day),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                modifier = Modifier.weight(1f),
            )
            // The bound reference is remembered per model so the button gets a stable lambda;
            // openForm sets state.form, which makes SaunaScreen show the form instead of the list.
            val book = remember(model) { model::openForm }
            PoolButton("Занять время", onClick = book, compact = true)
        }
    }
}

/** Отменить одну бронь. */
private fun saunaScreenCancelBooking(booking: SaunaBooking, cancelling: MutableState<SaunaBooking?>) {
    // Opening the single-booking dialog only needs the target set; SaunaScreen reacts to the
    // non-null value.
    cancelling.value = booking
}

/** Отменить абонемент. */
private fun saunaScreenCancelSeries(booking: SaunaBooking, cancellingSeries: MutableState<SaunaBooking?>) {
    // Same pattern for the series dialog; any visit of the series works as the target.
    cancellingSeries.value = booking
}

/**
 * Тело брони: время, имя, контакты (по нажатию на телефон — звонок),
 * комментарий, стоимость, статусные теги. [showTime]=false — время не выводится.
 */
@Composable
internal fun BookingLines(b: SaunaBooking, showTime: Boolean = true) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        // The time prefix and the bold weight both depend on showTime, so rows without a time show
        // the name in normal weight.
        val head = (if (showTime) "${saunaTime(b.timeFrom, b.hours)} · " else "") + b.name
        Text(
            text = head,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            fontWeight = if (showTime) FontWeight.SemiBold else FontWeight.Normal,
            color = ink,
        )
        // Null phone or email are dropped, but the people text is always included, even when it is
        // empty.
        val contacts = listOfNotNull(peopleText(b), b.phone?.let { formatPhone(it) }, b.email)
            .joinToString(" · ")
        // The whole contacts line becomes tappable when a phone exists; non-digits are stripped
        // and "+" is added, so "7 (900) 123-45-67" dials "tel:+79001234567".
        val phoneMod = b.phone?.let { p ->
            Modifier.clickable { openUrl("tel:+" + p.filter { it.isDigit() }) }
        } ?: Modifier
        Text(
            text = contacts,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = neutral700,
            modifier = phoneMod,
        )
        // Blank comments are skipped, and non-blank ones are shown in guillemets.
        b.comment?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = "«$it»",
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = neutral600,
            )
        }
        // costText returns null when there is nothing to show, so no empty line is drawn.
        costText(b)?.let {
            Text(text = it, fontSize = 13.5.sp, lineHeight = 18.sp, color = ink)
        }
        // Status tags: "new" is shown as critical, and "prepay" and series membership are shown as
        // waiting.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (b.status == "new") {
                Tag("ждёт звонка", RowStatus.Crit)
            }
            if (b.status == "prepay") {
                Tag("ждёт предоплату", RowStatus.Wait)
            }
            if (b.seriesId != null) {
                Tag(b.seriesText ?: "регулярно", RowStatus.Wait)
            }
        }
    }
}

/**
 * Draws the month grid. The arrows shift the month through the model, the Today button selects
 * today, and each cell shows that day's booking count and selects the day when tapped.
 */
@Composable
private fun CalendarBlock(s: SaunaState, model: SaunaViewModel) {
    // With no calendar the grid still draws, with every count at zero.
    val items = s.calendar?.items ?: emptyList()
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton(label = "‹", onClick = { model.shift(-1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Text(monthTitle("${s.month}-01").replaceFirstChar { it.uppercase() },
                color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            PoolButton(label = "›", onClick = { model.shift(1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Spacer(Modifier.width(6.dp))
            PoolButton(label = "Сегодня", onClick = { model.selectDay(today()) }, variant = PoolButtonVariant.Ghost, compact = true)
        }
        Spacer(Modifier.height(8.dp))
        Row {
            // Skips the empty slot at index 0 so the seven headers line up with the Monday-first
            // grid.
            WEEK_SHORT.drop(1).forEach {
                Text(it, color = neutral600, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // monthGrid always returns whole weeks, so every chunk has exactly seven cells.
        monthGrid(s.month).chunked(7).forEach { week ->
            Row {
                week.forEach { day ->
                    val bookings = items.count { it.day == day }
                    // Days with bookings still awaiting confirmation get a different colour
                    val hasWaitConfirm = items.any { it.day == day && (it.status == "new" || it.status == "prepay") }
                    // The first seven characters of an ISO day are its "yyyy-mm", so for example
                    // "2024-02-29" matches month "2024-02"; days from neighbouring months are
                    // drawn more faintly.
                    val sameMonth = day.take(7) == s.month
                    val selected = day == s.day
                    // The selected day gets a light cyan fill and a cyan border; other cells get a
                    // neutral fill whose opacity depends on the month.
                    Column(
                        Modifier.weight(1f).height(52.dp).padding(1.dp)
                            .background(if (selected) cyan100 else neutral200.copy(alpha = if (sameMonth) 0.45f else 0.15f), RoundedCornerShape(4.dp))
                            .then(if (selected) Modifier.border(2.dp, cyan700, RoundedCornerShape(4.dp)) else Modifier)
                            .clickable { model.selectDay(day) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Takes the last two characters and drops a leading zero, so "2024-03-05"
                        // shows as "5"; today is bold and cyan.
                        Text(day.takeLast(2).trimStart('0'),
                            color = if (day == today()) cyan700 else if (sameMonth) ink else neutral600,
                            fontSize = 13.sp, fontWeight = if (day == today()) FontWeight.Bold else FontWeight.Normal)
                        // The count text is magenta when any booking that day is still "new" or
                        // "prepay", and cyan otherwise.
                        if (bookings > 0) Text(plural(bookings, "бронь", "брони", "броней"),
                            color = if (hasWaitConfirm) magenta700 else cyan700, fontSize = 9.5.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Clip)
                    }
                }
            }
        }
    }
}

/**
 * Builds the cost line from the booking's cost.
 */
private fun costText(b: SaunaBooking): String? {
    val cost = b.cost ?: return null
    // With neither a total nor a prepayment there is nothing to show, even if an on-site amount
    // exists.
    if (cost.total == null && cost.prepay == null) return null
    // Each amount is rounded to whole units; for a "new" booking with total 3000, prepay 1000 and
    // on-site 2000, the line reads cost, then prepayment marked as the hour's price, then the
    // on-site part.
    val parts = listOf(
        cost.total?.let { "Стоимость ${money(it.roundToLong())}" },
        cost.prepay?.let { "предоплата ${money(it.roundToLong())}" +
            if (cost.prepayPaid) " — получена" else if (b.status == "new") " (час брони)" else "" },
        cost.onSite?.let { "на месте ${money(it.roundToLong())}" },
    ).filterNotNull()
    // Missing parts were dropped above, so the separators only appear between amounts that exist.
    return parts.joinToString(" · ")
}

/**
 * Decision modal with a single confirm or decline action for one booking.
 */
@Composable
private fun DecisionDialog(
    b: SaunaBooking,
    status: String,
    free: Boolean,
    onDone: (String?) -> Unit,
    onClose: () -> Unit,
) {
    // key on the decision too, so the note resets when the status changes
    val note = remember(b.id, status) { mutableStateOf("") }
    // The note becomes a reason for the guest only when declining a booking with an email;
    // otherwise it is a private note.
    val toGuest = status == "declined" && b.email != null
    // confirming a booking that waits for prepayment marks the prepayment as received
    val paid = status == "confirmed" && b.status == "prepay"
    val cost = b.cost
    // On-site suffix for the "prepayment received" letter text; it is empty when the cost has no
    // on-site amount.
    val rest = cost?.onSite?.let { " — на месте " + money(it.roundToLong()) } ?: ""
    // Title precedence: a confirmed prepay booking wins, then confirmation with the free flag,
    // then plain confirmation, and anything else is treated as declining.
    PoolDialog(
        title = when {
            paid -> "Предоплата получена"
            status == "confirmed" && free -> "Подтвердить без предоплаты"
            status == "confirmed" -> "Подтвердить заявку"
            else -> "Отклонить заявку"
        },
        onDismiss = onClose,
        buttons = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                if (status == "confirmed") "Подтвердить" else "Отклонить",
                { onDone(note.value) },
                danger = status == "declined",
            )
        },
    ) {
        decisionDialogContent(b, paid, rest, status, toGuest, note)
    }
}

/**
 * Dialog body: a booking summary, the letter the guest will get, and the note field whose meaning
 * depends on toGuest.
 */
@Composable
private fun ColumnScope.decisionDialogContent(
    booking: SaunaBooking,
    paid: Boolean,
    rest: String,
    status: String,
    toGuest: Boolean,
    note: MutableState<String>,
) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
            color = neutral700,
            fontSize = 13.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Что именно получит гость письмом после решения
        Text(
            text = if (booking.email != null) {
                "Гостю на ${booking.email} уйдёт письмо: " + when {
                    // The paid case adds the on-site remainder worked out in DecisionDialog.
                    paid -> "«Предоплата получена — бронь подтверждена»$rest."
                    status == "confirmed" -> "«Бронь подтверждена» с адресом и телефоном."
                    else -> "«К сожалению, в это время номер недоступен» — с причиной и телефонами сауны."
                }
            } else {
                "Почту гость не оставил — письма не будет, сообщите ему по телефону."
            },
            color = ink,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Typing is capped at 500 characters; the label and helper switch between a reason for the
        // guest and a private note.
        PoolField(
            value = note.value,
            onValueChange = { note.value = it.take(500) },
            label = if (toGuest) "Причина — уйдёт гостю в письме" else "Заметка для себя, если нужна",
            helper = if (toGuest) "Например: в этот день номер на профилактике" else null,
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 2,
        )
    }
}

/**
 * Asks for the prepayment amount and a note, then reports them through onDone.
 */
@Composable
private fun PrepayDialog(
    booking: SaunaBooking,
    onDone: (Double?, String) -> Unit,
    onClose: () -> Unit,
) {
    // The suggested amount is the booking's prepay rounded to whole units, or null when the
    // booking has no prepay price.
    val suggested = booking.cost?.prepay?.roundToLong()
    // Поля сбрасываются при смене брони.
    val amount = remember(booking.id) {
        mutableStateOf(suggested?.toString() ?: "")
    }
    val note = remember(booking.id) { mutableStateOf("") }
    // Only a positive whole number counts; empty text or "0" leaves value null and disables the
    // request button.
    val value = amount.value.toLongOrNull()?.takeIf { it > 0 }
    // The total is only used to show the cost and the on-site remainder.
    val total = booking.cost?.total?.roundToLong()

    // The button reads amount and note through the values captured in this composition, which are
    // rebuilt on every edit.
    PoolDialog(
        title = "Запросить предоплату",
        onDismiss = onClose,
        actions = {
            PoolButton(
                label = "Отмена",
                variant = PoolButtonVariant.Secondary,
                onClick = onClose,
            )
            PoolButton(
                label = "Запросить",
                enabled = value != null,
                onClick = { confirmPrepay(value, onDone, suggested, note) },
            )
        },
    ) {
        prepayDialogContent(booking, total, suggested, amount, value, note)
    }
}

/**
 * Shown when the model sets a contact, so the admin can pass the prepayment text on by hand.
 */
@Composable
private fun ContactDialog(c: SaunaContact, onCopied: () -> Unit, onClose: () -> Unit) {
  val clipboard = LocalClipboardManager.current
  // Maps the model's reason code to a lead-in sentence; an unknown code gives no lead-in.
  val why = when (c.why) {
    "off" -> "Почта бассейна не настроена — письмо не ушло. "
    "failed" -> "Письмо не ушло. "
    "no_email" -> "Почту гость не оставил — письма не будет. "
    else -> ""
  }
  PoolDialog(
    title = "Свяжитесь с гостем",
    onClose = onClose,
    confirm = {
      val copy = remember(clipboard, c, onCopied) {
        { clipboard.setText(AnnotatedString(c.text)); onCopied() }
      }
      PoolButton("Скопировать текст", copy, PoolButtonVariant.Secondary)
      PoolButton("Готово", onClose)
    },
  ) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
      Text(
        "${why}Позвоните или напишите гостю и передайте, как внести предоплату:",
        color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
      )
      Spacer(Modifier.height(8.dp))
      // The guest's name and formatted phone are shown together, and tapping dials the digits with
      // a "+" prefix.
      val name = c.booking.name
      val phone = c.booking.phone
      val phoneText = phone?.let { " · ${formatPhone(it)}" } ?: ""
      // Tapping the name dials the guest's number (digits only).
      val phoneMod = if (phone == null) Modifier else Modifier.clickable(onClick = remember(phone) {
        { openUrl("tel:+" + phone.filter { it.isDigit() }) }
      })
      Text("$name$phoneText", color = cyan700, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = phoneMod)
      Spacer(Modifier.height(8.dp))
      Text(
        c.text, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
          .background(neutral200.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
          .padding(10.dp),
      )
    }
  }
}

/**
 * The full-screen manual booking form. Each edit goes through model.editForm, and book submits it.
 */
@Composable
private fun SaunaFormScreen(model: SaunaViewModel, state: SaunaState) {
    // Also guards the case where the form is closed during the same composition.
    val f = state.form ?: return
    // Only active rooms can be chosen here, although inactive rooms still show up in the calendar
    // when they have bookings.
    val rooms = state.calendar?.rooms.orEmpty().filter { it.active }
    // Back closes the form instead of leaving the screen, because SaunaScreen returned before
    // installing its own handler.
    PoolBackHandler(onBack = model::closeForm)
    // Shown when the model reports that some days are taken; the confirm button calls book(true)
    // and shows the free-day count from the details.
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
                // The selected room is highlighted as primary; the form starts with no room
                // chosen, and then booking stays disabled.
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
            // The label changes to "starting from" once a repeat is chosen, because this day then
            // starts the series.
            DateField(
                value = f.day,
                onChange = { d -> model.editForm { it.copy(day = d) } },
                label = if (f.every.isEmpty()) "День" else "Начиная с",
            )
            Spacer(Modifier.height(12.dp))
            // Local state, so the time dialog closes if the form composable leaves the
            // composition.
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
            // Picking a time writes it into the form and closes the dialog; cancelling leaves the
            // time unchanged.
            if (pickingTime) {
                SaunaTimeDialog(
                    initial = f.timeFrom,
                    onPick = { t ->
                        model.editForm { it.copy(timeFrom = t) }
                        pickingTime = false
                    },
                    onClose = { pickingTime = false },
                )
            }
            SectionKicker("На сколько часов")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Durations are limited to 1 to 8 whole hours, matching the hours saunaTime adds.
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
                // Only digits are kept, at most two, so each count stays between 0 and 99 as text.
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
            // The name is capped at 80 characters.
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
            // Whitespace is removed everywhere, the text is lowercased, and it is capped at 120
            // characters.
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
                // The keys are the values planDays and setRepeat understand, and the empty key
                // means a single booking.
                for ((key, title) in listOf(
                    "" to "Один раз",
                    "week" to "Каждую неделю",
                    "2weeks" to "Через неделю",
                    "day" to "Каждый день",
                    "month" to "Каждый месяц",
                )) {
                    PoolButton(
                        title,
                        { setRepeat(model, key) },
                        if (f.every == key) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
            // Weekday toggles only matter for weekly rules; daily and monthly rules ignore the
            // weekday set.
            if (f.every == "week" || f.every == "2weeks") {
                Spacer(Modifier.height(10.dp))
                Text("По каким дням недели", color = Neutral700, fontSize = 13.sp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // ISO numbers 1 to 7 index WEEK_SHORT directly.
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
            // The end date and the preview appear only for repeating bookings.
            if (f.every.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                DateField(
                    value = f.until,
                    onChange = { d -> model.editForm { it.copy(until = d) } },
                    label = "По какое число",
                )
                // A local preview only: the count and range come from planDays, not from the
                // server.
                val plan = planDays(f)
                // More than 120 visits adds a warning and turns the text magenta, and so does an
                // empty plan.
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
            // Enabled only when not saving and when a room and a day are set; the size of the plan
            // does not disable it.
            PoolButton(
                if (f.every.isEmpty()) "Занять" else "Занять регулярно",
                { model.book() },
                enabled = !state.saving && f.roomId.isNotEmpty() && f.day.isNotEmpty(),
                fullWidth = true,
            )
            Spacer(Modifier.height(28.dp))
        }
        // Drawn last so the toast sits above the scrolling form. Dismissing it clears state.message
        // through the model.
        PoolToastHost(state.message, model::clearMessage)
    }
}

/**
 * Stores the room id; the matching button is then drawn as primary.
 */
private fun selectRoom(model: SaunaViewModel, r: SaunaRoomRef) {
    model.editForm { it.copy(roomId = r.id) }
}

/**
 * Toggles a weekday in the form's set.
 */
private fun toggleWeekday(model: SaunaViewModel, on: Boolean, d: Int) {
    model.editForm { f ->
        val nd = if (on) f.weekdays - d else f.weekdays + d
        // Removing the last selected weekday puts it back, so weekly rules always keep at least
        // one day; for example, toggling 3 in {3} gives {3} again.
        val days = nd.ifEmpty { setOf(d) }
        // Returns the same form object when nothing changed, so no new copy is made.
        if (days == f.weekdays) f else f.copy(weekdays = days)
    }
}

/**
 * Stores the chosen duration in hours.
 */
private fun pickHour(model: SaunaViewModel, h: Int) {
    model.editForm { it.copy(hours = h) }
}

// An amount equal to the suggested one is reported as null.
private fun confirmPrepay(
    value: Long?,
    onDone: (Double?, String) -> Unit,
    suggested: Long?,
    note: MutableState<String>,
) {
    // With no valid amount nothing is reported; the button is disabled in that case anyway.
    if (value != null) {
        // For example, with 1500 suggested, entering 1500 reports null and entering 2000 reports
        // 2000.0; the note is always passed through.
        onDone(if (suggested == null || value != suggested) value.toDouble() else null, note.value)
    }
}

/**
 * Dialog body for the prepayment request: a summary, the cost, the amount field, the remainder and
 * the letter or contact notice.
 */
@Composable
private fun ColumnScope.prepayDialogContent(
    b: SaunaBooking,
    total: Long?,
    suggested: Long?,
    amount: MutableState<String>,
    value: Long?,
    note: MutableState<String>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "${b.roomTitle} · ${dayTitle(b.day)}, ${saunaTime(b.timeFrom, b.hours)} · ${b.name}",
            color = neutral700, fontSize = 13.5.sp,
        )
        if (total != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Стоимость брони — ${money(total)}",
                color = ink, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Keeps digits only, at most seven; the label says whether the suggestion came from the
        // hour's price or the room has none.
        PoolField(
            value = amount.value,
            onValueChange = { s -> amount.value = s.filter(Char::isDigit).take(7) },
            label = if (suggested != null) "Предоплата, ₽ — стоимость часа брони"
                else "Предоплата, ₽ — у номера нет цены, впишите сумму",
            keyboardType = KeyboardType.Number,
            modifier = Modifier.fillMaxWidth(),
        )
        // The remainder never goes below zero: a total of 3000 with 1000 prepaid shows 2000, while
        // 5000 prepaid shows 0.
        if (total != null && value != null) {
            Text(
                "На месте — ${money(maxOf(0L, total - value))}",
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (b.email != null) {
                "Гостю на ${b.email} уйдёт письмо с почты бассейна — сумма и способы оплаты."
            } else {
                "Почту гость не оставил — после нажатия будет текст сообщения и телефон гостя: свяжитесь с ним."
            },
            color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = note.value,
            onValueChange = { s -> note.value = s.take(500) },
            label = "Заметка для себя, если нужна",
            singleLine = false,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Wraps the material TimePicker in a dialog and returns the chosen time as text.
 */
@Composable
private fun SaunaTimeDialog(
    initial: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Builds the picker state from the form's current start time, with "18:00" as the second
    // argument.
    val time = rememberTimeChoice(initial, "18:00")
    PoolDialog(
        "С какого времени",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            // The time is turned into text only when "Выбрать" is pressed; closing the dialog
            // discards the choice.
            PoolButton("Выбрать", { onPick(time.asText()) })
        },
    ) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            TimePicker(state = time)
        }
    }
}

// An empty end date is filled 90 days ahead once a repeat is chosen; weekly repeats
// without weekdays start with the booking's own weekday.
private fun setRepeat(model: SaunaViewModel, key: String) =
    model.editForm {
        // Switching back to a single booking keeps an end date that was already filled, since
        // ifEmpty only fills an empty one.
        it.copy(
            every = key,
            until = it.until.ifEmpty { if (key.isEmpty()) "" else shiftDays(it.day, 90) },
            weekdays =
                if (it.weekdays.isEmpty() && (key == "week" || key == "2weeks"))
                    setOf(weekdayOf(it.day))
                else it.weekdays,
        )
    }
