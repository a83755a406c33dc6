// Stand-in for the pool's API server: the admin's chats (families' questions, threads with coaches)
// and the groups' chats.
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject

private val DESK = arrayOf("admin", "owner")

private fun JsonObject.person() = listOfNotNull(str("last_name"), str("first_name")).joinToString(" ")

fun Route.chatsRoutes(pool: Pool) {
    val chat = pool.db.table("chat")
    val staffChat = pool.db.table("staff_chat")
    val groupChat = pool.db.table("group_chat")
    val groups = pool.db.table("groups")
    fun kidsIn(groupId: String, of: String?) = pool.db.table("athletes").find { a ->
        groupId in a.groupIds() && !a.bool("archived") && (of == null || a.isFamilyOf(of))
    }

    // Families' questions from the cabinet (the one-thread chat) and the office's answers.
    get("chat/clients") {
        call.staff(pool, *DESK)
        call.reply(obj("items" to chat.all().groupBy { it.str("client_id") }.mapNotNull { (id, rows) ->
            val user = pool.db.users[id.orEmpty()] ?: return@mapNotNull null
            val last = rows.last()
            obj("client_id" to id, "name" to user.person(), "children" to pool.athletesOf(user.id).mapNotNull { it.str("first_name") },
                "last_text" to last.str("body"), "last_at" to last["created_at"], "waiting" to !last.bool("from_staff"))
        }.sortedByDescending { it.str("last_at") }))
    }
    get("chat/clients/{clientId}") {
        call.staff(pool, *DESK)
        call.reply(obj("items" to chat.find { it.str("client_id") == call.parameters["clientId"] }))
    }
    post("chat/{clientId}/reply") {
        val me = call.staff(pool, *DESK)
        val user = pool.db.users[call.parameters["clientId"]!!] ?: notFound("Семья не найдена")
        val row = chat.add(obj("client_id" to user.id, "body" to call.body().need("text"), "from_staff" to true, "author" to me.user.person()))
        pool.notify(user.id, "chat", "Ответ бассейна", row.str("body")!!, mapOf("type" to "chat"))
        call.reply(obj("ok" to true, "id" to row.id))
    }
    // The family's question goes to support's thread; the family is told it was handed over.
    post("chat/{clientId}/to-support") {
        val me = call.staff(pool, *DESK)
        val user = pool.db.users[call.parameters["clientId"]!!] ?: notFound("Семья не найдена")
        val asked = chat.find { it.str("client_id") == user.id }.takeLastWhile { !it.bool("from_staff") }
        if (asked.isEmpty()) badRequest("Вопроса без ответа нет")
        asked.forEach {
            pool.db.table("messages").add(obj("client_id" to user.id, "body" to it.str("body"), "author" to user.person(),
                "from_staff" to false, "attachment_id" to it.str("attachment_id"), "read_at" to null, "acked_at" to null))
        }
        val threads = pool.db.table("support_threads")
        val status = mapOf("status" to "new", "status_at" to now())
        threads.update(user.id, status) ?: threads.add(obj("id" to user.id) + status)
        chat.add(obj("client_id" to user.id, "body" to "Передали ваш вопрос в техподдержку, ответят там.", "from_staff" to true,
            "author" to me.user.person()))
        call.reply(obj("ok" to true))
    }

    // The office's threads with each coach (the coach's side is chat/staff).
    get("chat/staff/threads") {
        call.staff(pool, *DESK)
        call.reply(obj("items" to pool.usersWith("coach").map { c ->
            val rows = staffChat.find { it.str("coach_id") == c.id }
            obj("coach_id" to c.id, "name" to c.person(), "unread" to rows.takeLastWhile { !it.bool("from_staff") }.size,
                "last_text" to rows.lastOrNull()?.str("body"), "last_at" to rows.lastOrNull()?.get("created_at"))
        }))
    }
    get("chat/staff/{coachId}") {
        call.staff(pool, *DESK)
        call.reply(obj("items" to staffChat.find { it.str("coach_id") == call.parameters["coachId"] }))
    }
    post("chat/staff/{coachId}") {
        val me = call.staff(pool, *DESK)
        val coach = pool.usersWith("coach").firstOrNull { it.id == call.parameters["coachId"] } ?: notFound("Тренер не найден")
        val row = staffChat.add(obj("coach_id" to coach.id, "body" to call.body().need("text"), "author_id" to me.id,
            "author" to me.user.person(), "from_staff" to true))
        pool.notify(coach.id, "chat", "Сообщение администрации", row.str("body")!!, mapOf("type" to "chat"))
        call.reply(obj("ok" to true, "id" to row.id))
    }

    // Groups' chats: staff see every group (a coach with mine=1 only their own), a parent their children's.
    fun item(g: JsonObject, me: Caller): JsonObject {
        val last = groupChat.find { it.str("group_id") == g.id }.lastOrNull()
        return obj("group_id" to g.id, "group_name" to g.str("name"), "coach_name" to g.str("coach_id")?.let { pool.db.users[it]?.person() },
            "kids" to if (me.role == "client") kidsIn(g.id, me.id).mapNotNull { it.str("first_name") } else emptyList<String>(),
            "last_body" to last?.str("body"), "last_author" to last?.str("author"), "last_at" to last?.get("created_at"))
    }
    fun visible(me: Caller, mine: Boolean) = groups.all().filter { g ->
        when {
            me.role == "client" -> kidsIn(g.id, me.id).isNotEmpty()
            mine -> g.str("coach_id") == me.id
            else -> true
        }
    }
    get("group-chat") {
        val me = call.caller(pool)
        call.reply(obj("items" to visible(me, call.request.queryParameters["mine"] == "1").map { item(it, me) }))
    }
    get("group-chat/{groupId}") {
        val me = call.caller(pool)
        val g = visible(me, false).firstOrNull { it.id == call.parameters["groupId"] } ?: notFound("Чата нет")
        call.reply(obj("group" to item(g, me), "can_write" to (me.role != "client"),
            "items" to groupChat.find { it.str("group_id") == g.id }.map { it + mapOf("mine" to (it.str("author_id") == me.id)) }))
    }
    delete("group-chat/{groupId}/{messageId}") {
        call.staff(pool, "coach", *DESK)
        val row = groupChat[call.parameters["messageId"]!!]?.takeIf { it.str("group_id") == call.parameters["groupId"] } ?: notFound("Сообщения нет")
        groupChat.remove(row.id)
        call.ok()
    }
}
