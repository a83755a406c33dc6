/*
 * Drives shared screens against a live PoolServer. Every test starts a PoolServer of its own and
 * stops it in finally. Four tests drive view models directly: they point a TestPool client at
 * own.baseUrl, sometimes seed rows into own.pool.db, call actions and poll with until for the
 * state or the server to show the result. The other two render the whole app through the compose
 * rule and wait for texts before clicking.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.app.data.remote.supportReply
import ru.pelvovan.server.PoolServer
import ru.pelvovan.server.notify
import ru.pelvovan.server.id
import ru.pelvovan.server.obj
import ru.pelvovan.server.str

/**
 * Opted in because waitUntilAtLeastOneExists belongs to the experimental Compose test API.
 */
@OptIn(ExperimentalTestApi::class)
class SharedScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Polls the condition every 20 ms; if it is still false after 10 s, withTimeout throws and the
     * test fails instead of hanging.
     */
    private suspend fun until(what: suspend () -> Boolean) = withTimeout(10_000) { while (!what()) delay(20) }

    @Test
    fun notificationsFeedMarksReadRemovesClearsAndAnswersAReview() = runBlocking {
        val own = PoolServer.start()
        try {
            // Review by u1 with rating 2; its id is linked from the third notification below, so
            // that one can be answered.
            val review = own.pool.db.table("reviews").add(obj("user_id" to "u1", "rating" to 2, "text" to "Холодно"))
            own.pool.notify("u3", "negative_review", "Отзыв", data = mapOf("type" to "negative_review"))
            own.pool.db.table("notifications").add(
                obj("user_id" to "u3", "type" to "negative_review", "title" to "Отзыв 2 из 5", "data" to obj(),
                    "answerable_review_id" to review.id, "read_at" to null),
            )
            val pool = TestPool.newPool(base = own.baseUrl)
            pool.signIn("admin")
            val vm = NotificationsFeedViewModel(pool.api)
            // Waits for the feed to load three items, all three also counted as fresh.
            until { vm.state.value.items.size == 3 && vm.state.value.fresh.size == 3 }
            // Loading the feed is expected to have marked every notification read on the server,
            // even though the view model still lists them as fresh.
            assertTrue(pool.api.notifications().items.all { it.readAt != null })

            val withReview = vm.state.value.items.first { it.answerableReviewId != null }
            vm.openReview(withReview.answerableReviewId!!)
            // openReview loads the review card asynchronously, and sendReply needs the card in
            // place.
            until { vm.state.value.replying?.card != null }
            vm.sendReply("Спасибо, подогреем")
            // replying returning to null is the sign that the reply went through.
            until { vm.state.value.replying == null }
            assertTrue(pool.api.review(withReview.answerableReviewId!!).answered)
            // The reply must notify the review's author, u1 from the seeded review, exactly once.
            assertEquals(1, own.pool.db.table("notifications").find { it.str("user_id") == "u1" && it.str("type") == "review_reply" }.size)

            val first = vm.state.value.items.first()
            vm.remove(first)
            until { pool.api.notifications().items.none { it.id == first.id } }
            // Drops any earlier message, so the wait below can only be satisfied by the message
            // that clear produces.
            vm.clearMessage()
            vm.clear(all = false)
            until { vm.state.value.message != null }
            // Three items minus the one removed leave two, which is the count the clear reports.
            assertEquals("Убрано: 2 сообщения", vm.state.value.message)
            assertTrue(pool.api.notifications().items.isEmpty())
        } finally {
            own.stop()
        }
    }

    @Test
    fun ownSupportThreadSendsWithAFileAndShowsTheAnswer() = runBlocking {
        val own = PoolServer.start()
        try {
            val client = TestPool.newPool(base = own.baseUrl).also { it.signIn("client") }
            val vm = OwnSupportViewModel(client.api)
            vm.ask("Не приходит код", listOf(PickedFile("screen.txt", "text/plain", "код".toByteArray())))
            until { vm.state.value.sent && vm.state.value.feed.isNotEmpty() }
            val asked = vm.state.value.feed.last()
            // The sent question keeps the uploaded file as an attachment and is marked as the
            // client's own.
            assertTrue(asked.attachmentId != null && !asked.fromStaff)
            assertEquals("Вопрос передан в техподдержку", vm.state.value.statusWords)
            val support = TestPool.newPool(base = own.baseUrl).also { it.signIn("support") }
            // Answers the thread of client u1, whom the test takes to be the client signed in
            // above.
            support.api.supportReply("u1", "Проверьте папку «Спам»")
            // Reloads explicitly before waiting for the staff answer to become the last feed
            // entry.
            vm.refresh()
            until { vm.state.value.feed.last().fromStaff }
            assertEquals("Техподдержка ответила", vm.state.value.statusWords)
        } finally {
            own.stop()
        }
    }

    /** Counts the seeded groups, so it runs on its own server: other tests add groups to the shared one. */
    @Test
    fun staffListShowsCoachesWithTheirGroups() {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            runBlocking { pool.signIn("admin") }
            rule.showApp(pool)
            rule.waitUntilAtLeastOneExists(hasText("Тренеры"), 10_000)
            rule.onNodeWithText("Тренеры").performScrollTo().performClick()
            // Matched as a substring of a coach row, so the wait fails unless some coach shows two
            // groups.
            rule.waitUntilAtLeastOneExists(hasText("тренер · 2 группы", substring = true), 10_000)
            rule.onNodeWithText("Пётр Смирнов").assertExists()
        } finally {
            own.stop()
        }
    }

    @Test
    fun teamRoomCarriesMessagesAndClearsOnlyForTheOneWhoClears() = runBlocking {
        val own = PoolServer.start()
        try {
            val coach = TestPool.newPool(base = own.baseUrl).also { it.signIn("coach") }
            val admin = TestPool.newPool(base = own.baseUrl).also { it.signIn("admin") }
            val coachRoom = TeamRoomViewModel(coach.api)
            coachRoom.send("Завтра подменю Ольгу")
            // Sending is asynchronous; sent together with a non-empty list means the message came
            // back from the server.
            until { coachRoom.room.value.sent && coachRoom.room.value.messages.isNotEmpty() }
            assertTrue(coachRoom.room.value.messages.single().mine)
            val adminRoom = TeamRoomViewModel(admin.api)
            adminRoom.load()
            until { adminRoom.room.value.messages.isNotEmpty() }
            val seen = adminRoom.room.value.messages.single()
            assertEquals(Triple("Завтра подменю Ольгу", false, "coach"), Triple(seen.body, seen.mine, seen.authorRole))
            delay(1_100)
            adminRoom.clear()
            until { adminRoom.room.value.cleared }
            adminRoom.load()
            coachRoom.load()
            // Both reloads must finish before comparing, otherwise an empty list could simply be
            // one still loading.
            until { !adminRoom.room.value.loading && !coachRoom.room.value.loading }
            assertTrue(adminRoom.room.value.messages.isEmpty())
            // The coach's copy survives, because clearing hides messages only for the admin who
            // cleared them.
            assertEquals(1, coachRoom.room.value.messages.size)
        } finally {
            own.stop()
        }
    }

    @Test
    fun siteNoticeShowsUntilClosedAndStaysClosed() = runBlocking {
        val own = PoolServer.start()
        try {
            // Empties the announcements, so the notice added next is the only one the view model
            // can show.
            own.pool.db.table("announcements").removeIf { true }
            own.pool.db.table("announcements").add(obj("on_site" to true, "id" to "n1", "version" to "v1", "text" to "Бассейн закрыт 1 января"))
            val pool = TestPool.newPool(base = own.baseUrl)
            val vm = SiteNoticeViewModel(pool.api, pool.session)
            vm.load()
            until { vm.notices.value.isNotEmpty() }
            vm.close(vm.notices.value.single())
            // Checked without waiting: close is expected to drop the notice from the list at once.
            assertTrue(vm.notices.value.isEmpty())
            // Storing the closed version in the session happens later, so it is polled for.
            until { "v1" in pool.session.closedNotices() }
            val again = SiteNoticeViewModel(pool.api, pool.session)
            again.load()
            // An absence cannot be awaited, so the new view model gets half a second to load
            // before its list is checked.
            delay(500)
            assertTrue(again.notices.value.isEmpty())
        } finally {
            own.stop()
        }
    }

    /** Reads the seeded head count and capacity, so it runs on its own server: other tests change the shared one's. */
    @Test
    fun poolInfoListsContactsAndTheGroups() {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            runBlocking { pool.signIn("client") }
            rule.showApp(pool)
            rule.waitUntilAtLeastOneExists(hasText("Бассейн"), 10_000)
            rule.onNodeWithText("Бассейн").performScrollTo().performClick()
            rule.waitUntilAtLeastOneExists(hasText("Дельфины 7–9"), 10_000)
            rule.onNodeWithText("Администратор").assertExists()
            rule.onNodeWithText("2/10").performScrollTo().assertExists()
        } finally {
            own.stop()
        }
    }
}
