/*
 * Tests MoneyViewModel against a fresh PoolServer for each test, plus the sorting and filtering in
 * MoneyState. onOwnServer signs in as admin, calls opened and waits for rows before handing over
 * the view model. Actions such as mark, unmark, sendStatement or assign then post a message and
 * reload the board, and said waits for both. Expected messages are built with money and
 * monthTitle, so they follow the app's own formatting. The last test builds states by hand and
 * needs no server.
 */
package ru.pelvovan.app.ui.admin.sections

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.overpayCase
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.server.PoolServer

/** The money jobs, each on a stand-in server of its own (they change payments, bank rows and prices). */
class MoneyTest {
    /**
     * The first day of the current month as ISO text, yyyy-MM-01; the paid and billed maps are
     * keyed by it, and take(7) gives the yyyy-MM form that some API calls take.
     */
    private val month = LocalDate.now().withDayOfMonth(1).toString()

    /**
     * The server is stopped in finally, so a failed check does not leave it running.
     */
    private fun onOwnServer(block: (MoneyViewModel) -> Unit) {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
            val vm = MoneyViewModel(pool.api)
            vm.opened()
            vm.state.await { !it.loading && it.rows.isNotEmpty() }
            block(vm)
        } finally {
            own.stop()
        }
    }

    /**
     * Reads the current state without waiting.
     */
    private fun MoneyViewModel.row(id: String): MoneyRow = state.value.rows.first { it.athleteId == id }

    /** The state once [text] is said and the reloaded board passes [test]. */
    private fun MoneyViewModel.said(text: String, test: (MoneyState) -> Boolean = { true }) =
        state.await { it.message == text && !it.busy && !it.loading && test(it) }

    /**
     * The same lookup on a given state, for use inside await checks.
     */
    private fun MoneyState.row(id: String): MoneyRow = rows.first { it.athleteId == id }

    @Test
    fun cashIsMarkedAndAnOverlapAskedAndConfirmed() = onOwnServer { vm ->
        val masha = vm.row("a1")
        vm.mark(masha, month, "cash")
        vm.said("${masha.fullName}: ${money(4000)} за ${monthTitle(month)}") { it.row("a1").paid[month]?.method == "cash" }
        vm.clearMessage()
        // A second mark for an already paid month does not pay at once; it sets overlap and waits
        // for confirmation.
        vm.mark(masha, month, "qr")
        val asked = vm.state.await { it.overlap != null }.overlap!!
        assertEquals(4000.0, asked.ask.details.paid, 0.0)
        // Confirming with a blank note records the second payment as well, so the month totals
        // 4000 + 4000 = 8000.
        vm.confirmOverlap("  ")
        vm.said("${masha.fullName}: ${money(4000)} за ${monthTitle(month)}") { it.row("a1").paid[month]?.amount == 8000.0 }
    }

    @Test
    fun oneMarkAndThenTheWholeMonthAreUndone() = onOwnServer { vm ->
        vm.mark(vm.row("a1"), month, "cash")
        vm.state.await { it.row("a1").paid[month] != null && !it.busy }
        vm.mark(vm.row("a2"), month, "qr")
        vm.state.await { it.row("a2").paid[month] != null && !it.busy }
        vm.unmark(vm.row("a1"), month)
        // Only a1's 4000 is taken back, and a2's mark stays.
        vm.said("${vm.row("a1").fullName}: оплата за ${monthTitle(month)} снята (${money(4000)})") { it.row("a1").paid[month] == null }
        vm.unmarkMonth(month)
        // Only a2's 3500 is left, hence one mark worth 3500; the second call below finds nothing
        // to remove.
        vm.said("Снято отметок: 1 на ${money(3500)}") { s -> s.rows.all { it.paid[month] == null } }
        vm.unmarkMonth(month)
        vm.said("Снимать было нечего")
    }

    @Test
    fun statementIsMatchedGuessedAndSteppedThroughByDay() = onOwnServer { vm ->
        val day = LocalDate.now().toString()
        // Four lines in date;amount;purpose form, from which the counts below expect one applied,
        // two left as guesses, one unknown and none seen before.
        val text = "$day;4000;Оплата Морозов Артём\n$day;3500;Иванов плавание\n$day;4000;за Иванова\n$day;100;Кофе\n"
        val file = PickedFile("выписка.csv", "text/csv", text.encodeToByteArray())
        vm.sendStatement(file)
        // Waits until a3's month is paid and today's recognized list holds that one applied line.
        val s = vm.state.await { it.statement != null && it.row("a3").paid[month] != null && it.recognized?.totals?.count == 1 }
        assertEquals(listOf(1, 2, 1, 0), s.statement!!.let { listOf(it.applied, it.pending, it.unknown, it.already) })
        assertEquals(1, s.recognized!!.items.size)
        // A guess taken and a guess turned back to the unmatched list.
        vm.acceptGuess(vm.row("a2"), month, vm.row("a2").pending.getValue(month))
        vm.state.await { it.row("a2").paid[month] != null && !it.busy }
        val wrong = vm.row("a1").pending.getValue(month)
        vm.rejectGuess(wrong)
        vm.said("Платёж вернулся в неопознанные") { st -> st.unmatched.any { it.id == wrong.id } && st.row("a1").pending.isEmpty() }
        // The days: yesterday has nothing; the day ahead is not opened.
        val yesterday = LocalDate.now().minusDays(1).toString()
        vm.recognizedGo(yesterday)
        val before = vm.state.await { it.recognized?.date == yesterday && !it.recognizedLoading }.recognized!!
        assertTrue(before.items.isEmpty())
        vm.recognizedGo(LocalDate.now().plusDays(1).toString())
        // A date ahead is not loaded; only a message is shown.
        vm.said("Это день впереди — из выписки в нём ещё ничего не опознано")
        vm.recognizedGo(day)
        // Today now has two recognized lines: the one applied from the file and the guess accepted
        // above.
        assertEquals(2, vm.state.await { it.recognizedDay == null && !it.recognizedLoading }.recognized!!.totals.count)
        // The same file again: every line was seen.
        vm.sendStatement(file)
        // Resending the same file applies nothing, because all four lines count as already seen.
        assertEquals(4, vm.state.await { it.statement?.already == 4 }.statement!!.already)
    }

    @Test
    fun strangersPaymentIsAssignedOnceThePayerIsConfirmed() = onOwnServer { vm ->
        val fromStranger = vm.state.value.unmatched.first { it.id == "b2" }
        // b2 comes from a payer the board does not know, so assigning it first asks with
        // confirm_payer; declining returns it to unmatched, and confirming records its 3500 for
        // a1.
        vm.assign(fromStranger, vm.row("a1"))
        val ask = vm.state.await { it.assignAsk != null }.assignAsk!!
        assertEquals("confirm_payer", ask.ask.confirm)
        vm.rejectAsked()
        vm.said("Платёж вернулся в неопознанные")
        vm.assign(fromStranger, vm.row("a1"))
        vm.state.await { it.assignAsk != null }
        vm.confirmAssign()
        vm.said("${vm.row("a1").fullName}: платёж записан") { s -> s.unmatched.none { it.id == "b2" } && s.row("a1").paid.values.sumOf { it.amount } == 3500.0 }
    }

    @Test
    fun unmatchedIsDismissed() = onOwnServer { vm ->
        vm.dismiss(vm.state.value.unmatched.first { it.id == "b1" })
        vm.said("Убрано из списка") { s -> s.unmatched.none { it.id == "b1" } }
    }

    @Test
    fun overpaymentGoesToOldDebtsFirstAndTheRestAhead() = onOwnServer { vm ->
        val before = LocalDate.now().minusMonths(1).toString().take(7)
        // Sets last month's receipt for a3 to 600, so an old debt exists.
        runBlocking { vm.api.setReceiptAmount("a3", before, 600) }
        val artem = vm.row("a3")
        // Paying 5000 with over = "debt" splits as 4000 for this month, 600 for last month's debt
        // and 400 ahead; the case then shows 1000 decided and no debt months.
        vm.mark(artem, month, "cash", PayPlan(amount = 5000.0, over = "debt"))
        vm.said("${artem.fullName}: ${money(5000)} за ${monthTitle(month)}. лишнее: " +
            "${money(600)} в долг за ${monthTitle("$before-01")}, ${money(400)} вперёд")
        val case = runBlocking { vm.api.overpayCase("a3", month.take(7)) }
        assertEquals(1000.0, case.decided, 0.0)
        assertTrue(case.debtMonths.isEmpty())
    }

    @Test
    fun shortPaymentFixesTheReceipt() = onOwnServer { vm ->
        val masha = vm.row("a1")
        // Paying 3000 with fixReceipt lowers this month's receipt to 3000, which closes the month.
        vm.mark(masha, month, "qr", PayPlan(amount = 3000.0, fixReceipt = true))
        vm.said("${masha.fullName}: ${money(3000)} за ${monthTitle(month)}. в квитанции за ${monthTitle(month)} ${money(3000)} — месяц закрыт") {
            it.row("a1").billed[month] == 3000.0
        }
    }

    @Test
    fun planPricesAreSavedAndEqualOnesSentOnce() = onOwnServer { vm ->
        vm.savePrices(4200, 3800)
        val saved = "Цены сохранены — они уже на сайте и в продаже абонемента"
        vm.said(saved) { it.plan?.familyPrices == listOf(4200, 3800) && it.row("a2").price == 3800.0 }
        // Equal prices collapse into one entry, so the plan holds only 4500.
        vm.savePrices(4500, 4500)
        vm.said(saved) { it.plan?.familyPrices == listOf(4500) }
    }

    @Test
    fun debtorsComeFirstAndTheServersUnpaidListDecides() {
        // thisMonth is taken from a default state, so the key matches the one MoneyState itself
        // uses.
        val now = MoneyState().thisMonth
        val paid = MoneyRow("a1", "Иванова Маша", paid = mapOf(now to ru.pelvovan.app.data.remote.MoneyCell(4000.0)))
        val owes = MoneyRow("a2", "Иванов Ваня")
        val other = MoneyRow("a3", "Морозов Артём")
        val state = MoneyState(rows = listOf(paid, owes, other))
        // With debtFirst, the rows not paid this month come first in their given order and the
        // paid a1 goes last; the copy below keeps the given order.
        assertEquals(listOf("a2", "a3", "a1"), state.shown.map { it.athleteId })
        assertEquals(listOf("a1", "a2", "a3"), state.copy(debtFirst = false).shown.map { it.athleteId })
        // The query matches part of a name regardless of case.
        assertEquals(listOf("a2"), state.copy(query = "ваня").shown.map { it.athleteId })
        // unpaid follows the server's unpaidNow set, not the paid maps: only a3 is listed although
        // a2 has not paid either, and an empty set gives nothing.
        assertEquals(listOf("a3"), state.copy(unpaidNow = setOf("a3")).unpaid.map { it.athleteId })
        assertNull(state.copy(unpaidNow = emptySet()).unpaid.firstOrNull())
    }
}
