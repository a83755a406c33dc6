/*
 * Covers ReceiptsViewModel, the lists and search that ReceiptsState derives, and
 * AdminReceiptsScreen, with pool, models and own supplied by OwnServerTest. Most tests get the
 * model through vm(), which waits for the three seeded rows, then run an action and read its
 * result with said. said waits until busy is off, returns the message and clears it, so the next
 * action's message cannot be mistaken for this one.
 * rowsSplitByReceiptAndPaymentAndSearchFoldsNames builds states by hand and needs no server.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.NewRequest
import ru.pelvovan.app.data.remote.RequestPayload
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.DisputeAgreement

/** «Квитанции»: each job on a stand-in server of its own (they issue receipts and change amounts). */
@OptIn(ExperimentalTestApi::class)
class ReceiptsTest : OwnServerTest() {
    @get:Rule
    val rule = createComposeRule()


    /**
     * The model lives in models, so the screen and a later vm() call share it. Refresh blocks
     * until loading ends with exactly three rows.
     */
    private fun vm() = ViewModelProvider.create(models, viewModelFactory { initializer { ReceiptsViewModel(pool.api) } })[ReceiptsViewModel::class]
        .also { it.refresh(); it.state.await { s -> !s.loading && s.items.size == 3 } }

    /** The message the last action left, then cleared for the next one. */
    private fun ReceiptsViewModel.said(): String = state.await { it.message != null && !it.busy }.message!!.also { clearMessage() }

    /**
     * Reads the current state without waiting; first throws if no row has that athlete.
     */
    private fun ReceiptsViewModel.row(athleteId: String) = state.value.items.first { it.athleteId == athleteId }

    @Test
    fun monthsReceiptsAreIssuedOneByOneAndAllAtOnce() {
        val vm = vm()
        val vanya = vm.row("a2")
        // a2 starts without a receipt, so issuing one creates it.
        assertEquals(null, vanya.id)
        vm.issueOne(vanya)
        assertEquals("${vanya.fullName}: квитанция выставлена", vm.said())
        vm.state.await { vm.row("a2").id != null }
        vm.issueOne(vm.row("a2"))
        // Once the row has an id, issuing again resends the receipt instead of creating one.
        assertEquals("${vanya.fullName}: квитанция отправлена ещё раз", vm.said())
        vm.issueAll()
        assertTrue(vm.said().startsWith("Разослано квитанций: "))
        vm.state.await { it.issued.size == 3 }
        vm.issueAll()
        // After all three receipts are issued, a second issueAll finds nothing left to send.
        assertEquals("Все квитанции за этот месяц уже разосланы", vm.said())
    }

    @Test
    fun autoIssueIsPausedAndResumed() {
        val vm = vm()
        assertEquals(true, vm.state.value.auto?.enabled)
        vm.setAuto(false)
        assertEquals("Выставление квитанций приостановлено", vm.said())
        // The message alone is not enough; autoPaused must also turn true.
        assertTrue(vm.state.await { it.autoPaused }.autoPaused)
        vm.setAuto(true)
        assertEquals("Выставление квитанций возобновлено", vm.said())
    }

    @Test
    fun amountIsSetInTheReceipt() {
        val vm = vm()
        vm.setAmount(vm.row("a1"), 4500)
        assertTrue(vm.said().endsWith(" — родителю ушла новая"))
        // The amount comes back in the row as the string "4500".
        vm.state.await { vm.row("a1").amount == "4500" }
    }

    @Test
    fun disputeIsAgreedAtANewAmountOrRejected() = runBlocking {
        // The default ReceiptsState supplies the month the disputes refer to.
        val month = ReceiptsState().month
        val client = TestPool.newPool(base = own.baseUrl).also { it.signIn("client") }
        repeat(2) {
            val created = client.api.createRequest(
                NewRequest(kind = "receipt_dispute", athleteId = "a1", comment = "Мы болели", payload = RequestPayload(period = month, amount = "4000")),
            )
            // Creates and submits two disputes for a1, each asking for 4000.
            client.api.submitRequest(created.id)
        }
        val vm = vm()
        val (first, second) = vm.state.await { it.disputes.size == 2 }.disputes
        vm.approveDispute(first, DisputeAgreement(amount = 3500))
        assertTrue(vm.said().startsWith("Согласовано: "))
        // Agreeing on 3500 leaves one dispute, and a1's amount must become "3500".
        vm.state.await { it.disputes.size == 1 && vm.row("a1").amount == "3500" }
        // A blank reason is accepted and still yields the client-facing message.
        vm.rejectDispute(second, " ")
        assertEquals("Оспаривание отклонено, клиент увидит ответ", vm.said())
        vm.state.await { it.disputes.isEmpty() }
        // runBlocking returns its last expression, and the test must return Unit.
        Unit
    }

    @Test
    fun receiptAndTheNewOnesPackOpenAsPdf() {
        val vm = vm()
        vm.issueAll()
        vm.said()
        vm.openReceipt(vm.row("a1"))
        val one = vm.state.await { it.viewing?.bytes != null }.viewing!!
        assertEquals("application/pdf", one.mime)
        assertTrue(one.bytes!!.decodeToString().startsWith("%PDF"))
        // Closing the first file clears viewing, so the next wait sees the pack's bytes and not
        // the single receipt's.
        vm.closeFile()
        // All three issued receipts count as fresh before the pack is opened.
        vm.state.await { it.fresh.size == 3 }
        vm.openPack(true, 1)
        vm.state.await { it.viewing?.bytes != null }
        // The pack prints the new receipts, so none is new after it.
        vm.state.await { it.fresh.isEmpty() && it.issued.size == 3 }
    }

    @Test
    fun rowsSplitByReceiptAndPaymentAndSearchFoldsNames() {
        val issued = MoneyReceipt(id = "r", athleteId = "1", athleteName = "Ёлкина Аня", accountNo = 12345)
        val paid = MoneyReceipt(athleteId = "2", athleteName = "Петров Пётр", athleteMiddleName = "Иванович", groupName = "Дельфины", paid = 100.0)
        val unpaid = MoneyReceipt(athleteId = "3", athleteName = "Сидоров Олег", paid = 0.0)
        val early = MoneyReceipt(athleteId = "4", athleteName = "Новиков Лев", paid = 50.0, beforeStart = true)
        val s = ReceiptsState(items = listOf(issued, paid, unpaid, early))
        // issued is the only row with a receipt id. paid has money but no receipt, unpaid has 0.0,
        // and early is marked beforeStart, so each lands in its own list.
        assertEquals(listOf(issued), s.issued)
        assertEquals(listOf(paid), s.paidNoReceipt)
        assertEquals(listOf(unpaid), s.waiting)
        assertEquals(listOf(early), s.beforeStart)
        // Spaces around the query are trimmed, case is ignored, and ё matches е, so " елкина "
        // finds Ёлкина.
        assertEquals(listOf(issued), s.copy(query = " елкина ").shown)
        assertEquals(listOf(paid), s.copy(query = "пётр иванович").shown)
        // Each word may match the last name, first name, middle name or group, and "петр" matches
        // Пётр.
        assertEquals(listOf(paid), s.copy(query = "петров петр дельфины").shown)
        assertEquals(listOf(issued), s.copy(query = "12345").shown)
        // The account number matches alone or after the "л/с " prefix.
        assertEquals(listOf(issued), s.copy(query = "л/с 12345").shown)
    }

    @Test
    fun screenListsTheMonthAndIssuesToAll() {
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminReceiptsScreen(AdminViewModel(pool.api)) {}
            }
        }
        // Waits up to 10 s for a seeded last name to appear before pressing the issue-all button.
        rule.waitUntilAtLeastOneExists(hasText("Морозов", substring = true), 10_000)
        rule.onNodeWithText("Выставить всем").performClick()
        // The screen must show the issue-all message once the receipts go out.
        rule.waitUntilAtLeastOneExists(hasText("Разослано квитанций: ", substring = true), 10_000)
    }
}
