// Stand-in for the pool's API server: start, stop and the `main` entry.
package ru.pelvovan.server

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/** Settings: system properties, each with a default. */
object Settings {
    val port get() = System.getProperty("pool.server.port")?.toIntOrNull() ?: 3100
    val seed get() = System.getProperty("pool.server.seed") ?: "stubs/server/seed.json"
    val accessTtl: Duration get() =
        Duration.ofSeconds(System.getProperty("pool.server.accessTtlSeconds")?.toLongOrNull() ?: 900)
}

/** The server's state: the data tables, the issued tokens and the bytes of uploaded files (a seeded file
 *  brings its bytes as "base64"). */
class Pool(val db: Db, val tokens: Tokens) {
    val blobs = ConcurrentHashMap<String, ByteArray>()

    init {
        db.table("files").all().forEach { f -> f.str("base64")?.let { blobs[f.id] = Base64.getDecoder().decode(it) } }
    }
}

fun Application.poolApi(pool: Pool) {
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (e: ApiFail) {
            call.reply(e.body(), e.status)
        }
    }
    routing {
        route("/api/v1") {
            authRoutes(pool)
            meRoutes(pool)
            feedRoutes(pool)
            supportRoutes(pool)
            clientRoutes(pool)
            clientMoreRoutes(pool)
            branchRoutes(pool)
            familyRoutes(pool)
            sectionsRoutes(pool)
            platformRoutes(pool)
            staffRoutes(pool)
            sharedRoutes(pool)
            adminRoutes(pool)
            cardRoutes(pool)
            coachRoutes(pool)
            chatsRoutes(pool)
            scheduleRoutes(pool)
            blogRoutes(pool)
            settingsRoutes(pool)
            saunaRoutes(pool)
            sickRoutes(pool)
        }
    }
}

/** A running stand-in; [baseUrl] ends with "/api/v1/", as the app's base URL does. */
class PoolServer private constructor(
    private val server: EmbeddedServer<*, *>,
    val pool: Pool,
    val port: Int,
) {
    val baseUrl = "http://127.0.0.1:$port/api/v1/"

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 1000)

    companion object {
        /** Starts in this process on 127.0.0.1; port 0 picks a free one. */
        fun start(
            port: Int = 0,
            seed: String = Settings.seed,
            accessTtl: Duration = Settings.accessTtl,
        ): PoolServer {
            // The pool's day is Novosibirsk's, as the app's: every LocalDate.now() here follows it.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Novosibirsk"))
            val pool = Pool(Db.load(seed), Tokens(accessTtl))
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { poolApi(pool) }.start(wait = false)
            val bound = runBlocking { server.engine.resolvedConnectors().first().port }
            return PoolServer(server, pool, bound)
        }
    }
}
