package ru.pelvovan.app.ui.admin.sections

import org.junit.Assert.assertEquals
import org.junit.Test

class AttentionTest {
    @Test
    fun callListShowsTheUnrenewedAndHandledLeavesIt() {
        val vm = AttentionViewModel(signedIn().api)
        val loaded = vm.state.await { it.data != null }
        val first = loaded.data!!.expired.first()
        vm.handled("expired", listOf(first.athleteId))
        val after = vm.state.await { s -> s.data!!.expired.none { it.athleteId == first.athleteId } }
        assertEquals("Убрали из списка", after.info)
    }

    @Test
    fun broadcastCountsTheFamiliesItReached() {
        val vm = AttentionViewModel(signedIn().api)
        vm.state.await { it.data != null }
        // Маша и Ваня — одна семья, Артём — другая.
        vm.broadcast(listOf("a1", "a2", "a3"), "  Завтра бассейн закрыт  ")
        assertEquals("Отправлено: 2 получателям", vm.state.await { it.info != null }.info)
    }
}
