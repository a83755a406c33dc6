/*
 * Each test drives AdminViewModel directly, without composing a screen. It then asserts on the
 * model's state and on rows read from the server's database. vm() creates the model and blocks
 * until its first load has filled both summary and me, so every test begins from a loaded state.
 * Each later step is followed by await, because the model's calls finish after they return.
 */
package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.server.PoolServer
import kotlinx.serialization.json.jsonPrimitive

/** The admin's jobs, each from the start, through AdminViewModel against the stand-in server. */
class AdminJobsTest {
    private lateinit var server: PoolServer
    private lateinit var pool: PoolContainer

    // Each job gets its own stand-in server, so what one job changes does not show in another.
    @Before
    fun start() {
        server = PoolServer.start()
        pool = TestPool.newPool(base = server.baseUrl)
        runBlocking { pool.signIn("admin") }
    }

    // The view models are kept in a store and cleared before the server stops, so no load of theirs
    // is left to fail against a stopped server.
    private val models = ViewModelStore()

    @After
    fun stop() {
        models.clear()
        server.stop()
    }

    /**
     * Creating the model through ViewModelProvider on models makes that store its owner, so
     * models.clear() in stop() clears it; the provider returns the same instance for the same
     * class within one test.
     */
    private fun vm() = ViewModelProvider.create(models, viewModelFactory { initializer { AdminViewModel(pool.api) } })[AdminViewModel::class]
        .also { v -> await { v.state.value.summary != null && v.state.value.me != null } }

    /**
     * The condition is checked before each 20 ms sleep, so a condition that already holds returns
     * at once; after 10 seconds check throws IllegalStateException with «timed out».
     */
    private fun await(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The !! turns a missing row into a NullPointerException at the lookup.
     */
    private fun row(table: String, id: String) = server.pool.db.table(table)[id]!!

    @Test
    fun summaryCountsThePool() {
        // The expected counts are those of the data the PoolServer starts with: three athletes,
        // two requests, one pending item and two groups.
        val s = vm().state.value
        assertEquals(3, s.summary!!.athletes)
        assertEquals(2, s.requests.size)
        assertEquals(1, s.pending.size)
        assertEquals(2, s.groups.size)
    }

    @Test
    fun searchFindsTheFamilyAndOpensTheCard() {
        val v = vm()
        // The search must find exactly one family, whose only athlete is a3.
        v.search("Морозов", "any")
        await { v.state.value.clients.size == 1 }
        assertEquals("a3", v.state.value.clients.single().athletes!!.single().id)
        // The card loads after openCard returns, so it is awaited; a1's card must list only group
        // g1, parent u1 and no other family members.
        v.openCard("a1")
        await { v.state.value.card != null }
        val card = v.state.value.card!!
        assertEquals("g1", card.groups.single().id)
        assertEquals("u1", card.parent!!.id)
        assertTrue(card.family.isEmpty())
    }

    @Test
    fun newClientIsCreatedAndItsCardOpens() {
        val v = vm()
        v.openNewClient()
        // editForm applies a transform to the open form; here it fills the fields for a new client
        // and sets consent to true.
        v.editForm { it.copy(year = "2016", child = "Петров Коля", phone = "9001112233", parentName = "Петрова Ира", consent = true) }
        v.saveClient()
        // The card opening on the new child's name shows that the save reached the server; after
        // that the form must be closed (null) and loginPassword must hold the returned password.
        await { v.state.value.card?.athlete?.name == "Петров Коля" }
        assertEquals(null, v.state.value.form)
        assertEquals("123456", v.state.value.loginPassword!!.password)
    }

    @Test
    fun sellingASubscriptionStoresIt() {
        val v = vm()
        v.openCard("a2")
        await { v.state.value.card != null }
        // The model sets sold once the sale is done; the subscription row read from the server
        // must then store months as 3.
        v.sell("a2", "Иванов Ваня", 3, "2026-12-01", "cash")
        await { v.state.value.sold != null }
        // single with a predicate fails if the sale wrote no subscription for a2, or more than
        // one.
        val sub = server.pool.db.table("subscriptions").all().single { it["athlete_id"]!!.jsonPrimitive.content == "a2" }
        assertEquals("3", sub["months"]!!.jsonPrimitive.content)
    }

    @Test
    fun movingToAnotherGroupReloadsTheCard() {
        val v = vm()
        // g2 comes from the groups that vm() already loaded, so enrollAthlete receives the whole
        // group object.
        val g2 = v.state.value.groups.single { it.id == "g2" }
        v.enrollAthlete("a3", g2)
        // The wait succeeds only when a3's reloaded card lists exactly one group and that group is
        // g2, so the move replaced the old group.
        await { v.state.value.card?.groups?.singleOrNull()?.id == "g2" }
    }

    @Test
    fun openGroupShowsMembersAndCapacityChanges() {
        val v = vm()
        v.openGroup(v.state.value.groups.single { it.id == "g1" })
        // The wait needs loading to be over as well as a non-empty list, so an empty list seen
        // during loading does not count as the result.
        await { !v.state.value.groupMembersLoading && v.state.value.groupMembers.isNotEmpty() }
        assertTrue(v.state.value.groupMembers.any { it.id == "a1" })
        // setCapacity acts on the group opened above; copyNotice appearing signals that the save
        // has finished, after which the server row holds 12.
        v.setCapacity(12)
        await { v.state.value.copyNotice != null }
        assertEquals("12", row("groups", "g1")["capacity"]!!.jsonPrimitive.content)
    }

    @Test
    fun newGroupIsSaved() {
        val v = vm()
        v.openNewGroup()
        // The transform sets name, years and a single slot on the open form; saveNewGroup sends
        // it, and the list is awaited for the new name.
        v.editNewGroup { it.copy(name = "Тюлени", years = setOf(2016), slots = listOf(NewSlot(3, "18:00"))) }
        v.saveNewGroup()
        await { v.state.value.groups.any { it.name == "Тюлени" } }
    }

    @Test
    fun inboxDecidesReturnsAndReviews() {
        val v = vm()
        val r2 = v.state.value.requests.single { it.id == "r2" }
        // Approving r2 removes it from requests and sets its server row to approved; r1 is then
        // returned with a note, and the single pending item is reviewed.
        v.decide(r2, true)
        await { v.state.value.requests.none { it.id == "r2" } }
        assertEquals("approved", row("requests", "r2")["status"]!!.jsonPrimitive.content)
        val r1 = v.state.value.requests.single { it.id == "r1" }
        v.returnRequest(r1, "Нет фото")
        await { v.state.value.returned.any { it.id == "r1" } }
        v.review(v.state.value.pending.single(), true)
        await { v.state.value.pending.isEmpty() }
        // Three actions were taken above, and decidedNow must hold one entry for each.
        assertEquals(3, v.state.value.decidedNow.size)
    }

    @Test
    fun archiveIsSearched() {
        val v = vm()
        // The archive is awaited until it loads non-empty, so the empty result after searchArchive
        // must come from the query, not from an unloaded list.
        v.openArchive()
        await { !v.state.value.archiveLoading && v.state.value.archiveCertificates.isNotEmpty() }
        v.setArchiveQuery("нет такого")
        v.searchArchive()
        await { v.state.value.archiveCertificates.isEmpty() }
    }

    @Test
    fun queueStatusSwitchesBetweenLiveQueueAndArchive() {
        val v = vm()
        // A status other than pending switches the model into archive mode and starts a load, so
        // archiveLoading is awaited; switching back to pending leaves archive mode at once, and
        // the assertions read it without waiting.
        v.setQueueStatus("rejected")
        await { !v.state.value.archiveLoading }
        assertTrue(v.state.value.archiveMode)
        assertEquals("rejected", v.state.value.archiveStatus)
        v.setQueueStatus("pending")
        assertEquals(false, v.state.value.archiveMode)
        assertEquals("pending", v.state.value.archiveStatus)
    }
}
