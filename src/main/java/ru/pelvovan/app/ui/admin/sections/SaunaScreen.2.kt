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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking

/** Админский экран сауны: календарь броней по комнатам и разбор заявок. */
@Composable
fun SaunaScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    val vm: SaunaViewModel = viewModel(factory = viewModelFactory {
        initializer { SaunaViewModel(pool.api) }
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val tab = rememberSaveable { mutableStateOf(0) }           // 0 — календарь, 1 — заявки и серии
    val initialTab = rememberSaveable { mutableStateOf(false) } // авто-выбор «заявки» — один раз на открытие
    // Keyed on whether the calendar has loaded, so this runs once on first load and not on every
    // refresh. The saved flag keeps a rotation or a return to the screen from switching tabs
    // again. It opens "Заявки" only if some request is still "new" or "prepay".
    LaunchedEffect(state.calendar != null) {
        if (!initialTab.value && state.calendar != null) {
            initialTab.value = true
            if (state.requests.any { it.status == "new" || it.status == "prepay" }) tab.value = 1
        }
    }
    var cancelling by remember { mutableStateOf<SaunaBooking?>(null) }
    var cancellingSeries by remember { mutableStateOf<SaunaBooking?>(null) }
    // Holds the booking, the target status, and the split flag. The flag is passed to decide as
    // recalculate and makes the dialog say the time on the site will be freed.
    var deciding by remember { mutableStateOf<Triple<SaunaBooking, String, Boolean>?>(null) }
    var prepaying by remember { mutableStateOf<SaunaBooking?>(null) }
    var purging by remember { mutableStateOf(false) }

    /* Открытая форма заменяет экран целиком. */
    if (state.form != null) {
        // Returning here also skips PoolBackHandler below, so this screen's back handler is not
        // registered while the form is shown.
        SaunaFormScreen(vm = vm, state = state)
        return
    }

    PoolBackHandler(onBack = onBack)
    cancelling?.let { booking ->
        var reason by remember(booking.id) { mutableStateOf("") }
        // The guest gets a letter only with an email and a booking dated today or later. Otherwise
        // the dialog asks the admin to phone and shows no reason field.
        val notifies = booking.email != null && booking.day >= today()
        PoolDialog(
            "Снять бронь?",
            { cancelling = null },
            {
                PoolButton(
                    "Снять бронь",
                    {
                        // A blank or whitespace-only reason is sent as null, not as an empty
                        // string.
                        vm.cancel(booking, reason.trim().takeIf(String::isNotEmpty))
                        cancelling = null
                    },
                )
            },
        ) {
            // Scrollable because the multi-line reason field can grow past the dialog height.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "«${booking.name}» — ${booking.roomTitle}, ${dayTitle(booking.day)}, " +
                        "${saunaTime(booking.timeFrom, booking.hours)}. Время на сайте освободится." +
                        if (booking.seriesId != null) " Остальные посещения регулярной брони останутся." else "",
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // The letter text and the reason field appear only for confirmed bookings. Other
                // statuses show just the summary.
                if (booking.status == "confirmed") {
                    Spacer(Modifier.height(8.dp))
                    // The extra sentence about the prepayment is added only when the cost reports
                    // it as paid. A null cost counts as unpaid.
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
                        PoolField(
                            value = reason,
                            onValueChange = { reason = it.take(500) },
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
    cancellingSeries?.let { series ->
        PoolDialog(
            "Отменить регулярную бронь?",
            { cancellingSeries = null },
            {
                PoolButton(
                    "Отменить регулярную",
                    { vm.cancelSeries(series); cancellingSeries = null },
                )
            },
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
    if (purging) {
        PoolDialog(
            "Удалить навсегда?",
            { purging = false },
            { PoolButton("Удалить", { vm.purgeHistory(); purging = false }) },
        ) {
            Text(
                "Отклонённые заявки и брони за прошедшие дни старше 60 дней будут удалены.",
                color = Ink,
                fontSize = 14.sp,
            )
        }
    }
    deciding?.let { (booking, status, split) ->
        DecisionDialog(
            booking = booking,
            status = status,
            split = split,
            onDecide = { note ->
                vm.decide(booking, status, note, recalculate = split)
                deciding = null
            },
            onDismiss = { deciding = null },
        )
    }
    prepaying?.let { booking ->
        PrepayDialog(
            booking = booking,
            onConfirm = { amount, note ->
                vm.decide(booking, "prepay", note, amountRub = amount)
                prepaying = null
            },
            onDismiss = { prepaying = null },
        )
    }
    // The contact dialog is driven by view-model state and closes through closeContact, not
    // through a local flag.
    state.contact?.let { contact ->
        ContactDialog(
            contact = contact,
            onCopy = { vm.say("Текст скопирован") },
            onClose = vm::closeContact,
        )
    }

    // Box lets the toast host draw over the list instead of scrolling with it.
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
                // "Загрузка…" appears only while no calendar exists yet. A reload keeps the
                // previous calendar on screen.
                state.loading && state.calendar == null -> item {
                    Text("Загрузка…", fontSize = 14.sp)
                }
                // Reached when loading has finished without a calendar. Both tabs are hidden,
                // since the requests tab is also only built after this check.
                state.calendar == null -> item {
                    Text("Не удалось загрузить календарь", fontSize = 14.sp)
                }
                tab.value == 0 -> {
                    item {
                        Text(
                            dayTitle(state.day),
                            color = Ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = PoolScreenPadding),
                        )
                    }
                    item {
                        PoolButton(
                            "Новая бронь",
                            { vm.openForm() },
                            PoolButtonVariant.Secondary,
                            small = true,
                            modifier = Modifier.padding(horizontal = PoolScreenPadding),
                        )
                    }
                    // The branches above cover a null calendar, so the `!!` cannot throw here.
                    val cal = state.calendar!!
                    /* Выключенная комната показывается, только если на выбранный день в ней есть брони. */
                    val rooms = cal.rooms.filter { room ->
                        room.active || cal.items.any { it.roomId == room.id && it.day == state.day }
                    }
                    for (room in rooms) {
                        val items = cal.items.filter { it.roomId == room.id && it.day == state.day }
                        // Keyed by room so item state follows the room when the room list changes.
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
                                        PoolButton(
                                            "Снять бронь",
                                            { cancelling = booking },
                                            PoolButtonVariant.Secondary,
                                            small = true,
                                        )
                                        // Offered only for a series visit dated today or later.
                                        // Cancelling from a past visit would have nothing left to
                                        // free.
                                        if (booking.seriesId != null && booking.day >= today()) {
                                            PoolButton(
                                                "Снять всю регулярную",
                                                { cancellingSeries = booking },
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
                    val fresh = state.requests.filter { it.status == "new" }
                    item { Text("Новые заявки", fontSize = 14.sp) }
                    if (fresh.isEmpty()) item {
                        Text("Новых заявок нет", fontSize = 14.sp)
                    }
                    items(fresh, key = { it.id }) { booking ->
                        SaunaRequestItem(booking, state, { prepaying = it }, { deciding = it })
                    }
                    val waiting = state.requests.filter { it.status == "prepay" }
                    if (waiting.isNotEmpty()) {
                        item { Text("Ждут предоплаты", fontSize = 14.sp) }
                        // The "pp-" prefix keeps these keys apart from the unprefixed keys
                        // elsewhere in the same list. A duplicate key in a LazyColumn throws at
                        // runtime.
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
                    item { Text("Регулярные брони", fontSize = 14.sp) }
                    if (series.isEmpty()) item {
                        Text("Регулярных броней нет", fontSize = 14.sp)
                    }
                    items(series, key = { it.id }) { group ->
                        SaunaSeriesItem(group.visits) { cancellingSeries = it }
                    }
                    item {
                        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                            SectionKicker("Отклонённые и прошедшие")
                            Text(
                                "Отклонённые заявки и брони за прошедшие дни можно удалить навсегда — все разом, и старше 60 дней.",
                                color = Neutral700,
                                fontSize = 13.sp,
                            )
                            PoolButton(
                                "Удалить навсегда",
                                { purging = true },
                                PoolButtonVariant.Ghost,
                                danger = true,
                                small = true,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
        // A pending message is shown ahead of an error. The error appears only once the message is
        // cleared.
        PoolToastHost(state.message ?: state.error, vm::clearMessage)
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
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(booking.roomTitle, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        val count = booking.visits
        Text(
            when {
                // A multi-visit request shows the visit count in place of a single day. The
                // schedule text is appended in both forms when present. A count of 1 or null falls
                // through to the dated lines.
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
        Text(saunaOrderLine(booking), color = Neutral700, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
        // Matches by name only, through saunaSamePerson, against the list of repeat guests.
        val isRepeat = state.repeatNames.any { saunaSamePerson(booking.name, it) }
        // Review lookup uses a key built from the messenger id, email and name, so the same guest
        // must match on that combination.
        val reviews = state.guests[saunaGuestKey(booking.maxUserId, booking.email, booking.name)]
        if (isRepeat || reviews != null) {
            Text(
                when {
                    isRepeat && reviews != null -> "Постоянный клиент · есть отзывы"
                    isRepeat -> "Постоянный клиент"
                    else -> "Есть отзывы"
                },
                color = Neutral600,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton(
                "Запросить предоплату",
                { onPrepay(booking) },
                small = true,
            )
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
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(booking.roomTitle, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(
            "${dayTitle(booking.day)}, ${saunaTime(booking.timeFrom, booking.hours)}",
            color = Neutral600,
            fontSize = 13.sp,
        )
        BookingLines(booking)
        Text(saunaOrderLine(booking), color = Neutral700, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
        PoolButton(
            "Напомнить о предоплате",
            { vm.demandPrepay(booking) },
            PoolButtonVariant.Ghost,
            small = true,
            modifier = Modifier.padding(top = 6.dp),
        )
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton(
                "Оплачено",
                { onDecide(Triple(booking, "confirmed", false)) },
                small = true,
            )
            PoolButton(
                "Отклонить",
                { onDecide(Triple(booking, "declined", true)) },
                PoolButtonVariant.Ghost,
                small = true,
            )
        }
    }
}

/** Регулярная бронь: расписание, оставшиеся посещения и отмена всей серии. */
@Composable
private fun SaunaSeriesItem(visits: List<SaunaBooking>, cancel: (SaunaBooking) -> Unit) {
    // Safe only for non-empty lists. Groups from groupBy always have at least one visit.
    val first = visits.first()
    // Counts visits dated today or later that are not declined. Example: visits on the 1st, 10th
    // and 20th with today the 5th and the 20th declined give 1.
    val upcoming = visits.count { it.day >= today() && it.status != "declined" }
    // Latest remaining day, or null when none remain. The header then drops the " до …" suffix.
    val last = visits.filter { it.day >= today() && it.status != "declined" }.maxByOrNull(SaunaBooking::day)?.day
    Column(modifier = Modifier.fillMaxWidth()) {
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

/** Подтверждение или отклонение заявки с необязательной заметкой для гостя. */
@Composable
internal fun DecisionDialog(
    booking: SaunaBooking,
    status: String,
    split: Boolean,
    onDecide: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val note = rememberSaveable { mutableStateOf("") }
    // Сколько посещений заявки, кроме первого, затронет решение.
    val alsoLater = booking.visits?.let { it - 1 } ?: 0
    PoolDialog(
        if (status == "confirmed") "Подтвердить заявку?" else "Отклонить заявку?",
        onDismiss,
        {
            PoolButton(
                if (status == "confirmed") "Подтвердить" else "Отклонить",
                { onDecide(note.value.trim().takeIf(String::isNotEmpty)) },
            )
        },
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                when {
                    // Confirmation states the full visit count, while declining mentions only the
                    // visits after the first.
                    status == "confirmed" && booking.visits != null ->
                        "Заявка «${booking.name}» будет подтверждена, посещений: ${booking.visits}."
                    status == "confirmed" -> "Заявка «${booking.name}» будет подтверждена."
                    alsoLater > 0 -> "Заявка «${booking.name}» будет отклонена вместе с ещё $alsoLater посещениями."
                    else -> "Заявка «${booking.name}» будет отклонена."
                },
                color = Ink,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = note.value,
                onValueChange = { note.value = it.take(200) },
                label = "Заметка для гостя",
                placeholder = if (status == "confirmed") "Например: вход со двора" else "Например: время уже занято",
                modifier = Modifier.fillMaxWidth(),
            )
            if (split) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Время на сайте освободится.",
                    color = Neutral700,
                    fontSize = 12.5.sp,
                )
            }
        }
    }
}

/** Запрос предоплаты: сумма (пустая — без суммы) и заметка для гостя. */
@Composable
internal fun PrepayDialog(
    booking: SaunaBooking,
    onConfirm: (Double?, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val amount = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    // A comma is treated as a decimal point, so "1500,5" gives 1500.5. Empty, unparsable input
    // such as "1.2.3", or zero gives null, and the request is then sent without an amount.
    val value = amount.value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    val visits = booking.visits
    PoolDialog(
        "Запросить предоплату?",
        onDismiss,
        {
            PoolButton(
                "Отправить",
                { onConfirm(value, note.value.trim().takeIf(String::isNotEmpty)) },
            )
        },
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                if (visits != null) {
                    "Гость «${booking.name}» получит запрос на предоплату, посещений: $visits."
                } else {
                    "Гость «${booking.name}» получит запрос на предоплату."
                },
                color = Ink,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = amount.value,
                onValueChange = { amount.value = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' } },
                label = "Сумма, ₽",
                placeholder = "По тарифу",
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = note.value,
                onValueChange = { note.value = it.take(200) },
                label = "Заметка для гостя",
                placeholder = "Необязательно",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Телефон гостя по брони с копированием в буфер обмена. */
@Composable
private fun ContactDialog(contact: SaunaContact, onCopy: () -> Unit, onClose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    PoolDialog(
        contact.name,
        onClose,
        {
            PoolButton(
                "Скопировать",
                {
                    // The copy happens before the toast and before closing, and closing clears the
                    // contact in the view model.
                    clipboard.setText(AnnotatedString(contact.phone))
                    onCopy()
                    onClose()
                },
            )
        },
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(contact.phone, color = Ink, fontSize = 14.sp)
            // The note line and its spacer are skipped for both null and empty notes.
            if (!contact.note.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(contact.note, color = Neutral700, fontSize = 12.sp)
            }
        }
    }
}
