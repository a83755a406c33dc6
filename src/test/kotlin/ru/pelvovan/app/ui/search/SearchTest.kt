/*
 * Tests the search client in two ways. SearchViewModel runs against the shared TestPool server,
 * with checks on the results, on the recent search kept in the session and on the feedback rows in
 * the database. The search function runs against a throwaway Ktor server that answers POST with
 * 404, with a check that the request is repeated as GET with the same parameters.
 */
package ru.pelvovan.app.ui.search

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.response.respond
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.routing
import io.ktor.http.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.search
import ru.pelvovan.server.str

class SearchTest {
    private val db get() = TestPool.server.pool.db

    /** Query, a remembered recent search read back by a new screen, and the answer feedback. */
    @Test
    fun queryIsAnsweredRememberedAndReported() = runBlocking {
        val pool = TestPool.newPool().also { it.signIn("admin") }
        val vm = SearchViewModel(pool.api, pool.session, "admin")
        vm.onQuery("пароль Морозов")
        val answer = withTimeout(10_000) { vm.state.first { it.answer != null } }.answer!!
        assertEquals("Морозов Сергей", answer.groups.first { it.kind == "people" }.items.single().title)
        val card = answer.cards.single()
        assertEquals("password_reset", card.rows.single().target.action)
        // Saves the query and reports acted twice; the check below expects only one acted row, so
        // the repeat must not add another.
        vm.rememberQuery()
        vm.acted(card)
        vm.acted(card)
        // The recent search is written to the session asynchronously, so this waits until
        // something is stored.
        withTimeout(10_000) { while (pool.session.recentSearches() == null) kotlinx.coroutines.delay(20) }
        val again = SearchViewModel(pool.api, pool.session, "admin")
        // A new view model is expected to read the saved query back into recent.
        withTimeout(10_000) { again.state.first { it.recent == listOf("пароль Морозов") } }
        withTimeout(10_000) { while (db.table("search_feedback").all().none { it.str("intent") == "password_reset" }) kotlinx.coroutines.delay(20) }
        assertEquals(1, db.table("search_feedback").find { it.str("intent") == "password_reset" && it.str("outcome") == "acted" }.size)
    }

    /** A server without POST search answers 404; the same question goes as GET with its parameters. */
    @Test
    fun searchFallsBackToGetOn404() = runBlocking {
        // Port 0 lets the system choose a free port, which is read back after the server starts.
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/api/v1/search") { call.respond(HttpStatusCode.NotFound) }
                get("/api/v1/search") {
                    val p = call.request.queryParameters
                    // Echoes q, only and limit into the JSON body, so the assertions can see what
                    // the client sent.
                    call.respondText("""{"q":"${p["q"]}","groups":[{"kind":"${p["only"]}","items":[{"title":"limit ${p["limit"]}"}]}]}""", ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        try {
            val port = server.engine.resolvedConnectors().first().port
            val pool = TestPool.newPool(base = "http://127.0.0.1:$port/api/v1/")
            val answer = search(pool.api, "касса", limit = 20, deep = "tab")
            assertEquals("касса", answer.q)
            // The kind echoes the only parameter, so deep = "tab" travelled as only=tab.
            assertEquals("tab", answer.groups.single().kind)
            assertTrue(answer.groups.single().items.single().title == "limit 20")
        } finally {
            // Stops with no grace period and at most one second for shutdown.
            server.stop(0, 1000)
        }
    }
}
