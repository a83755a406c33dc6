// Stand-in for the pool's API server: the blog — news, articles and their rubrics (admin, owner, editor).
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject

private val WRITERS = arrayOf("admin", "owner", "editor")

fun Route.blogRoutes(pool: Pool) {
    newsRoutes(pool)
}

// ── Новости ──

/** A news row as the staff list reads it: images as {id, mime}, the author's name. */
private fun Pool.newsRow(n: JsonObject): JsonObject = n.without("author_id") + mapOf(
    "images" to n.strings("images").map { obj("id" to it, "mime" to db.table("files")[it]?.str("mime")) },
    "author_name" to db.users[n.str("author_id").orEmpty()]?.let { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") },
)

private fun Route.newsRoutes(pool: Pool) {
    val news = pool.db.table("news")
    fun text(body: JsonObject) = mapOf("title" to body.need("title"), "body" to body.need("body"), "images" to body.strings("images"), "updated_at" to now())
    get("news") {
        call.staff(pool, *WRITERS)
        call.reply(obj("items" to news.all().sortedByDescending { it.str("created_at") }.map { pool.newsRow(it) }))
    }
    post("news") {
        val me = call.staff(pool, *WRITERS)
        val body = call.body()
        val published = body.bool("published")
        val row = news.add(obj("author_id" to me.id, "published" to published, "published_at" to if (published) now() else null) + text(body))
        call.reply(obj("ok" to true, "id" to row.id))
    }
    patch("news/{id}") {
        call.staff(pool, *WRITERS)
        news.update(call.id(), text(call.body())) ?: notFound("Новость не найдена")
        call.ok()
    }
    post("news/{id}/publish") {
        call.staff(pool, *WRITERS)
        val at = news[call.id()]?.str("published_at") ?: now()
        news.update(call.id(), mapOf("published" to true, "published_at" to at)) ?: notFound("Новость не найдена")
        call.reply(obj("ok" to true, "published_at" to at))
    }
    post("news/{id}/unpublish") {
        call.staff(pool, *WRITERS)
        news.update(call.id(), mapOf("published" to false)) ?: notFound("Новость не найдена")
        call.ok()
    }
    delete("news/{id}") {
        call.staff(pool, *WRITERS)
        news.remove(call.id()) ?: notFound("Новость не найдена")
        call.ok()
    }
}
