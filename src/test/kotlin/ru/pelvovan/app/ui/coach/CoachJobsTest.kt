/*
 * Drives the coach's view models against a server of the test's own, reached through own. The
 * tests seed rows straight into its database and then check both the view-model state and the
 * stored rows. A typical test creates a session with session, signs in a fresh PoolContainer,
 * calls view-model methods, and waits on the StateFlow with await until a chosen value appears.
 * Offline behaviour comes from pointing the API base property at an unreachable loopback address
 * for one block and restoring it afterwards.
 */
package ru.pelvovan.app.ui.coach

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.API_BASE_PROPERTY
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.local.MarkOutcome
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.app.data.remote.chatBranch
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.server.obj
import ru.pelvovan.server.str
import ru.pelvovan.app.OwnServerClass

/**
 * The coach's jobs through the program's view models against a stand-in server of their own: they change seeded
 * rows others read (a group's capacity, a parent's login, the coach's groups).
 */
class CoachJobsTest : OwnServerClass() {
    /**
     * A getter, so every use reads own.pool.db afresh.
     */
    private val db get() = own.pool.db
    /**
     * Dates are computed in a fixed zone, so "today" does not depend on the machine's default
     * zone.
     */
    private val zone = ZoneId.of("Asia/Novosibirsk")

    /**
     * An ISO date relative to today. If today is 2026-12-17, day(-1) gives "2026-12-16".
     */
    private fun day(days: Long) = LocalDate.now(zone).plusDays(days).toString()

    /** A new session of group g1 (children a1, a3) [days] from today at 17:00. */
    private fun session(days: Long, group: String = "g1"): String = db.table("sessions").add(obj(
        "date" to day(days), "starts_at" to "17:00", "ends_at" to "17:45", "lane" to 1, "capacity" to 10,
        "status" to "planned", "group_id" to group, "group_name" to "Дельфины 7–9",
    )).str("id")!!

    /**
     * Signs in synchronously before returning, so a view model built from the pool starts with a
     * saved session.
     */
    private fun signedIn(role: String = "coach"): PoolContainer = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn(role) } }

    /**
     * The default argument signs in a new pool on each call that passes none.
     */
    private fun coach(pool: PoolContainer = signedIn()) = CoachViewModel(pool.api, pool.session, pool.marks, pool.shifts)

    /**
     * Maps every state through pick, skips nulls and returns the first non-null result. A
     * StateFlow replays its current value, so a value already present returns at once. After ten
     * seconds withTimeout throws and the test fails.
     */
    private fun <S, T> StateFlow<S>.await(pick: (S) -> T?): T =
        runBlocking { withTimeout(10_000) { map(pick).filterNotNull().first() } }

    /**
     * Waits for details of this very id, so details left from a previously opened session do not
     * count.
     */
    private fun CoachViewModel.open(id: String) = run { openSession(id); state.await { it.details?.takeIf { d -> d.session.id == id } } }

    /**
     * Reads the current state without waiting. first throws if the athlete is absent from a loaded
     * roster.
     */
    private fun CoachViewModel.statusOf(athlete: String) = state.value.details?.roster?.first { it.athleteId == athlete }?.status

    /**
     * The finally restores the real base even if the block throws, so later requests reach the
     * server again.
     */
    private fun offline(block: () -> Any?) {
        System.setProperty(API_BASE_PROPERTY, "http://127.0.0.1:9/api/v1/")
        try { block() } finally { System.setProperty(API_BASE_PROPERTY, own.baseUrl) }
    }

    @Test
    fun todayShowsTheShiftAndItsUnmarkedSessionsInTheInbox() {
        // A session from yesterday that nobody has marked yet.
        val id = session(-1)
        val vm = coach()
        vm.state.await { s -> s.sessions.firstOrNull { it.id == id } }
        assertTrue(vm.state.value.unmarkedSessions.any { it.id == id })
        assertTrue(vm.state.value.inboxCount > 0)
    }

    @Test
    fun marksPresentAndAbsentThenMarksAllTheRestPresent() {
        val id = session(-1)
        val vm = coach()
        vm.open(id)
        // a1 is marked missed first. markSessionAll then changes only the rows still booked, so a1
        // keeps missed and a3 becomes attended.
        vm.mark("a1", "missed")
        vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a1" && it.status == "missed" } }
        vm.markSessionAll(id)
        // Waits until no roster row is left in the booked status.
        vm.state.await { s -> s.details?.roster?.takeIf { r -> r.none { it.status == "booked" } } }
        assertEquals("missed", vm.statusOf("a1"))
        assertEquals("attended", vm.statusOf("a3"))
    }

    @Test
    fun markWithoutConnectionWaitsOnThePhoneAndIsSentLater() {
        val id = session(-1)
        val pool = signedIn()
        val vm = coach(pool)
        vm.open(id)
        offline {
            // With the server unreachable, the mark goes to the phone's queue, and exactly one
            // pending mark for this session is awaited.
            vm.mark("a3", "attended")
            vm.state.await { s -> s.pendingMarks.singleOrNull { it.sessionId == id } }
        }
        // The coach's refresh, once the server answers, sends what waited.
        vm.refresh()
        // takeIf turns false into null, so await keeps waiting until the queue is empty.
        vm.state.await { s -> s.pendingMarks.isEmpty().takeIf { it } }
        // The server's booking row proves the mark arrived, not just that the queue emptied.
        assertEquals("attended", db.table("bookings").first { it.str("session_id") == id && it.str("athlete_id") == "a3" }?.str("status"))
    }

    @Test
    fun queuedMarksBelongToTheUserWhoPutThem() = runBlocking {
        val id = session(-1)
        val pool = signedIn()
        // Loads the coach's queue before put, so the queued mark is stored under this user.
        pool.marks.load()
        // Offline, put reports Queued instead of sending.
        offline { runBlocking { assertEquals(MarkOutcome.Queued, pool.marks.put(id, "a1", "Маша", "attended", null)) } }
        // Another user on the same phone does not get the coach's queue.
        pool.signIn("admin")
        pool.marks.load()
        assertTrue(pool.marks.pending.value.isEmpty())
        // The coach signed in again finds it (offline, so it stays queued).
        pool.signIn("coach")
        // Loading stays inside the offline block, so the mark cannot be sent and remains pending.
        // The delay also runs before the base is restored.
        offline { runBlocking { pool.marks.load(); kotlinx.coroutines.delay(300) } }
        assertEquals(listOf(id), pool.marks.pending.value.map { it.sessionId })
    }

    @Test
    fun cancelledSessionTakesNoMarksAndReturnsOnlyWhileAhead() {
        // Three days ahead, so it can be cancelled and later restored.
        val ahead = session(3)
        val vm = coach()
        vm.open(ahead)
        vm.cancelSession("Соревнования в чаше")
        vm.state.await { s -> s.details?.session?.takeIf { it.status == "canceled" } }
        // A mark on a cancelled session is refused with an error and leaves the status booked.
        vm.mark("a1", "attended")
        assertTrue(vm.state.await { it.error }.contains("отменена"))
        assertEquals("booked", vm.statusOf("a1"))
        // Clears the error, otherwise the later await on error would return this old message at
        // once.
        vm.clearMessage()
        vm.restoreSession()
        vm.state.await { s -> s.details?.session?.takeIf { it.status == "planned" } }

        // A session three days past cannot be cancelled. Its status stays planned and the error
        // says so.
        val past = session(-3)
        vm.open(past)
        vm.cancelSession("поздно")
        assertTrue(vm.state.await { it.error }.contains("прошла"))
        assertEquals("planned", vm.state.value.details?.session?.status)
    }

    @Test
    fun movesASessionToAFutureTime() {
        val id = session(2)
        val vm = coach()
        vm.open(id)
        // The !! fails the test if poolInstant cannot build the new time from the date and
        // "18:30".
        vm.moveSession(poolInstant(day(4), "18:30")!!, "чашу заняли")
        // movedFrom being set marks the move. The new date and the reason are then checked.
        val moved = vm.state.await { s -> s.details?.session?.takeIf { it.movedFrom != null } }
        assertEquals(day(4), moved.date)
        assertEquals("чашу заняли", moved.moveReason)
    }

    @Test
    fun handsASessionOverToAFreeCoachWhoAcceptsIt() {
        // Adds a coach u90 with no sessions, so u90 should be listed as free.
        db.users.add(obj("id" to "u90", "phone" to "79000000090", "password" to "coach90", "roles" to listOf("coach"),
            "first_name" to "Олег", "last_name" to "Белов"))
        val id = session(2, "g2")
        val vm = coach()
        vm.open(id)
        // Without a target coach, the call loads free coaches. Throwing on error inside await
        // fails fast instead of waiting out the timeout.
        vm.handOverSession(id)
        vm.state.await { s -> s.error?.let { error(it) } ?: s.freeCoaches.firstOrNull { it.id == "u90" } }
        // With the target u90, the call creates the substitution offer.
        vm.handOverSession(id, "u90")
        vm.state.await { s -> s.error?.let { error(it) } ?: s.substitutions.firstOrNull { it.sessionId == id } }

        val other = TestPool.newPool(base = own.baseUrl)
        // The substitute signs in with the phone and password seeded above, not through signIn's
        // roles.
        runBlocking { other.session.save(other.api.login(LoginRequest("79000000090", "coach90"))) }
        val substitute = coach(other)
        val offer = substitute.state.await { s -> s.myPendingSubstitutions.firstOrNull { it.sessionId == id } }
        substitute.answerSubstitution(offer.id, "accept")
        substitute.state.await { s -> s.substitutions.firstOrNull { it.id == offer.id && it.status == "accepted" } }
        // Once accepted, the session row on the server carries u90 as its coach.
        assertEquals("u90", db.table("sessions")[id]?.str("coach_id"))
    }

    @Test
    fun notifiesParentsOfAbsenteesAndCommentsAndAnnounces() {
        val id = session(-1)
        val vm = coach()
        vm.open(id)
        vm.mark("a1", "missed")
        vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a1" && it.status == "missed" } }
        // Only a1 was marked missed, so exactly one parent is notified.
        vm.notifySessionAbsent(id)
        assertEquals("Родители уведомлены: 1", vm.state.await { it.message })
        vm.clearMessage()
        // The comment is saved on a1's roster row and awaited there.
        vm.comment("a1", "Заболела?")
        vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a1" && it.coachComment == "Заболела?" } }
        vm.announce("Завтра — в 18:00")
        vm.state.await { s -> s.message?.takeIf { it.startsWith("Объявление") } }
        // A stored notification for user u1 with the exact text shows the announcement reached a
        // recipient.
        assertTrue(db.table("notifications").all().any { it.str("user_id") == "u1" && it.str("body") == "Завтра — в 18:00" })
    }

    @Test
    fun awardsGoToThoseWhoCameAndCanBeTakenBack() {
        val id = session(-1)
        val vm = coach()
        vm.open(id)
        // An award for a child not yet marked attended is refused, and the error contains «был».
        vm.giveAward("a3", "medal", "discipline")
        assertTrue(vm.state.await { it.error }.contains("был"))
        vm.clearMessage()
        vm.mark("a3", "attended")
        vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a3" && it.status == "attended" } }
        vm.giveAward("a3", "medal", "discipline")
        // singleOrNull requires exactly one award on a3.
        val award = vm.state.await { s -> s.details?.roster?.first { it.athleteId == "a3" }?.awards?.singleOrNull() }
        vm.removeAward(award)
        vm.state.await { s -> s.details?.roster?.first { it.athleteId == "a3" }?.awards?.isEmpty()?.takeIf { it } }
    }

    @Test
    fun journalShowsTheMonthOfTheGroup() {
        val id = session(-1)
        val vm = coach()
        vm.open(id)
        vm.mark("a1", "attended")
        vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a1" && it.status == "attended" } }
        // take(7) cuts the date to its month: "2026-12-16" becomes "2026-12".
        vm.openJournal("g1", day(-1).take(7))
        // The register is loaded after openJournal has fixed the group and month.
        vm.loadJournal("g1")
        val register = vm.state.await { it.register }
        assertEquals("Дельфины 7–9", register.group?.name)
        assertTrue(register.marks.any { it.sessionId == id && it.athleteId == "a1" && it.status == "attended" })
    }

    @Test
    fun myGroupsShowMembersTakeCapacityAndAMessage() {
        val vm = coach()
        vm.loadGroups()
        val g1 = vm.state.await { s -> s.myGroups.firstOrNull { it.id == "g1" } }
        vm.loadMembers("g1")
        // The members of g1 are exactly a1 and a3.
        assertEquals(setOf("a1", "a3"), vm.state.await { it.groupMembers["g1"] }.map { it.id }.toSet())
        vm.setCapacity("g1", 12)
        vm.state.await { s -> s.myGroups.firstOrNull { it.id == "g1" && it.capacity == 12 } }
        // Sends to the group object awaited earlier. The stored group_chat row proves the message
        // was kept.
        vm.messageGroup(g1, "Купальные шапочки обязательны")
        vm.state.await { it.message }
        assertTrue(db.table("group_chat").all().any { it.str("body") == "Купальные шапочки обязательны" })
    }

    @Test
    fun changesAParentsPhoneAndResetsTheirPassword() = runBlocking {
        val vm = coach()
        vm.loadMembers("g1")
        val artem = vm.state.await { s -> s.groupMembers["g1"]?.firstOrNull { it.id == "a3" } }
        // null means success. The phone is stored as bare digits: "+7 900 000-00-88" becomes
        // "79000000088" on a3's parent u8.
        assertEquals(null, vm.setParentPhone(artem, "+7 900 000-00-88"))
        assertEquals("79000000088", db.users["u8"]?.str("phone"))
        // The temporary password returned to the coach is the one the server stored.
        val temp = vm.resetParentPassword(artem).getOrThrow()
        assertEquals(temp, db.users["u8"]?.str("password"))
        // A parent of a group that is not the coach's is refused.
        db.table("groups").add(obj("id" to "g90", "name" to "Чужая", "coach_id" to "u3", "capacity" to 5))
        db.table("athletes").add(obj("id" to "a90", "parent_id" to "u7", "first_name" to "Ира", "last_name" to "Петрова",
            "groups" to listOf(obj("id" to "g90"))))
        vm.loadMembers("g90")
        val ira = vm.state.await { s -> s.groupMembers["g90"]?.firstOrNull() }
        assertTrue(vm.resetParentPassword(ira).isFailure)
    }

    @Test
    fun remindsParentsOncePerDay() {
        val vm = coach()
        // The first reminder is sent. The same reminder for a2 on the same day is declined and
        // recorded as done today.
        vm.remindParents(listOf(REMIND_PAYMENT), listOf("a2"))
        assertEquals("Напоминание отправлено", vm.state.await { it.message })
        vm.clearMessage()
        vm.remindParents(listOf(REMIND_PAYMENT), listOf("a2"))
        assertEquals("Сегодня уже напоминали", vm.state.await { it.message })
        assertTrue(vm.state.value.remindedToday(REMIND_PAYMENT, "a2"))
    }

    @Test
    fun sendsPhotosToTheGroupRetriesAFailedSendAndRevokes() {
        val id = session(-1)
        val vm = coach()
        val target = MediaTarget("g1", "Дельфины 7–9", id)
        // A 64-byte body holding the values 0 to 63.
        val photo = PickedFile("pool.jpg", "image/jpeg", ByteArray(64) { it.toByte() })
        vm.openMediaSend(target)
        offline {
            // Offline, the send fails and the job stays under jobKey in the Failed state.
            vm.sendMedia(listOf(photo), "Первая тренировка")
            vm.state.await { s -> s.mediaJobs[target.jobKey]?.takeIf { it.state == MediaJobState.Failed } }
        }
        // The retry runs after the base is restored. The post reaches the feed and the job list
        // empties.
        vm.retryMedia(target.jobKey)
        val post = vm.state.await { s -> s.mediaFeed[target.feedKey]?.firstOrNull() }
        assertTrue(vm.state.value.mediaJobs.isEmpty())
        vm.revokeMedia(post)
        vm.state.await { s -> s.mediaFeed[target.feedKey]?.isEmpty()?.takeIf { it } }
        // A revoked post leaves the feed, while its server row is kept with revoked set to true.
        assertEquals("true", db.table("media")[post.id]!!["revoked"].toString())
    }

    @Test
    fun chatsWithAParentInTheChildsBranch() {
        val vm = coach()
        // Opens the chat branch of athlete a1. The last two arguments are null.
        vm.openChatWith("a1", "Маша Иванова", "Дельфины 7–9", null, null)
        vm.sendChat("Маша сегодня молодец")
        vm.state.await { s -> s.chatError?.let { error(it) } ?: s.chatMessages.firstOrNull { it.body == "Маша сегодня молодец" } }
        val parent = signedIn("client")
        // The parent reads the coach branch of a1, where the coach's message is flagged as from
        // staff.
        val page = runBlocking { parent.api.chatBranch("coach", "a1") }
        assertTrue(page.items.any { it.body == "Маша сегодня молодец" && it.fromStaff })
    }

    @Test
    fun reportsAChildWhoStoppedComing() {
        // A new group of coach u2 with one child a91, so earlier marks on other groups do not mix
        // in.
        db.table("groups").add(obj("id" to "g91", "name" to "Вечерняя", "coach_id" to "u2", "capacity" to 6))
        db.table("athletes").add(obj("id" to "a91", "parent_id" to "u8", "first_name" to "Лёва", "last_name" to "Морозов",
            "groups" to listOf(obj("id" to "g91"))))
        val vm = coach()
        // Two past sessions of g91, nine and eight days ago, each marked missed for a91.
        for (d in listOf(-9L, -8L)) {
            val id = session(d, "g91")
            vm.open(id)
            vm.mark("a91", "missed")
            vm.state.await { s -> s.details?.roster?.firstOrNull { it.athleteId == "a91" && it.status == "missed" } }
        }
        vm.loadAbsence()
        vm.state.await { it.absence["a91"] }
        // reportAbsence suspends and returns a Result, so it runs in runBlocking and must succeed.
        assertTrue(runBlocking { vm.reportAbsence("a91", "мама писала — переезжают") }.isSuccess)
        vm.state.await { s -> s.absenceReports.firstOrNull { it.childName.isNotBlank() } }
        // The report on a91 is flagged as made by this coach.
        assertEquals(true, vm.state.await { it.absence["a91"]?.report }.byMe)
    }

    @Test
    fun lanesShowTheDayWithMyGroups() {
        val id = session(5)
        val pool = signedIn()
        val lanes = CoachLanesViewModel(pool.api)
        lanes.show(day(5))
        val data = lanes.state.await { it.data }
        // The session helper starts at 17:00, and its row is flagged as the coach's own.
        assertTrue(data.items.any { it.mine && it.startTime == "17:00" })
        // Uses id, so the created session is not reported as unused.
        assertNotNull(id)
    }

    @Test
    fun calendarIntegrationIssuesALinkAndTakesABusyCalendar() {
        val pool = signedIn()
        val calendar = CoachCalendarViewModel(pool.api)
        calendar.load()
        assertTrue(calendar.state.await { it.data?.link }.url.startsWith("https://"))
        // Adding one calendar address gives exactly one busy calendar.
        calendar.editUrl("https://calendar.example/me.ics")
        calendar.add()
        calendar.state.await { s -> s.data?.busy?.singleOrNull() }
        // Allowing bookings over busy time is awaited as allowOverBusy in the loaded data.
        calendar.setOverBusy(true)
        calendar.state.await { s -> s.data?.takeIf { it.allowOverBusy } }
    }

    @Test
    fun personalTrainingsConnectAndTakeAManualBooking() {
        val pool = signedIn()
        val personal = CoachPersonalViewModel(pool.api)
        personal.connect("zabota-key")
        personal.state.await { s -> s.summary?.takeIf { it.connected } }
        // A manual booking two days ahead appears first in the list, named and flagged manual.
        personal.save(ManualForm(date = day(2), start = "10:00", end = "11:00", name = "Сидоров"))
        val booking = personal.state.await { s -> s.data?.bookings?.firstOrNull() }
        assertEquals("Сидоров", booking.clientName)
        assertTrue(booking.manual)
    }

    @Test
    fun profileGoesToTheAdministratorForApproval() {
        val pool = signedIn()
        val profile = CoachProfileViewModel(pool.api)
        profile.load()
        profile.state.await { it.loaded }
        profile.edit { it.copy(title = "Тренер по плаванию", bio = "Учу детей плавать") }
        profile.submit()
        profile.state.await { s -> s.message?.takeIf { it.startsWith("Анкета отправлена") } }
        // The submitted profile is stored as a request for approval under coach u2.
        assertTrue(db.table("profile_requests").all().any { it.str("coach_id") == "u2" })
    }
}
