/*
 * Covers start-up and sign-in. UI tests show PoolApp on a fresh container and type through
 * typeLogin. Other tests drive AuthViewModel or the container's API and session directly. Tests
 * that need a short token lifetime or change seeded data start a PoolServer of their own and stop
 * it afterwards. Session persistence is checked across processes: the test writes a session file,
 * then runs SessionProbe in a child JVM on that path and reads its printed output.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.auth.AuthViewModel
import ru.pelvovan.server.PoolServer

@OptIn(ExperimentalTestApi::class)
class StartTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Fields are found by their label text, and Войти is clicked only after both are filled.
     */
    private fun typeLogin(phone: String, password: String) {
        rule.onNodeWithText("Телефон").performTextInput(phone)
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText("Войти").performClick()
    }

    @Test
    fun startShowsLoginAndSignsInToTheRoleHome() {
        rule.showApp(TestPool.newPool())
        rule.onNodeWithText("Вход по номеру телефона").assertExists()
        val (phone, password) = TestPool.logins.getValue("coach")
        typeLogin(phone, password)
        rule.waitUntilAtLeastOneExists(hasText("Тренер"), 10_000)
    }

    @Test
    fun signOutThenSignInAsAnotherRoleOpensItsHome() {
        rule.showApp(TestPool.newPool())
        TestPool.logins.getValue("coach").let { (phone, password) -> typeLogin(phone, password) }
        rule.waitUntilAtLeastOneExists(hasText("Профиль"), 10_000)
        rule.onNodeWithText("Профиль").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Выйти из приложения"), 10_000)
        // The sign-out button opens a confirmation, and Выйти confirms it.
        rule.onNodeWithText("Выйти из приложения").performScrollTo().performClick()
        rule.onNodeWithText("Выйти").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Вход по номеру телефона"), 10_000)
        TestPool.logins.getValue("admin").let { (phone, password) -> typeLogin(phone, password) }
        rule.waitUntilAtLeastOneExists(hasText("Администратор"), 10_000)
    }

    @Test
    fun everySeededRoleSignsInWithItsRole() = runBlocking {
        for ((role, login) in TestPool.logins) {
            // A fresh container per role keeps one role's session from leaking into the next.
            val pool = TestPool.newPool()
            val vm = AuthViewModel(pool.api, pool.session)
            vm.onPhone(login.first)
            vm.onPassword(login.second)
            var done = false
            vm.login { done = true }
            // The loop ends on success or on an error. The error then becomes the assertion
            // message, so a failed login reports why.
            while (!done && vm.state.value.error == null) kotlinx.coroutines.delay(20)
            assertEquals(vm.state.value.error, role, pool.session.role())
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        rule.showApp(TestPool.newPool())
        typeLogin(TestPool.logins.getValue("client").first, "wrong")
        rule.waitUntilAtLeastOneExists(hasText("Неверный номер телефона или пароль"), 10_000)
    }

    @Test
    fun emptyPhoneIsCheckedByTheForm() {
        val pool = TestPool.newPool()
        rule.showApp(pool)
        rule.onNodeWithText("Пароль").performTextInput("client1")
        rule.onNodeWithText("Войти").performClick()
        rule.onNodeWithText("Введите номер полностью").assertExists()
        // The form's check stops the login, so the session never becomes signed in.
        assertFalse(runBlocking { pool.session.signedIn.first() })
    }

    @Test
    fun sessionSurvivesARestart() {
        // Deleting the new temp file leaves a unique path with no file on it, which the session
        // store then creates.
        val store = File.createTempFile("pool", ".preferences_pb").also { it.delete() }
        runBlocking { TestPool.newPool(store.path).signIn("support") }
        // A new process reads the same file, as the program does after a restart.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM reuses this JVM's java binary and class path, so it loads the same
        // SessionStore.
        val probe = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SessionProbe::class.java.name, store.path)
            .redirectErrorStream(true).start()
        val out = probe.inputStream.bufferedReader().readText()
        probe.waitFor()
        // The whole child output is the failure message. Only its last word must be the stored
        // role.
        assertTrue(out, out.trim().endsWith("support"))
    }

    @Test
    fun expiredAccessIsRefreshedOnceAndARejectedRefreshSignsOut() = runBlocking {
        val shortLived = PoolServer.start(accessTtl = Duration.ofSeconds(1))
        try {
            val pool = TestPool.newPool(base = shortLived.baseUrl)
            pool.signIn("admin")
            val first = pool.session.access()
            // Sleeping 1.2 s lets the 1 s access token expire.
            Thread.sleep(1_200)
            assertEquals("admin", pool.api.me().role)
            // me() still answers as admin and the access token has changed, so the client
            // refreshed it.
            assertNotEquals(first, pool.session.access())
            pool.session.setTokens("stale", "revoked")
            // The tokens can no longer be used, so this call may throw. Only the sign-out it
            // causes is checked.
            runCatching { pool.api.me() }
            assertFalse(pool.session.signedIn.first())
        } finally {
            shortLived.stop()
        }
    }

    @Test
    fun forgotPasswordSendsTheRequestAndShowsTheAnswer() {
        // Its own server: a sent temporary password replaces the seeded one.
        val own = PoolServer.start()
        rule.showApp(TestPool.newPool(base = own.baseUrl))
        rule.onNodeWithText("Забыли пароль?").performClick()
        // The dialog adds a second Телефон field, and onLast picks the dialog's one rather than
        // the login form's.
        rule.onAllNodesWithText("Телефон").onLast().performTextInput(TestPool.logins.getValue("client").first)
        rule.onNodeWithText("Почта").performTextInput("anna@example.com")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Временный пароль", substring = true), 10_000)
        own.stop()
    }
}

/** Run in a child JVM by [StartTest.sessionSurvivesARestart]: prints the stored role. */
object SessionProbe {
    /**
     * JvmStatic makes main a static method, so the child JVM can start this object by class name.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val session = ru.pelvovan.app.data.remote.SessionStore(args[0])
        // The role is printed only when an access token was restored from the file.
        println(runBlocking { if (session.access() != null) session.role() else "signed out" })
        // exitProcess ends the child JVM right after printing, so the parent's readText and
        // waitFor return.
        kotlin.system.exitProcess(0)
    }
}
