// Stand-in for the pool's API server: the support chat, from the user's side and from support's.
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject

const val SUPPORT_NAME = "Техподдержка"

/** Roles that answer support threads. */
private val ANSWERING = arrayOf("support", "admin", "owner")

private fun JsonObject.fullName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")

fun Route.supportRoutes(pool: Pool) {
    val messages = pool.db.table("messages")
    val threads = pool.db.table("support_threads")
    fun thread(clientId: String) = messages.find { it.str("client_id") == clientId }
    fun state(clientId: String) = threads[clientId] ?: obj("id" to clientId, "status" to null)
    fun setStatus(clientId: String, status: String, by: String? = null): JsonObject {
        val changes = mapOf("status" to status, "status_at" to now(), "taken_by_name" to by)
        return threads.update(clientId, changes) ?: threads.add(obj("id" to clientId) + changes)
    }
    /** The user who writes, or a guest who wrote from the site (the thread's own row holds the contact). */
    fun person(id: String) = pool.db.users[id] ?: threads[id]?.takeIf { it.bool("guest") }
    /** Client messages after the last answer from support. */
    fun waiting(clientId: String) = thread(clientId).takeLastWhile { !it.bool("from_staff") }.size

    fun post(clientId: String, body: String, fromStaff: Boolean, author: String, attachments: List<String>): JsonObject {
        if (body.isBlank() && attachments.isEmpty()) badRequest("Напишите сообщение или приложите файл")
        attachments.forEach { pool.db.table("files")[it] ?: badRequest("Файл $it не найден") }
        return messages.add(obj(
            "client_id" to clientId, "body" to body.trim(), "author" to author, "from_staff" to fromStaff,
            "attachment_id" to attachments.firstOrNull(), "attachment_ids" to attachments,
            "read_at" to null, "acked_at" to null,
        ))
    }
    fun answer(clientId: String, text: String, attachments: List<String>, by: Caller?): JsonObject {
        val row = post(clientId, text, true, SUPPORT_NAME, attachments)
        if (state(clientId).str("status") != "done") setStatus(clientId, "answered", by?.user?.fullName())
        if (pool.db.users[clientId] != null) pool.notify(clientId, "support_reply", "Ответ техподдержки", text.take(200), mapOf("type" to "support_reply"))
        return row
    }

    // The user's own thread.
    get("chat/support") {
        val me = call.caller(pool)
        val items = thread(me.id)
        items.filter { it.bool("from_staff") && it["read_at"].isNullish() }.forEach { messages.update(it.id, mapOf("read_at" to now())) }
        val st = state(me.id)
        call.reply(obj("items" to thread(me.id), "status" to st["status"], "status_at" to st["status_at"],
            "taken_by_name" to st["taken_by_name"]))
    }
    post("chat/support") {
        val me = call.caller(pool)
        val body = call.body()
        val files = body.strings("attachment_ids").ifEmpty { listOfNotNull(body.str("attachment_id")) }
        val row = post(me.id, body.str("question").orEmpty(), false, me.user.fullName(), files)
        setStatus(me.id, "new")
        pool.usersWith("support").filter { it.id != me.id }.forEach {
            pool.notify(it.id, "support_question", "Вопрос в техподдержку: ${me.user.fullName()}", row.str("body").orEmpty(),
                mapOf("type" to "support_question", "clientId" to me.id))
        }
        call.reply(obj("ok" to true, "id" to row["id"], "message" to row))
    }
    get("chat/support/unread") {
        val me = call.caller(pool)
        call.reply(obj("count" to thread(me.id).count { it.bool("from_staff") && it["read_at"].isNullish() }))
    }
    post("chat/support/feedback") {
        val me = call.caller(pool)
        pool.db.table("support_feedback").add(call.body() + mapOf("user_id" to me.id))
        call.ok()
    }

    // Support's side.
    get("chat/support/threads") {
        call.staff(pool, *ANSWERING)
        val items = threads.all().mapNotNull { st ->
            val user = person(st.id) ?: return@mapNotNull null
            val last = thread(st.id).lastOrNull()
            obj("client_id" to st.id, "name" to user.fullName(), "phone" to user.str("phone"), "role" to user.roles().first(),
                "kids" to pool.athletesOf(st.id).map { obj("id" to it.id, "name" to it.str("first_name")) },
                "last_body" to last?.str("body"), "last_from_staff" to last?.bool("from_staff"), "last_at" to last?.get("created_at"),
                "waiting" to waiting(st.id), "status" to st["status"], "status_at" to st["status_at"],
                "taken_by_name" to st["taken_by_name"], "known_client" to !st.bool("guest"), "guest" to st.bool("guest"),
                "contact" to st.str("contact"))
        }.sortedByDescending { it.str("last_at").orEmpty() }
        call.reply(obj("items" to items, "waiting_total" to items.sumOf { waiting(it.str("client_id")!!) }))
    }
    get("chat/support/waiting") {
        call.staff(pool, *ANSWERING)
        call.reply(obj("count" to threads.all().sumOf { waiting(it.id) }))
    }
    get("chat/support/recipients") {
        call.staff(pool, *ANSWERING)
        val live = pool.db.users.find { !it.bool("deleted") }
        call.reply(obj(
            "all" to live.size,
            "clients" to live.count { "client" in it.roles() },
            "coaches" to live.count { "coach" in it.roles() },
            "staff" to live.count { u -> u.roles().any { it != "client" } },
            "users" to live.map { obj("id" to it.id, "name" to it.fullName(), "role" to it.roles().first()) },
        ))
    }
    post("chat/support/write") {
        val me = call.staff(pool, *ANSWERING)
        val body = call.body()
        val text = body.need("text")
        val live = pool.db.users.find { !it.bool("deleted") && it.id != me.id }
        val to = when (val audience = body.str("to") ?: "user") {
            "all" -> live
            "clients" -> live.filter { "client" in it.roles() }
            "coaches" -> live.filter { "coach" in it.roles() }
            "staff" -> live.filter { u -> u.roles().any { it != "client" } }
            "user" -> listOf(live.firstOrNull { it.id == body.str("user_id") } ?: notFound("Получатель не найден"))
            else -> badRequest("Неизвестная аудитория: $audience")
        }
        to.forEach { answer(it.id, text, emptyList(), me) }
        call.reply(obj("ok" to true, "sent" to to.size, "name" to to.singleOrNull()?.fullName()))
    }
    get("chat/support/{clientId}") {
        call.staff(pool, *ANSWERING)
        val clientId = call.parameters["clientId"]!!
        val user = person(clientId) ?: notFound("Пользователь не найден")
        thread(clientId).filter { !it.bool("from_staff") && it["acked_at"].isNullish() }
            .forEach { messages.update(it.id, mapOf("acked_at" to now())) }
        val st = state(clientId)
        call.reply(obj(
            "items" to thread(clientId),
            "client" to obj("name" to user.fullName(), "phone" to user.str("phone"), "role" to user.roles().first(),
                "kids" to pool.athletesOf(clientId).map { obj("id" to it.id, "name" to it.str("first_name")) },
                "forwardable" to ("client" in user.roles()), "guest" to user.bool("guest"), "contact" to user.str("contact")),
            "thread" to obj("status" to st["status"], "status_at" to st["status_at"], "taken_by_name" to st["taken_by_name"]),
        ))
    }
    post("chat/support/{clientId}") {
        val me = call.staff(pool, *ANSWERING)
        val clientId = call.parameters["clientId"]!!
        person(clientId) ?: notFound("Пользователь не найден")
        val body = call.body()
        val row = answer(clientId, body.str("message").orEmpty(), body.strings("attachment_ids"), me)
        call.reply(obj("ok" to true, "id" to row["id"], "message" to row))
    }
    post("chat/support/{clientId}/status") {
        val me = call.staff(pool, *ANSWERING)
        val clientId = call.parameters["clientId"]!!
        person(clientId) ?: notFound("Пользователь не найден")
        val status = call.body().need("status")
        val st = setStatus(clientId, status, me.user.fullName())
        val words = when (status) { "done" -> "Вопрос решён"; "new" -> "Вопрос снова открыт"; else -> "Вопрос взят в работу" }
        if (pool.db.users[clientId] != null) pool.notify(clientId, "support_status", "Техподдержка", words, mapOf("type" to "support_status"))
        call.reply(obj("ok" to true, "status" to st["status"], "status_at" to st["status_at"]))
    }
    post("chat/support/{clientId}/forward") {
        val me = call.staff(pool, *ANSWERING)
        val clientId = call.parameters["clientId"]!!
        val user = pool.db.users[clientId] ?: notFound("Пользователь не найден")
        if ("client" !in user.roles()) badRequest("Передать администратору можно только вопрос клиента")
        val last = thread(clientId).lastOrNull { !it.bool("from_staff") }
        val question = last?.str("body").orEmpty()
        val asked = thread(clientId).takeLastWhile { !it.bool("from_staff") }.ifEmpty { listOfNotNull(last) }
        // The question goes to the family's chat with the office («Чаты» → «Клиенты»); the family is told so.
        asked.forEach {
            pool.db.table("chat").add(obj("client_id" to clientId, "body" to it.str("body"), "from_staff" to false, "author" to user.fullName(),
                "attachment_id" to it.str("attachment_id")))
        }
        post(clientId, "Передали ваш вопрос администратору, ответ придёт в «Сообщения».", true, SUPPORT_NAME, emptyList())
        pool.notify(clientId, "support_answer", "Ответ техподдержки", "Вопрос передан администратору", mapOf("type" to "support_answer"))
        pool.usersWith("admin", "owner").forEach {
            pool.notify(it.id, "support_forward", "Вопрос клиента: ${user.fullName()}", question,
                mapOf("type" to "support_forward", "clientId" to clientId))
        }
        setStatus(clientId, "done", me.user.fullName())
        call.reply(obj("ok" to true))
    }
}
