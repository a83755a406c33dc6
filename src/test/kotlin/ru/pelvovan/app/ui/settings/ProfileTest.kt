/*
 * Covers the settings screen through pure helpers for role switching and e-mail checks, through
 * SettingsViewModel actions, and through full-app flows rendered by the compose rule. The view
 * model tests call an action, poll the state with until, then confirm the result through the API,
 * for example by logging in with the old and the new password. Tests that change a login, a
 * profile or the server's reachability start their own PoolServer.
 */
package ru.pelvovan.app.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.local.MarkOutcome
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.app.showApp
import ru.pelvovan.server.PoolServer

@OptIn(ExperimentalTestApi::class)
class ProfileTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Polls the plain predicate every 20 ms for up to 10 s; a timeout throws and fails the test.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(20) }

    private fun model(pool: PoolContainer) = SettingsViewModel(pool.api, pool.session, pool.marks)

    /**
     * Waits for the home screen's Профиль tile, opens it and waits until the profile shows its
     * logout button.
     */
    private fun openProfile() {
        rule.waitUntilAtLeastOneExists(hasText("Профиль"), 10_000)
        rule.onNodeWithText("Профиль").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Выйти из приложения"), 10_000)
    }

    @Test
    fun rolesForTheSwitcherAndTheirTitles() {
        // The expected lists leave admin out when owner is held and order the roles differently
        // from the input.
        assertEquals(listOf("owner", "coach"), switchableRoles(listOf("coach", "admin", "owner")))
        assertEquals(listOf("admin", "client"), switchableRoles(listOf("client", "admin")))
        assertEquals(listOf("client"), switchableRoles(listOf("client")))
        // The owner is expected to carry the admin's title, and guardian the client's.
        assertEquals("Администратор", roleTitle("owner"))
        assertEquals("Клиент", roleTitle("guardian"))
        // A blank field counts as valid, while an address with no dot after @ does not.
        assertTrue(emailLooksValid("  ") && emailLooksValid("a@b.ru") && !emailLooksValid("a@b"))
    }

    @Test
    fun profileEditSavesNameAndEmail() = runBlocking {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            pool.signIn("accountant")
            val vm = model(pool)
            vm.refresh()
            until { vm.state.value.me != null }
            vm.saveProfile("Орлова", "Мария", "maria@example.com")
            until { vm.state.value.message != null }
            assertEquals("Сохранено", vm.state.value.message)
            val me = pool.api.me()
            // Read back from the server, so the save must have reached it and not only the local
            // state.
            assertEquals("Мария" to "maria@example.com", me.firstName to me.email)
        } finally {
            own.stop()
        }
    }

    @Test
    fun changedPasswordReplacesTheOldOne() = runBlocking {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            pool.signIn("editor")
            val vm = model(pool)
            vm.changePassword("wrong", "newpass")
            // busy clearing means the failed attempt has finished and its error has been set.
            until { !vm.state.value.busy }
            assertNotNull(vm.state.value.passwordError)
            vm.changePassword("editor7", "newpass")
            until { vm.state.value.passwordChanged }
            assertTrue(runCatching { pool.api.login(LoginRequest("79000000007", "newpass")) }.isSuccess)
            // The old password must stop working once the new one is in place.
            assertTrue(runCatching { pool.api.login(LoginRequest("79000000007", "editor7")) }.isFailure)
        } finally {
            own.stop()
        }
    }

    @Test
    fun switchingRoleShowsThatRolesHome() {
        val pool = TestPool.newPool()
        runBlocking { pool.signIn("coach") }
        rule.showApp(pool)
        openProfile()
        rule.onNodeWithText("Клиент").performClick()
        // The role lives in the session, so the poll blocks on the suspend call.
        rule.waitUntil(10_000) { runBlocking { pool.session.role() } == "client" }
        rule.waitUntilAtLeastOneExists(hasText("Бассейн"), 10_000)
        rule.onNodeWithText("Клиент").assertExists()
    }

    @Test
    fun logoutWarnsOfUnsentMarksAndReturnsToLogin() {
        // No finally here, because the server is stopped on purpose partway through the test.
        val own = PoolServer.start()
        val pool = TestPool.newPool(base = own.baseUrl)
        runBlocking { pool.signIn("coach") }
        rule.showApp(pool)
        openProfile()
        // No connection: the mark stays on the phone.
        own.stop()
        val outcome = runBlocking { pool.marks.put("s1", "a1", "Маша", "attended", null) }
        // With the server down, the mark is queued on the device instead of being sent.
        assertEquals(MarkOutcome.Queued, outcome)
        rule.onNodeWithText("Выйти из приложения").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("1 отметка не ушла", substring = true), 10_000)
        rule.onNodeWithText("Выйти").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Вход по номеру телефона"), 10_000)
        assertFalse(runBlocking { pool.session.signedIn.first() })
        // Logging out also empties the queue, dropping the unsent mark.
        assertTrue(pool.marks.pending.value.isEmpty())
    }

    @Test
    fun clientDeletesTheAccountWithThePassword() = runBlocking {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            pool.signIn("client")
            val vm = model(pool)
            vm.openDeletion()
            until { vm.state.value.deletion != null }
            // The deletion info is expected to allow this account to delete itself.
            assertTrue(vm.state.value.deletion!!.canDelete)
            vm.deleteAccount("client1")
            // eraseAt being set means the server accepted the deletion with the given password.
            until { vm.state.value.eraseAt != null }
            var out = false
            vm.finishDeletion { out = true }
            // finishDeletion reports through its callback, so the flag is polled.
            until { out }
            assertFalse(pool.session.signedIn.first())
            assertTrue(runCatching { pool.api.login(LoginRequest("79000000001", "client1")) }.isFailure)
        } finally {
            own.stop()
        }
    }

    @Test
    fun poolIssuedPasswordBannerLeadsToTheProfile() {
        // A client that is not signed in starts at the login screen.
        rule.showApp(TestPool.newPool())
        rule.onNodeWithText("Телефон").performTextInput("9000000008")
        rule.onNodeWithText("Пароль").performTextInput("123456")
        rule.onNodeWithText("Войти").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Открыть профиль"), 10_000)
        // This account is expected to still hold the password issued by the pool, which raises the
        // banner.
        rule.onNodeWithText("Стоит пароль, выданный бассейном", substring = true).assertExists()
        rule.onNodeWithText("Открыть профиль").performClick()
        rule.waitUntilAtLeastOneExists(hasText("стоит выданный по умолчанию"), 10_000)
    }
}
