package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.server.PoolServer

/** A program container signed in as the seeded [role]. */
internal fun signedIn(role: String = "admin"): PoolContainer = TestPool.newPool().also { runBlocking { it.signIn(role) } }

/** The first state that passes [test], waiting up to ten seconds. */
internal fun <T> StateFlow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(test) } }

/** A stand-in server of the test's own with the admin signed in, and a store for the test's view models. */
open class OwnServerTest {
    lateinit var own: PoolServer
    lateinit var pool: PoolContainer
    val models = ViewModelStore()

    @Before
    fun start() {
        own = PoolServer.start()
        pool = TestPool.newPool(base = own.baseUrl)
        runBlocking { pool.signIn("admin") }
    }

    @After
    fun stop() {
        models.clear()
        own.stop()
    }
}
