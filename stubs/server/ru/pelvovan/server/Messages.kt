// Stand-in for the pool's API server: a parent's chat branches (the office, each child's coach).
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject

private const val PAGE = 30

fun Route.branchRoutes(pool: Pool) {
    val messages = pool.db.table("branch")
    val reads = pool.db.table("branch_reads")

    /** A branch: "admin" (the office) or "coach" with a child; its key names the parent too. */
    class Branch(val me: Caller, val kind: String, val athlete: JsonObject?) {
        // A coach answering in a child's branch writes into the parent's branch.
        val key = "${if (me.role == "client") me.id else athlete?.str("parent_id") ?: me.id}/$kind/${athlete?.id.orEmpty()}"
        val read get() = reads[key]
        fun all() = messages.find { it.str("branch") == key && it.id.toLong() > (read?.str("cleared")?.toLong() ?: 0) }
        fun unread() = all().count { it.bool("from_staff") && it.id.toLong() > (read?.str("seen")?.toLong() ?: 0) }
        fun mark(field: String, id: Long) {
            reads.update(key, mapOf(field to id.toString())) ?: reads.add(obj("id" to key, field to id.toString()))
        }
    }
    fun branch(me: Caller, kind: String?, athleteId: String?): Branch {
        if (kind !in setOf("admin", "coach")) badRequest("Неизвестная ветка чата")
        val athlete = athleteId?.let { pool.athleteFor(me, it) }
        if (kind == "coach" && athlete == null) badRequest("Не выбран ребёнок")
        return Branch(me, kind!!, athlete)
    }
    fun io.ktor.server.application.ApplicationCall.branch(): Branch =
        branch(caller(pool), request.queryParameters["kind"], request.queryParameters["athlete_id"])
    fun Branch.page(items: List<JsonObject>) =
        obj("kind" to kind, "athlete_id" to athlete?.id, "items" to items.takeLast(PAGE).map { it + mapOf("id" to it.id) }, "has_more" to (items.size > PAGE),
            "unread" to unread())
    fun branches(me: Caller) = listOf(Branch(me, "admin", null)) +
        pool.athletesOf(me.id).map { Branch(me, "coach", it) }

    get("chat/branches") {
        val me = call.caller(pool)
        call.reply(obj("items" to branches(me).map { b ->
            val last = b.all().lastOrNull()
            obj("kind" to b.kind, "athlete_id" to b.athlete?.id, "athlete_name" to b.athlete?.str("first_name"),
                "title" to if (b.kind == "admin") "Диспетчерская" else "Тренер: ${b.athlete?.str("first_name")}",
                "last_body" to last?.str("body"), "last_at" to last?.get("created_at"), "unread" to b.unread())
        }))
    }
    get("chat/branch") { call.branch().let { call.reply(it.page(it.all())) } }
    get("chat/branch/older") {
        val b = call.branch()
        val before = call.request.queryParameters["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        call.reply(b.page(b.all().filter { it.id.toLong() < before }))
    }
    get("chat/branch/poll") {
        val b = call.branch()
        val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0
        call.reply(obj("items" to b.all().filter { it.id.toLong() > since }, "unread" to b.unread()))
    }
    post("chat/branch") {
        val me = call.caller(pool)
        val body = call.body()
        val b = branch(me, body.str("kind"), body.str("athlete_id"))
        val row = messages.add(obj("branch" to b.key, "kind" to b.kind, "athlete_id" to b.athlete?.id, "client_id" to me.id,
            "body" to body.need("text"), "session_id" to body.str("session_id"), "booking_id" to body.str("booking_id"),
            "author" to listOfNotNull(me.user.str("first_name"), me.user.str("last_name")).joinToString(" "), "from_staff" to (me.role != "client")))
        val to = if (b.kind == "coach") listOfNotNull(b.athlete?.groupIds()?.firstNotNullOfOrNull { pool.db.table("groups")[it]?.str("coach_id") })
            else pool.usersWith("admin").map { it.id }
        to.forEach { pool.notify(it, "chat", "Сообщение от ${row.str("author")}", row.str("body")!!, mapOf("type" to "chat", "clientId" to me.id)) }
        call.reply(obj("ok" to true, "id" to row.id, "message" to row))
    }
    post("chat/read/ack") {
        val me = call.caller(pool)
        val body = call.body()
        val seen = body.str("last_seen")?.toLongOrNull() ?: badRequest("Не указано последнее прочитанное")
        branch(me, body.str("kind"), body.str("athlete_id")).mark("seen", seen)
        call.ok()
    }
    post("chat/unread/clear-all") {
        val me = call.caller(pool)
        branches(me).forEach { b -> b.all().lastOrNull()?.let { b.mark("seen", it.id.toLong()) } }
        call.ok()
    }
    delete("chat/branch") {
        val b = call.branch()
        val items = b.all()
        items.lastOrNull()?.let { b.mark("cleared", it.id.toLong()) }
        call.reply(obj("ok" to true, "removed" to items.size))
    }
    get("athlete/chat-intro") {
        call.caller(pool)
        call.reply(obj("text" to "Диспетчерская — запись, оплата, справки. Ветка тренера — всё о тренировках ребёнка."))
    }
}
