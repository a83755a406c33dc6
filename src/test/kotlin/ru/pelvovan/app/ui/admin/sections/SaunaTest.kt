/*
 * Drives the sauna admin section through SaunaViewModel and SaunaScreen: the month calendar, the
 * request list, decisions, cancels, purges and the booking form. Read-only tests share a container
 * from signedIn. Tests that change bookings run inside onOwnServer on a fresh PoolServer, so their
 * changes reach no other test. Actions return before the server answers, so every step waits on
 * vm.state with await. loaded waits for the first state that has a calendar and no load running.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.server.PoolServer

@OptIn(ExperimentalTestApi::class)
class SaunaTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Returns that state, so it works both as also(::loaded) and as a value to assert on.
     */
    private fun loaded(vm: SaunaViewModel) = vm.state.await { !it.loading && it.calendar != null }

    /** [block] with a view model on a stand-in server of its own (the jobs change seeded bookings). */
    private fun onOwnServer(block: (SaunaViewModel) -> Unit) {
        // A fresh server per test keeps the changed bookings from reaching the shared server.
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
            block(SaunaViewModel(pool.api).also(::loaded))
        } finally {
            // Runs in finally, so the server stops even when the block fails an assertion or times
            // out.
            own.stop()
        }
    }

    /**
     * Reads the current state without waiting; first throws NoSuchElementException if the id is
     * not in requests.
     */
    private fun booking(vm: SaunaViewModel, id: String) = vm.state.value.requests.first { it.id == id }

    @Test
    fun calendarLoadsTheMonthOfTheChosenDayAndMoves() {
        val vm = SaunaViewModel(signedIn().api).also(::loaded)
        // Choosing a day in another month switches month to that day's month and reloads the
        // calendar.
        vm.selectDay("2030-03-15")
        val march = vm.state.await { it.month == "2030-03" && !it.loading }
        assertEquals("Большая сауна", march.calendar!!.items.first { it.id == "sb1" }.roomTitle)
        // Inactive rooms still come back in the calendar's room list.
        assertTrue(march.calendar!!.rooms.any { it.id == "r3" && !it.active })
        // Moving a month forward also moves the chosen day to the first day of the new month, as
        // the next assertion shows.
        vm.shift(1)
        val april = vm.state.await { it.month == "2030-04" && !it.loading }
        assertEquals("2030-04-01", april.day)
        // The days are ISO strings of equal length, so the plain string comparison keeps only the
        // first week's items.
        assertEquals(listOf("sb3"), april.calendar!!.items.filter { it.day <= "2030-04-07" }.map { it.id })
    }

    @Test
    fun requestsListNewAndUnpaidRequestsAndSeries() {
        val s = loaded(SaunaViewModel(signedIn().api))
        // requests holds new, unpaid and series bookings; the five ids are compared as a set
        // because their order is not checked.
        assertEquals(setOf("sb1", "sb2", "sb3", "sb4", "sb6"), s.requests.map { it.id }.toSet())
        assertEquals(2, s.waiting)
        assertTrue(s.prepayOn)
    }

    @Test
    fun decisionsApproveRejectAskPrepayRemindAndMarkPaid() = onOwnServer { vm ->
        val asked = "Время за гостем, ждём предоплату, гостю ушло письмо"
        // Asking a prepayment of 1000 moves sb1 to status "prepay" with cost.prepay 1000.
        vm.decide(booking(vm, "sb1"), "prepay", null, 1000.0)
        vm.state.await { s -> s.say == asked && s.requests.any { it.id == "sb1" && it.status == "prepay" && it.cost?.prepay == 1000.0 } }
        // Clearing say is needed here: otherwise the next await on the same text would pass at
        // once, without waiting for the repeated decision.
        vm.clearMessage()
        // A second prepay decision with no amount gives the same message.
        vm.decide(booking(vm, "sb1"), "prepay", null)
        vm.state.await { it.say == asked }
        // Confirming a booking that waits for prepayment reports the prepayment as received.
        vm.decide(booking(vm, "sb1"), "confirmed", "наличными")
        vm.state.await { it.say == "Предоплата получена — бронь подтверждена, гостю ушло письмо" }
        vm.decide(booking(vm, "sb6"), "confirmed", null)
        vm.state.await { it.say == "Заявка подтверждена — время в календаре занято, гостю ушло письмо" }
        vm.decide(booking(vm, "sb2"), "declined", "Закрыто")
        // sb2's guest has no email, so the message says to call them instead.
        vm.state.await { it.say == "Заявка отклонена, почты у гостя нет — сообщите по телефону" }
        // Decided bookings leave the requests list, and waiting drops from 2 to 0.
        val left = vm.state.await { s -> s.requests.none { it.id in setOf("sb1", "sb2", "sb6") } }
        assertEquals(0, left.waiting)
    }

    @Test
    fun prepayForAGuestWithoutMailOpensTheirContact() = onOwnServer { vm ->
        val guest = booking(vm, "sb2")
        vm.decide(guest, "prepay", null)
        // With no email on file, prepay opens the guest's contact with why = "no_email"; its text
        // carries the sum asked.
        val contact = vm.state.await { it.contact != null }.contact!!
        assertEquals("no_email", contact.why)
        assertTrue(contact.text.contains("1500"))
        // Closing the contact keeps the decision: the booking holds a prepayMessage, and
        // showContact later rebuilds the same text.
        vm.closeContact()
        vm.state.await { s -> s.requests.any { it.id == "sb2" && it.prepayMessage != null } }
        vm.showContact(booking(vm, "sb2"))
        assertEquals(contact.text, vm.state.value.contact!!.text)
    }

    @Test
    fun cancelABookingOrTheFutureOfASeries() = onOwnServer { vm ->
        vm.cancel(booking(vm, "sb3"))
        vm.state.await { it.say == "Бронь снята, почты у гостя нет — сообщите по телефону" }
        // Cancelling the series reports one future visit cancelled; a repeat call finds none left
        // and says so.
        vm.cancelSeries("ser1")
        vm.state.await { it.say == "Регулярная бронь отменена: посещений 1" }
        vm.cancelSeries("ser1")
        vm.state.await { it.say == "Будущих посещений уже не было" }
    }

    @Test
    fun purgeDeletesDeclinedAndOldOnce() = onOwnServer { vm ->
        vm.purge()
        vm.state.await { it.say == "Удалено навсегда: 1" }
        vm.purge()
        vm.state.await { it.say == "Удалять нечего" }
    }

    @Test
    fun bookingChecksTheFormAndAsksBeforeSkippingBusyDays() {
        val vm = SaunaViewModel(signedIn().api).also(::loaded)
        vm.openForm()
        vm.editForm { it.copy(roomId = "r1", day = "2031-05-05", name = "Я") }
        // Validation runs before any request and sets message synchronously, which is why these
        // assertions need no await. The one-letter name fails first.
        vm.book()
        assertEquals("Впишите, на кого бронь или что занимает время", vm.state.value.message)
        vm.editForm { it.copy(name = "Уборка", phone = "90012") }
        // The name is now accepted, and a five-digit phone fails the ten-digit rule.
        vm.book()
        assertEquals("Телефон — десять цифр после +7", vm.state.value.message)
        vm.editForm { it.copy(phone = "", timeFrom = "18") }
        // Clearing the phone passes that check, and a time written without minutes fails the
        // format check.
        vm.book()
        assertEquals("Время — в виде 18:00", vm.state.value.message)
        vm.editForm { it.copy(timeFrom = "9:00") }
        vm.book()
        // The booking succeeds; the form closes and the calendar moves to the booked day's month.
        val booked = vm.state.await { it.say == "Время занято" }
        assertNull(booked.form)
        assertEquals("2031-05", booked.month)

        vm.openForm()
        // A weekly series on weekday 1 that crosses the day booked above, so exactly one of its
        // four dates is busy.
        vm.editForm { it.copy(roomId = "r1", day = "2031-04-28", timeFrom = "10:00", name = "Клуб", every = "week", until = "2031-05-19", weekdays = setOf(1)) }
        vm.book()
        val ask = vm.state.await { it.busyAsk != null }.busyAsk!!
        // busy lists the taken day and free counts the three open ones.
        assertEquals(listOf("2031-05-05") to 3, ask.details.busy to ask.details.free)
        // Dismissing the question keeps the form and its fields.
        vm.dismissBusy()
        assertEquals("Клуб", vm.state.value.form!!.name)
        vm.book()
        vm.state.await { it.busyAsk != null }
        // With skipBusy the three free visits are booked, and the message names the skipped day.
        vm.book(skipBusy = true)
        val done = vm.state.await { it.say?.startsWith("Регулярная") == true }
        assertEquals("Регулярная бронь: посещений 3, каждую неделю. Пропущены занятые: 5 мая", done.say)
    }

    @Test
    fun screenOpensOnRequestsAndSwitchesToTheCalendar() {
        // Screen test on the shared server: it starts on the request list, switches to the
        // calendar tab and opens the booking form from there.
        val pool = signedIn()
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) { SaunaScreen {} }
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ольга Петрова", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Календарь").performClick()
        rule.onNodeWithText("Занять время").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("НА СКОЛЬКО ЧАСОВ")).fetchSemanticsNodes().isNotEmpty() }
    }
}
