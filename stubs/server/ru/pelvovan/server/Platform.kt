// Stand-in routes of the platform jobs: the app's update (release and build) and the coach's
// shift (sessions and their rosters), which the shift prefetch refreshes.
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

    // The caller's shift: sessions of the groups they coach, from..to inclusive, by date and time.
    fun coached(me: Caller) = db.table("groups").find { it.str("coach_id") == me.id }.map { it.id }.toSet()
    get("sessions") {
        val groups = coached(call.caller(pool))
        val from = call.request.queryParameters["from"] ?: ""
        val to = call.request.queryParameters["to"] ?: "9999"
        val items = db.table("sessions").find { it.str("group_id") in groups && it.str("date")!! in from..to }
        call.reply(obj("items" to items.sortedBy { it.str("date") + it.str("starts_at") }))
    }
    get("sessions/{id}") {
        val me = call.caller(pool)
        val session = db.table("sessions")[call.parameters["id"]!!]?.takeIf { it.str("group_id") in coached(me) } ?: notFound("Занятие не найдено")
        val roster = db.table("athletes").find { session.str("group_id") in it.groupIds() }.map {
            obj("booking_id" to "${session.id}-${it.id}", "kind" to "regular", "status" to "planned", "athlete_id" to it.id,
                "name" to listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" "))
        }
        call.reply(obj("session" to session, "roster" to roster))
    }
}
