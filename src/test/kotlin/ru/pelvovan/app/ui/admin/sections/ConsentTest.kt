/*
 * Checks that a parent's refusal of photo consent, sent with the client's own sign-in, puts
 * children a1 and a2 in the admin's refused tab. The view model exposes page and error directly
 * rather than as a flow, so the test polls every 20 ms until one of them is set. It then checks
 * that the refused total equals the number of items listed.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.data.remote.answerPhotoConsent

class ConsentTest {
    @Test
    fun parentsAnswerMovesTheirChildrenToTheRefusedTab() {
        val parent = TestPool.newPool().also { runBlocking { it.signIn("client") } }
        runBlocking { parent.api.answerPhotoConsent(false) }
        val vm = AdminConsentViewModel(signedIn().api)
        vm.load("refused")
        runBlocking { while (vm.page == null && vm.error == null) delay(20) }
        val names = vm.page!!.items.map { it.athleteId }
        assertTrue(names.containsAll(listOf("a1", "a2")))
        assertEquals(vm.page!!.items.size, vm.page!!.totals!!.refused)
    }
}
