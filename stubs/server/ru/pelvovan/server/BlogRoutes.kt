// Stand-in for the pool's API server: the blog — news, articles and their rubrics (admin, owner, editor).
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonObject

private val WRITERS = arrayOf("admin", "owner", "editor")

fun Route.blogRoutes(pool: Pool) {
    newsRoutes(pool)
    articleRoutes(pool)
    rubricRoutes(pool)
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

// ── Статьи и рубрики ──

private fun JsonObject.pos(): Long = str("position")?.toLongOrNull() ?: 0

/** Rows in their set order; a row's "position" is a string so rows without it sort first. */
private fun List<JsonObject>.ordered() = sortedBy { it.pos() }

private fun Pool.rubricRow(r: JsonObject, all: Boolean = true): JsonObject {
    val mine = db.table("articles").find { it.str("rubric_id") == r.id }
    return r.without("position") + mapOf("active" to !r.bool("removed"), "articles" to mine.size, "published" to mine.count { it.bool("published") })
        .filterKeys { all || it == "active" }
}

private fun Pool.articleRow(a: JsonObject, full: Boolean = false): JsonObject {
    val rubric = a.str("rubric_id")?.let { db.table("rubrics")[it] }
    val cover = a.str("cover_id")?.let { db.table("files")[it] }
    val row = a.without("cover_id", "position", "blocks") + mapOf(
        "cover" to cover?.let { obj("id" to it.id, "mime" to it.str("mime")) },
        "rubric" to rubric?.let { rubricRow(it, all = false) },
    )
    return if (full) row + mapOf("blocks" to a["blocks"]) else row
}

private fun Route.articleRoutes(pool: Pool) {
    val articles = pool.db.table("articles")
    fun list() = obj(
        "items" to articles.all().ordered().map { pool.articleRow(it) },
        "rubrics" to pool.db.table("rubrics").all().filterNot { it.bool("removed") }.ordered().map { obj("id" to it.id, "title" to it.str("title")) },
    )
    fun fields(body: JsonObject, me: Caller) = mapOf(
        "title" to body.need("title"), "lead" to body.str("lead"), "cover_id" to body.str("cover_id"), "blocks" to body["blocks"],
        "published" to body.bool("published"), "rubric_id" to body.str("rubric_id"), "updated_at" to now(),
        "updated_by" to listOfNotNull(me.user.str("first_name"), me.user.str("last_name")).joinToString(" "),
    )
    get("blog/articles") {
        call.staff(pool, *WRITERS)
        call.reply(list())
    }
    get("blog/articles/{id}") {
        call.staff(pool, *WRITERS)
        call.reply(pool.articleRow(articles[call.id()] ?: notFound("Статья не найдена"), full = true))
    }
    post("blog/articles") {
        val me = call.staff(pool, *WRITERS)
        val row = articles.add(obj("position" to "${articles.all().maxOfOrNull { it.pos() }?.plus(1) ?: 0}") + fields(call.body(), me))
        call.reply(obj("article" to pool.articleRow(row, full = true)))
    }
    put("blog/articles/{id}") {
        val me = call.staff(pool, *WRITERS)
        val row = articles.update(call.id(), fields(call.body(), me)) ?: notFound("Статья не найдена")
        call.reply(obj("article" to pool.articleRow(row, full = true)))
    }
    delete("blog/articles/{id}") {
        call.staff(pool, *WRITERS)
        articles.remove(call.id()) ?: notFound("Статья не найдена")
        call.ok()
    }
    post("blog/articles/order") {
        call.staff(pool, *WRITERS)
        call.body().strings("ids").forEachIndexed { i, id -> articles.update(id, mapOf("position" to "$i")) }
        call.reply(list())
    }
}

private fun Route.rubricRoutes(pool: Pool) {
    val rubrics = pool.db.table("rubrics")
    fun list(all: Boolean) = obj("items" to rubrics.all().filter { all || !it.bool("removed") }.ordered().map { pool.rubricRow(it) })
    fun last() = "${rubrics.all().maxOfOrNull { it.pos() }?.plus(1) ?: 0}"
    fun saved(row: JsonObject, restored: Boolean = false) = obj("rubric" to pool.rubricRow(row), "restored" to restored)
    get("blog/rubrics") {
        call.staff(pool, *WRITERS)
        call.reply(list(call.request.queryParameters["all"] == "1"))
    }
    post("blog/rubrics") {
        call.staff(pool, *WRITERS)
        val title = call.body().need("title")
        // Название убранной рубрики возвращает её вместе со статьями.
        val same = rubrics.first { it.str("title").equals(title, ignoreCase = true) }
        if (same != null && !same.bool("removed")) badRequest("Такая рубрика уже есть")
        val row = same?.let { rubrics.update(it.id, mapOf("removed" to false, "position" to last())) } ?: rubrics.add(obj("title" to title, "position" to last()))
        call.reply(saved(row!!, restored = same != null))
    }
    patch("blog/rubrics/{id}") {
        call.staff(pool, *WRITERS)
        val body = call.body()
        val changes = if (body.bool("archive_restore")) mapOf("removed" to false, "position" to last()) else mapOf("title" to body.need("title"))
        call.reply(saved(rubrics.update(call.id(), changes) ?: notFound("Рубрика не найдена")))
    }
    delete("blog/rubrics/{id}") {
        call.staff(pool, *WRITERS)
        val id = call.id()
        rubrics[id] ?: notFound("Рубрика не найдена")
        // С статьями рубрику убирают, пустую удаляют насовсем.
        val count = pool.db.table("articles").find { it.str("rubric_id") == id }.size
        if (count > 0) rubrics.update(id, mapOf("removed" to true)) else rubrics.remove(id)
        call.reply(obj("deactivated" to (count > 0), "articles" to count))
    }
    post("blog/rubrics/order") {
        call.staff(pool, *WRITERS)
        call.body().strings("ids").forEachIndexed { i, id -> rubrics.update(id, mapOf("position" to "$i")) }
        call.reply(list(false))
    }
}
