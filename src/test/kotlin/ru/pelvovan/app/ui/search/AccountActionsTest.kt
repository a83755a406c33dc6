package ru.pelvovan.app.ui.search

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.server.PoolServer

/** The login phone change a search hit offers; it moves a seeded login, so it runs on its own server. */
class AccountActionsTest {
    @Test
    fun loginPhoneChangesAndABusyNumberIsRefused() = runBlocking {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { it.signIn("admin") }
            assertEquals("79000000099", pool.api.changeLoginPhone("u8", "79000000099").phone)
            assertEquals("u8", pool.api.login(LoginRequest("79000000099", "123456")).userId)
            val busy = runCatching { pool.api.changeLoginPhone("u8", "79000000002") }
            assertTrue(busy.isFailure)
        } finally {
            own.stop()
        }
    }
}
