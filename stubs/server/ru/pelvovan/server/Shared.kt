// Stand-in for the pool's API server: what every role's shared screens call — the staff list,
// the coaches' common room, reviews answered from the feed, and the public pool page.
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Roles that make a user staff and share the common room. */
private val STAFF = arrayOf("coach", "admin", "owner", "accountant", "support", "editor")

private fun JsonObject.name() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")

/** Groups, with their head count and coach, as the public page lists them. */
fun Pool.publicGroups(): List<JsonObject> = db.table("groups").find { it.bool("active") }.map { g ->
    val slots = (g["slots"] as? JsonArray).orEmpty().map { it as JsonObject }
    obj(
        "name" to g.str("name"), "capacity" to g["capacity"], "coach_name" to g.str("coach_name"),
        "enrolled" to db.table("athletes").find { a -> (a["groups"] as? JsonArray).orEmpty().any { (it as JsonObject).str("id") == g.id } }.size,
        "slots" to slots.map { obj("weekday" to it["weekday"], "start_time" to it.str("time")) },
    )
}

fun Route.sharedRoutes(pool: Pool) {
    val db = pool.db
    val reviews = db.table("reviews")
    val team = db.table("team_chat")
    val teamCleared = db.table("team_cleared")

    // The one staff/members list: the shared staff list, the admin's coach pickers and the owner's staff tile.
    // The owner's card splits the name into last, first and middle name, so the owner gets it in that order;
    // everyone else gets "First Last", as the staff list shows it.
    get("staff/members") {
        val me = call.staff(pool, *STAFF)
        val groups = db.table("groups").find { it["archived"].isNullish() }
        call.reply(obj("items" to pool.usersWith(*STAFF).map { u ->
            val name = if (me.role == "owner") {
                listOf(u.str("last_name"), u.str("first_name"), u.str("middle_name")).filterNot { it.isNullOrBlank() }.joinToString(" ")
            } else u.name()
            obj("id" to u.id, "name" to name, "phone" to u.str("phone"), "roles" to u.roles(),
                "current_role" to u.roles().first(), "groups" to groups.count { it.str("coach_id") == u.id })
        }))
    }

    // A review as the staff feed opens it, and the answer that goes to its author.
    fun card(r: JsonObject) = obj(
        "review_id" to r.id, "state" to (r.str("state") ?: "new"), "rating" to r["rating"], "text" to r.str("text"),
        "author_name" to db.users[r.str("user_id").orEmpty()]?.name(), "created_at" to r.str("created_at"),
        "answered" to r.bool("answered"), "reply" to r.str("reply"), "replied_at" to r.str("replied_at"),
        "replied_by_name" to r.str("replied_by_name"),
    )
    get("reviews/{id}") {
        call.staff(pool, "admin", "owner", "coach")
        call.reply(card(reviews[call.parameters["id"]!!] ?: notFound("Отзыв не найден")))
    }
    post("reviews/{id}/reply") {
        val me = call.staff(pool, "admin", "owner", "coach")
        val review = reviews[call.parameters["id"]!!] ?: notFound("Отзыв не найден")
        val text = call.body().str("text")?.trim().orEmpty().ifEmpty { badRequest("Напишите ответ") }
        val state = if (review.str("state") == "escalated") "escalated" else "answered"
        val saved = reviews.update(review.id, mapOf("answered" to true, "reply" to text, "state" to state,
            "replied_at" to now(), "replied_by_name" to me.user.name()))!!
        review.str("user_id")?.let { pool.notify(it, "review_reply", "Ответ на ваш отзыв", text) }
        call.reply(obj("ok" to true, "review" to card(saved)))
    }

    // The coaches' common room; "clear" hides what is there now for the caller only.
    get("chat/team") {
        val me = call.staff(pool, *STAFF)
        val since = teamCleared[me.id]?.str("at").orEmpty()
        call.reply(obj("items" to team.find { it.str("created_at").orEmpty() > since }.map {
            it + mapOf("mine" to (it.str("author_id") == me.id))
        }))
    }
    post("chat/team") {
        val me = call.staff(pool, *STAFF)
        val text = call.body().str("text")?.trim().orEmpty().ifEmpty { badRequest("Напишите сообщение") }
        val row = team.add(obj("body" to text, "author_id" to me.id, "author_name" to me.user.name(), "author_role" to me.role))
        call.reply(obj("ok" to true, "id" to row.id))
    }
    delete("chat/team") {
        val me = call.staff(pool, *STAFF)
        val count = team.find { true }.size
        teamCleared.remove(me.id)
        teamCleared.add(obj("id" to me.id, "at" to now()))
        call.reply(obj("ok" to true, "cleared" to count))
    }
}
