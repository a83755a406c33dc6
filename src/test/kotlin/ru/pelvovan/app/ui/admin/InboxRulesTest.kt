/*
 * Calls the filter functions queueRequests and queueCertificates on small fixed lists, with no
 * server and no UI. The kind filter "all" keeps every request, a request kind keeps only that
 * kind, and QUEUE_CERTS keeps only certificates. The query matches a name regardless of case, or a
 * run of digits from the phone.
 */
package ru.pelvovan.app.ui.admin

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest

/** The rules the inbox rests on: which requests and certificates a queue filter shows. */
class InboxRulesTest {
    private val signup = PoolRequest(id = "r1", kind = "signup", who = "Морозов Артём", authorPhone = "79000000008")
    private val transfer = PoolRequest(id = "r2", kind = "transfer", who = "Иванова Маша", authorPhone = "79000000001")
    private val cert = Certificate(id = "c1", kind = "enterobiasis", athleteName = "Иванова Маша", contactPhone = "79000000001")

    @Test
    fun kindFilterSplitsRequestsFromCertificates() {
        val all = listOf(signup, transfer)
        assertEquals(all, queueRequests(all, "all", ""))
        assertEquals(listOf(signup), queueRequests(all, "signup", ""))
        assertEquals(emptyList<PoolRequest>(), queueRequests(all, QUEUE_CERTS, ""))
        assertEquals(listOf(cert), queueCertificates(listOf(cert), QUEUE_CERTS, ""))
        assertEquals(emptyList<Certificate>(), queueCertificates(listOf(cert), "signup", ""))
    }

    @Test
    fun queryMatchesNameIgnoringCaseOrPhoneDigits() {
        val all = listOf(signup, transfer)
        assertEquals(listOf(transfer), queueRequests(all, "all", "иванова"))
        // "000008" occurs only in the signup author's phone, so the transfer is left out.
        assertEquals(listOf(signup), queueRequests(all, "all", "000008"))
        // Neither the certificate's name nor its phone contains «Морозов», so it is filtered out
        // even under "all".
        assertEquals(emptyList<Certificate>(), queueCertificates(listOf(cert), "all", "Морозов"))
    }
}
