// Stand-in routes of the platform jobs: the app's update (the newest release and its build).
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.platformRoutes(pool: Pool) {
    val db = pool.db
    // The newest release is the last row; its build is a few bytes that name it.
    fun latest() = db.table("releases").all().lastOrNull() ?: notFound("Сборок нет")
    get("app/release") { call.reply(latest()) }
    get("app/apk") {
        call.caller(pool)
        call.respondBytes("stand-in build ${latest().str("version")}".toByteArray(), ContentType("application", "vnd.android.package-archive"))
    }

}
