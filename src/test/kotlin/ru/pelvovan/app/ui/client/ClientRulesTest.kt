/*
 * Checks client rules as pure functions, with no server or UI. The rules are the window for
 * sending a late or absent warning, the inbox items an athlete's certificate produces, who may fix
 * a returned request, and Russian name endings. Each test builds a small ClientState around one
 * athlete and varies a single field through copy.
 */
package ru.pelvovan.app.ui.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.PoolRequest

/** The rules the client's jobs rest on: the inbox, who may fix a request, late-warning windows, names. */
class ClientRulesTest {
    /**
     * With no certificate date set, this athlete yields CertMissing. Its id a1 is the athleteId
     * the request tests use.
     */
    private val masha = Athlete("a1", "Маша", lastName = "Иванова")

    @Test
    fun `late warning opens three hours before the start and closes fifteen minutes after it`() {
        // Start is 10:00Z. 06:59 is three hours and one minute early and is refused, while 07:00
        // is accepted. 10:15 is accepted and 10:16 refused, so both ends of the window count at
        // minute precision.
        val start = "2026-12-17T10:00:00Z"
        assertFalse(canWarnLate(start, "2026-12-17T06:59:00Z"))
        assertTrue(canWarnLate(start, "2026-12-17T07:00:00Z"))
        assertTrue(canWarnLate(start, "2026-12-17T10:15:00Z"))
        assertFalse(canWarnLate(start, "2026-12-17T10:16:00Z"))
        // An absence warning is allowed up to one minute before the start and refused from the
        // start itself.
        assertTrue(canWarnAbsent(start, "2026-12-17T09:59:00Z"))
        assertFalse(canWarnAbsent(start, "2026-12-17T10:00:00Z"))
        // The server sends pool time with its offset: 17:00+07:00 is 10:00Z.
        assertTrue(canWarnLate("2026-12-17T17:00:00+07:00", "2026-12-17T09:30:00.250Z"))
    }

    @Test
    fun `inbox asks for a missing or expiring certificate but not for a valid one or a clearance-free child`() {
        // Reduces the inbox of a one-athlete state to its item kinds, so each assertion compares
        // only kinds.
        fun kinds(a: Athlete) = inboxItems(ClientState(athletes = listOf(a))).map { it.kind }
        assertEquals(listOf(InboxKind.CertMissing), kinds(masha))
        // A certificate ending in 3 days counts as expiring, while one ending in 60 days produces
        // nothing.
        assertEquals(listOf(InboxKind.CertExpiring), kinds(masha.copy(certValidTo = shiftDays(today(), 3))))
        assertEquals(emptyList<InboxKind>(), kinds(masha.copy(certValidTo = shiftDays(today(), 60))))
        // With certRequired false and a valid certificate, nothing is asked.
        assertEquals(emptyList<InboxKind>(), kinds(masha.copy(certRequired = false, certValidTo = shiftDays(today(), 60))))
    }

    @Test
    fun `only a returned request of the main parent can be fixed`() {
        val returned = PoolRequest("r1", kind = "signup", athleteId = "a1", status = "returned")
        val state = ClientState(athletes = listOf(masha), requests = listOf(returned))
        // The !! fails the test at once if returnedOf finds no returned request for a1.
        val item = returnedOf(state, "a1")!!
        assertTrue(canFixReturned(state, masha, item))
        // The same request copied to a "guardian" parent role may not be fixed.
        assertFalse(canFixReturned(state, masha.copy(parentRole = "guardian"), item))
        // A request that is only pending is not reported as returned.
        assertEquals(null, returnedOf(state.copy(requests = listOf(returned.copy(status = "pending"))), "a1"))
        // The hint text names the main parent at its end.
        assertTrue(returnedFixer(masha.copy(mainParent = "Анна"), item).endsWith("— Анна."))
    }

    @Test
    fun `names decline for the invite and make-up texts`() {
        // Accusative: final а becomes у, a consonant gains а, and final й becomes я.
        assertEquals("Машу", nameAccusative("Маша"))
        assertEquals("Петра", nameAccusative("Петр"))
        assertEquals("Андрея", nameAccusative("Андрей"))
        // Genitive: final а becomes и, also after г, and a consonant gains а.
        assertEquals("Маши", nameGenitive("Маша"))
        assertEquals("Ольги", nameGenitive("Ольга"))
        assertEquals("Ивана", nameGenitive("Иван"))
    }
}
