package ru.pelvovan.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.junit.AfterClass
import java.nio.file.Files
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.server.PoolServer

/** Shared by the tests: the stand-in server, started once in this JVM, and seeded logins. */
object TestPool {
    val server: PoolServer by lazy { PoolServer.start() }

    /** Role → (phone digits as typed, password) from stubs/server/seed.json. */
    val logins = mapOf(
        "client" to ("9000000001" to "client1"),
        "coach" to ("9000000002" to "coach2"),
        "admin" to ("9000000003" to "admin3"),
        "owner" to ("9000000004" to "owner4"),
        "accountant" to ("9000000005" to "account5"),
        "support" to ("9000000006" to "support6"),
        "editor" to ("9000000007" to "editor7"),
    )

    /** A new program container on a fresh session file, pointed at the stand-in server. */
    fun newPool(
        storePath: String = Files.createTempDirectory("pool").resolve("session.preferences_pb").toString(),
        base: String = server.baseUrl,
    ): PoolContainer {
        System.setProperty(API_BASE_PROPERTY, base)
        return PoolContainer(storePath)
    }

    /** Signs [role]'s seeded user in through the program's API client and keeps the tokens. */
    suspend fun PoolContainer.signIn(role: String) {
        val (phone, password) = logins.getValue(role)
        session.save(api.login(LoginRequest("7$phone", password)))
    }
}

/** Shows the program as the start does: [pool] as [LocalPool] and the view-model store. */
fun ComposeContentTestRule.showApp(pool: PoolContainer) = setContent {
    CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
        PoolApp()
    }
}

/**
 * A test class whose jobs change seeded rows others read: [own] is a stand-in server of its own, stopped after the class
 * (each test class runs in a JVM of its own), and the shared server's address is put back.
 */
open class OwnServerClass {
    companion object {
        val own by lazy { PoolServer.start() }

        @JvmStatic @AfterClass
        fun stopOwnServer() {
            own.stop()
            System.setProperty(API_BASE_PROPERTY, TestPool.server.baseUrl)
        }
    }
}
