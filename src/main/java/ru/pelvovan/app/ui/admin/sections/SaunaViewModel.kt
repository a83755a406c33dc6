package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SaunaBookRequest
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.data.remote.SaunaDecisionRequest
import ru.pelvovan.app.data.remote.SaunaRepeat
import ru.pelvovan.app.data.remote.saunaBook
import ru.pelvovan.app.data.remote.saunaBusyAsk
import ru.pelvovan.app.data.remote.saunaCalendar
import ru.pelvovan.app.data.remote.saunaCancelSeries
import ru.pelvovan.app.data.remote.saunaDecide
import ru.pelvovan.app.data.remote.saunaPurge
import ru.pelvovan.app.data.remote.saunaRequests
import ru.pelvovan.app.data.remote.userMessage

class SaunaViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(SaunaState())
    val state: StateFlow<SaunaState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The month is captured before the request so the result can be compared against the month
        // on screen when it arrives.
        val month = _state.value.month
        val grid = monthGrid(month)
        val first = grid.first()
        val last = grid.last()
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
                runCatching {
                    // Calendar and request list are fetched one after the other inside one
                    // runCatching, so a failure in either drops both and only the message is set.
                    api.saunaCalendar(first, last) to api.saunaRequests()
                }.onSuccess { (cal, req) ->
                    _state.update {
                        // Месяц ушёл во время полёта — не затираем свежим старое.
                        if (it.month != month) it
                        else it.copy(loading = false, calendar = cal,
                            requests = req.items, waiting = req.new, prepayOn = req.prepay)
                    }
                }.onFailure { e ->
                    val msg = userMessage(e)
                    _state.update { it.copy(loading = false, message = msg) }
                }
        }
    }

    /** Выбор дня; при смене месяца — загрузка заново. */
    fun selectDay(day: String) {
        // Day strings are year-month-day, so the first seven characters give the "YYYY-MM" month
        // key used by the state and by load().
        val month = day.take(7)
        val moved = month != _state.value.month
        _state.update { it.copy(month = month, day = day) }
        if (moved) load()
    }

    fun shift(delta: Int) {
        val month = shiftMonth(_state.value.month, delta)
        val thisMonth = today().take(7)
        // Moving to the current month lands on today; any other month lands on its first day.
        val day = if (month == thisMonth) today() else "$month-01"
        _state.update { it.copy(month = month, day = day) }
        load()
    }

    fun clearMessage() {
        _state.update { it.copy(message = null, say = null) }
    }

    /** Контакты гостя с текстом о предоплате, если он есть. */
    fun showContact(b: SaunaBooking) {
        // Bookings without a prepay text open no contact dialog.
        val text = b.prepayMessage ?: return
        _state.update { it.copy(contact = SaunaContact(b, text, null)) }
    }

    fun closeContact() {
        _state.update { it.copy(contact = null) }
    }

    /** Короткое уведомление. */
    fun say(text: String) {
        _state.update { it.copy(say = text) }
    }

    /* «Отменить» — тот же declined; без причины пишем «Снята в приложении». */
    fun cancel(booking: SaunaBooking, reason: String? = null) {
        // A missing or blank reason is replaced by a fixed note so a cancellation always carries a
        // note.
        val reason = reason?.trim()?.takeIf { it.isNotBlank() }
            ?: "Снята в приложении"
        decide(booking, "declined", reason)
    }

    fun decide(booking: SaunaBooking, status: String, note: String?, amount: Double? = null, noPrepay: Boolean = false) {
        viewModelScope.launch {
                val body = SaunaDecisionRequest(
                    status = status,
                    note = note?.trim()?.takeIf { it.isNotBlank() },
                    prepayAmount = amount,
                    noPrepay = if (noPrepay) true else null   // false не отправляем
                )
                runCatching { api.saunaDecide(booking.id, body) }
                    .onSuccess { res ->
                        if (status == "prepay" && res.message != null && res.mailed != "sent") {
                            // Письмо не ушло — показываем контакты, чтобы сообщить гостю вручную.
                            _state.update {
                                it.copy(contact = SaunaContact(booking, res.message, res.mailed))
                            }
                            load()
                        } else {
                            // Фраза зависит и от прежнего статуса брони: confirmed бывает
                            // и из prepay, и из new.
                            val waitingOne = booking.status == "new" || booking.status == "prepay"
                            val tail = when (res.mailed) {
                                "failed" -> ", письмо не ушло — сообщите гостю по телефону"
                                "off" -> ", почта бассейна не настроена — сообщите гостю по телефону"
                                "sent" -> ", гостю ушло письмо"
                                "no_email" -> ", почты у гостя нет — сообщите по телефону"
                                else -> ""
                            }
                            // Any status other than prepay, confirmed or declined is reported as
                            // the request waiting for a call again.
                            val say = when (status) {
                                "prepay" -> "Время за гостем, ждём предоплату"
                                "confirmed" -> if (booking.status == "prepay") {
                                    "Предоплата получена — бронь подтверждена"
                                } else {
                                    "Заявка подтверждена — время в календаре занято"
                                }
                                "declined" -> if (waitingOne) "Заявка отклонена"
                                else "Бронь снята"
                                else -> "Заявка снова ждёт звонка"
                            }
                            // The mail outcome tail is appended to every notice; an unknown mail
                            // status adds nothing.
                            _state.update { it.copy(say = say + tail) }
                            load()
                        }
                    }
                    .onFailure { e ->
                        val msg = userMessage(e)
                        _state.update { it.copy(message = msg) }
                    }
        }
    }

    fun cancelSeries(seriesId: String) {
        viewModelScope.launch {
                runCatching { api.saunaCancelSeries(seriesId) }
                    .onSuccess { res ->
                        _state.update {
                            it.copy(
                                say = if (res.canceled > 0) {
                                    "Регулярная бронь отменена: посещений ${res.canceled}"
                                } else {
                                    "Будущих посещений уже не было"
                                }
                            )
                        }
                        load()
                    }
                    .onFailure { e ->
                        val msg = userMessage(e)
                        _state.update { it.copy(message = msg) }
                    }
        }
    }

    fun purge() {
        viewModelScope.launch {
                runCatching { api.saunaPurge() }
                    .onSuccess { res ->
                        _state.update {
                            it.copy(say = if (res.deleted > 0) "Удалено навсегда: ${res.deleted}" else "Удалять нечего")
                        }
                        load()
                    }
                    .onFailure { e ->
                        val msg = userMessage(e)
                        _state.update { it.copy(message = msg) }
                    }
        }
    }


    fun openForm() {
        val rooms = (_state.value.calendar?.rooms ?: emptyList()).filter { it.active }
        // Zero-padded year-month-day strings sort like dates, so a past selected day is replaced
        // with today and a new booking never starts in the past.
        val day = _state.value.day.takeIf { it >= today() } ?: today()
        _state.update {
            it.copy(
                form = SaunaForm(
                    roomId = rooms.firstOrNull()?.id ?: "",
                    day = day
                )
            )
        }
    }

    fun closeForm() {
        _state.update { it.copy(form = null, busyAsk = null) }
    }

    fun editForm(change: (SaunaForm) -> SaunaForm) {
        _state.update { st ->
            st.form?.let { st.copy(form = change(it)) } ?: st
        }
    }

    /**
     * Записать. skipBusy=true — уже переспросили, «всё равно занято».
     * Занято? — не ошибка, а вопрос: спрашиваем, оставляем набранное, пишем по согласию.
     */
    fun book(skipBusy: Boolean = false) {
        val f = _state.value.form ?: return
        val phone = phoneDigits(f.phone)
        if (f.name.trim().length < 2) {
            _state.update {
                it.copy(
                    message = "Впишите, на кого бронь или что занимает время"
                )
            }
            return
        }
        // The phone is optional: no digits is accepted and sent as null, otherwise exactly ten
        // digits are required.
        if (phone.isNotEmpty() && phone.length != 10) {
            _state.update {
                it.copy(
                    message = "Телефон — десять цифр после +7"
                )
            }
            return
        }
        // Accepts one or two hour digits and two minute digits, such as 9:00 or 18:00.
        if (!Regex("^\\d{1,2}:\\d{2}$").matches(f.timeFrom.trim())) {
            _state.update {
                it.copy(
                    message = "Время — в виде 18:00"
                )
            }
            return
        }
        // An empty repeat choice means a single booking with no repeat block.
        val every = f.every.takeIf { it.isNotEmpty() }
        val repeat = every?.let {
            // Дни недели передаются только для повтора week и 2weeks.
            val weekdays = f.weekdays.sorted().takeIf {
                it.isNotEmpty() && (every == "week" || every == "2weeks")
            }
            SaunaRepeat(every = it, until = f.until, weekdays = weekdays)
        }
        // A one-digit hour is padded, so 9:00 is sent as 09:00.
        val timeFrom = f.timeFrom.trim().padStart(5, '0')
        // Empty or non-numeric guest counts are sent as 0.
        val adults = f.adults.toIntOrNull() ?: 0
        val kids = f.kids.toIntOrNull() ?: 0
        val name = f.name.trim()
        val guestPhone = if (phone.isNotEmpty()) phoneForServer(phone) else null
        val email = f.email.trim().takeIf { it.isNotBlank() }
        val comment = f.comment.trim().takeIf { it.isNotBlank() }
        val body = SaunaBookRequest(
            roomId = f.roomId, day = f.day, timeFrom = timeFrom, hours = f.hours,
            adults = adults, kids = kids,
            guestName = name, guestPhone = guestPhone,
            guestEmail = email, comment = comment,
            repeat = repeat,
            force = if (skipBusy) true else null
        )
        // Any earlier busy question is cleared before the new attempt.
        _state.update { it.copy(saving = true, busyAsk = null) }
        viewModelScope.launch {
                runCatching { api.saunaBook(body) }
                    .onSuccess { res ->
                        val say = if (res.seriesId != null) {
                            "Регулярная бронь: посещений ${res.created}" +
                                (res.seriesText?.let { ", $it" } ?: "") +
                                (if (res.skipped.isNotEmpty()) {
                                    ". Пропущены занятые: " +
                                        res.skipped.joinToString(", ") { formatDate(it) }
                                } else "")
                        } else {
                            "Время занято"
                        }
                        _state.update {
                            // The calendar jumps to the booked day's month so the new booking is
                            // visible after reload.
                            it.copy(say = say, saving = false, form = null,
                                month = f.day.take(7), day = f.day)
                        }
                        load()
                    }
                    .onFailure { e ->
                        val ask = if (skipBusy) null else e.saunaBusyAsk()
                        if (ask != null) {
                            _state.update { it.copy(saving = false, busyAsk = ask) }
                        } else {
                            val msg = userMessage(e)
                            _state.update { it.copy(saving = false, message = msg) }
                        }
                    }
        }
    }

    /** Закрыть вопрос «Занято»: форма и ввод остаются. */
    fun dismissBusy() {
        _state.update { it.copy(busyAsk = null) }
    }
}
