/*
 * Tests the coach's add-a-child requests against a server of the test's own. The coach fills the
 * form and sends it. The admin returns the request with a note. The coach then reopens it, fixes
 * it and sends it again, which keeps a single request. A separate test checks the form's rules,
 * and a UI test opens the tile.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.app.ui.common.StartChoice
import ru.pelvovan.app.OwnServerClass

/** The coach's «Добавить ребёнка» on a stand-in server of its own (it adds and returns requests). */
@OptIn(ExperimentalTestApi::class)
class CoachRequestsTest : OwnServerClass() {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Each call signs in a new pool, so the coach and the admin act as separate users on one
     * server.
     */
    private fun signedIn(role: String): PoolContainer = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn(role) } }

    /**
     * Returns the first state that passes test, failing after ten seconds.
     */
    private fun CoachRequestsViewModel.await(test: (CoachRequestsState) -> Boolean) =
        runBlocking { withTimeout(10_000) { state.first(test) } }

    @Test
    fun childIsSentReturnedByTheAdminAndSentAgain() {
        val coach = signedIn("coach")
        val vm = CoachRequestsViewModel(coach.api)
        // The form is opened only after the initial load.
        vm.await { it.loaded }
        vm.openForm(runBlocking { coach.api.groups(1).items.first { it.id == "g1" } })
        vm.edit { it.copy(phone = "9000000001", parentName = "Иванова Анна", lastName = "Иванов", firstName = "Петя", birthDate = "2018-05-01", consent = true) }
        // A parent already in the pool is named in the hint; the start date comes from the group's plan.
        assertEquals("parent", vm.await { it.hint != null }.hint!!.kind)
        vm.await { it.form?.canSend == true }
        vm.send()
        val sent = vm.await { it.sent != null && it.items.isNotEmpty() }
        // A first send is not a resubmission. The child name is last name then first name.
        assertEquals("Иванов Петя" to false, sent.sent!!.childName to sent.sent!!.resubmitted)
        val item = sent.items.single()
        // A pending request cannot be fixed.
        assertEquals("pending" to false, item.status to item.canFix)

        runBlocking { signedIn("admin").api.returnRequest(item.id, "Нужно отчество") }
        // Reloads to see the status the admin set.
        vm.load()
        val returned = vm.await { s -> s.items.any { it.status == "returned" } }.items.single()
        assertTrue(returned.canFix)
        vm.openFix(returned)
        val form = vm.await { it.form?.canSend == true }.form!!
        // The fix form carries the request's id and the admin's note.
        assertEquals(returned.id to "Нужно отчество", form.fixId to form.returnNote)
        vm.edit { it.copy(middleName = "Олегович") }
        vm.send()
        val again = vm.await { s -> s.sent != null && s.items.single().status == "pending" }
        assertTrue(again.sent!!.resubmitted)
        // The resubmission replaces the request rather than adding one, and the name now includes
        // the middle name.
        assertEquals(1 to "Иванов Петя Олегович", again.items.size to again.sent!!.childName)
    }

    @Test
    fun formNeedsEveryFieldTheStartAndConsent() {
        // A start choice marked unsupported still counts as a chosen start.
        val ready = CoachSignupForm(phone = "9000000001", parentName = "Анна", lastName = "Иванов", firstName = "Петя",
            birthDate = "2018-05-01", groupId = "g1", consent = true, start = StartChoice(unsupported = true))
        assertTrue(ready.canSend)
        // The year is read from the birth date.
        assertEquals(2018, ready.year)
        // A prefilled birth year stands for the date; consent is never listed but still needed.
        assertTrue(ready.copy(birthDate = "", birthYear = 2017).missing.isEmpty())
        assertFalse(ready.copy(consent = false).canSend)
        // "900" counts as a missing phone, and a blank first name as a missing name. They are
        // listed in this order.
        assertEquals(listOf("телефон", "фамилия и имя ребёнка"), ready.copy(phone = "900", firstName = " ").missing)
        // A default StartChoice leaves the start date missing.
        assertEquals(listOf("дата начала занятий"), ready.copy(start = StartChoice()).missing)
    }

    @Test
    fun coachTileOpensTheRequests() {
        rule.showApp(signedIn("coach"))
        rule.waitUntilAtLeastOneExists(hasText("Добавить ребёнка"), 10_000)
        rule.onNodeWithText("Добавить ребёнка").performClick()
        // The text explaining that the form is sent as a request to the admin shows that the
        // screen opened.
        rule.waitUntilAtLeastOneExists(hasText("заявкой администратору; ниже — поданные заявки"), 10_000)
    }
}
