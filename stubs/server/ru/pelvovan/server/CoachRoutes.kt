// Stand-in for the pool's API server: the coach's calls — shift and session register, marks,
// awards, groups and members, reminders, journal, photos, hand-overs, chats, absence, personal.
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** The pool's time zone: session times are local to it. */
private val poolZone = ZoneId.of("Asia/Novosibirsk")

private fun JsonObject.intOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

fun conflict(message: String): Nothing = throw ApiFail(HttpStatusCode.Conflict, "conflict", message)


private fun fullName(row: JsonObject) = listOfNotNull(row.str("last_name"), row.str("first_name")).joinToString(" ")

/** A session's start as an ISO instant; the seed may give only "HH:mm" beside the date. */
internal fun instantOf(date: String, time: String?): String =
    if (time != null && 'T' in time) time
    else LocalDate.parse(date.take(10)).atTime(LocalTime.parse(time ?: "00:00")).atZone(poolZone).toInstant().toString()

private fun Pool.session(id: String): JsonObject = db.table("sessions")[id] ?: notFound("Тренировки нет")

private fun Pool.groupAthletes(groupId: String) = db.table("athletes").find { a ->
    a["groups"]?.jsonArray?.any { (it as? JsonObject)?.str("id") == groupId } == true && !a.bool("archived")
}

private fun Pool.markOf(sessionId: String, athleteId: String) =
    db.table("bookings").first { it.str("session_id") == sessionId && it.str("athlete_id") == athleteId }

internal fun started(s: JsonObject) = Instant.parse(instantOf(s.str("date")!!, s.str("starts_at"))) <= Instant.now()

/** The session's children: a coming one has the group's members; a past one keeps those it had — its
 *  marked children and those who were in the group on its day (joined by then, not yet left). */
private fun Pool.roster(s: JsonObject): List<JsonObject> {
    val gid = s.str("group_id")!!
    if (!started(s)) return groupAthletes(gid)
    val had = db.table("bookings").find { it.str("session_id") == s.str("id") }.mapNotNull { it.str("athlete_id") }.toSet() +
        db.table("athletes").find { !it.bool("archived") && it.inGroupOn(gid, s.str("date")!!) }.map { it.str("id") }
    return db.table("athletes").find { it.str("id") in had }
}

/** The child's last training marked «не был»: «Дельфины 7–9» — вторник, 15 декабря, 17:00. */
private fun Pool.lastMissed(athleteId: String): String? =
    db.table("bookings").find { it.str("athlete_id") == athleteId && it.str("status") == "missed" }
        .mapNotNull { db.table("sessions")[it.str("session_id")!!] }
        .map { it to Instant.parse(instantOf(it.str("date")!!, it.str("starts_at"))) }.maxByOrNull { it.second }
        ?.let { (s, at) -> "«${s.str("group_name")}» — ${at.atZone(poolZone).format(DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale("ru")))}" }

/** The session as the app reads it: ISO times and live counts. */
private fun Pool.sessionOut(s: JsonObject): JsonObject {
    val id = s.str("id")!!
    val roster = roster(s)
    val marks = db.table("bookings").find { it.str("session_id") == id }
    val date = s.str("date")!!
    return s + mapOf(
        "starts_at" to instantOf(date, s.str("starts_at")),
        "ends_at" to instantOf(date, s.str("ends_at") ?: s.str("starts_at")),
        "booked" to roster.size,
        "marked" to marks.count { it.str("status") != "booked" },
        "capacity" to (s.intOrNull("capacity") ?: 0),
        "started" to started(s),
    )
}

/** This month's pay by the rule «Оплаты» lists debtors by: paid with a payment for the month; else unpaid when
 *  the month's receipt is out, none when it is not. */
private fun Pool.payStatus(a: JsonObject): String {
    val month = thisMonth().take(7)
    return if (paidIn(a.id, month) > 0) "paid" else if (receipt(a.id, month) != null) "unpaid" else "none"
}

private fun Pool.rosterEntry(s: JsonObject, a: JsonObject): JsonObject {
    val sid = s.str("id")!!
    val aid = a.str("id")!!
    val parent = a.str("parent_id")?.let { db.users[it] }
    val mark = markOf(sid, aid)
    return obj(
        "booking_id" to "$sid-$aid", "kind" to (a.str("kind") ?: "regular"), "status" to (mark?.str("status") ?: "booked"),
        "late_minutes" to mark?.intOrNull("late_minutes"), "athlete_id" to aid, "name" to fullName(a),
        "coach_comment" to db.table("comments").first { it.str("session_id") == sid && it.str("athlete_id") == aid }?.str("text"),
        "contact_phone" to parent?.str("phone"), "pay_status" to payStatus(a),
        "photo_consent" to a["photo_consent"], "birthday" to false,
        "awards" to db.table("awards").find { it.str("session_id") == sid && it.str("athlete_id") == aid },
    )
}

private fun Pool.details(s: JsonObject) =
    obj("session" to sessionOut(s), "roster" to roster(s).map { rosterEntry(s, it) })

/** A note to the parents of the session's children. */
private fun Pool.notifyParents(s: JsonObject, text: String, only: Set<String>? = null): Int {
    val parents = roster(s).filter { only == null || it.str("id") in only }
        .mapNotNull { it.str("parent_id") }.distinct()
    parents.forEach { notify(it, "session", s.str("group_name").orEmpty(), text) }
    return parents.size
}

private fun Pool.groupOut(g: JsonObject): JsonObject {
    val enrolled = groupAthletes(g.str("id")!!)
    val capacity = g.intOrNull("capacity") ?: 0
    return g + mapOf("enrolled" to enrolled.size, "free" to (capacity - enrolled.size).coerceAtLeast(0),
        "birth_years" to enrolled.mapNotNull { it.intOrNull("birth_year") }.distinct())
}

private fun Pool.member(a: JsonObject): JsonObject {
    val parent = a.str("parent_id")?.let { db.users[it] }
    return obj("id" to a.str("id"), "name" to fullName(a), "birth_year" to a.intOrNull("birth_year"),
        "contact_phone" to parent?.str("phone"), "contact_name" to parent?.let(::fullName), "contact_id" to parent?.str("id"),
        "pay_status" to payStatus(a), "cert_valid_to" to a.str("cert_valid_to"))
}

private fun Pool.myGroups(me: Caller) = db.table("groups").find { me.role != "coach" || it.str("coach_id") == me.id }

private fun Pool.messageOut(m: JsonObject, me: Caller) =
    m + mapOf("mine" to (m.str("author_id") == me.id))

/** A coach keeps the login of a parent only of a child in the coach's groups; other roles are not limited here. */
fun Pool.coachMayKeep(me: Caller, userId: String) {
    if (me.role != "coach") return
    val mine = myGroups(me).map { it.str("id") }.toSet()
    val ok = db.table("athletes").all().any { a ->
        a.str("parent_id") == userId && a["groups"]?.jsonArray?.any { (it as? JsonObject)?.str("id") in mine } == true
    }
    if (!ok) forbidden()
}

fun Route.coachRoutes(pool: Pool) {
    val staff = arrayOf("coach", "admin", "owner")

    get("sessions") {
        val me = call.staff(pool, *staff)
        val from = call.request.queryParameters["from"]
        val to = call.request.queryParameters["to"]
        val groups = pool.myGroups(me).map { it.str("id") }.toSet()
        val items = pool.db.table("sessions").find { s ->
            val d = s.str("date")!!
            s.str("group_id") in groups && (from == null || d >= from) && (to == null || d <= to)
        }.sortedBy { instantOf(it.str("date")!!, it.str("starts_at")) }.map { pool.sessionOut(it) }
        call.reply(obj("items" to items))
    }
    get("sessions/{id}") {
        call.staff(pool, *staff)
        call.reply(pool.details(pool.session(call.parameters["id"]!!)))
    }
    post("sessions/{id}/mark") {
        call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        if (s.str("status") == "canceled") conflict("Тренировка отменена — отметки на неё не ставятся")
        val body = call.body()
        val aid = body.need("athlete_id")
        val status = body.need("status")
        if (status !in setOf("attended", "late", "missed", "booked")) badRequest("Неизвестная отметка")
        val sid = s.str("id")!!
        pool.markOf(sid, aid)?.let { pool.db.table("bookings").remove(it.str("id")!!) }
        var removed = 0
        var kept = 0
        if (status == "booked" || status == "missed") {
            // Снятая отметка уносит награды этой тренировки, кроме ушедших в кубок.
            pool.db.table("awards").find { it.str("session_id") == sid && it.str("athlete_id") == aid }.forEach {
                if (it.bool("spent")) kept++ else { pool.db.table("awards").remove(it.str("id")!!); removed++ }
            }
        }
        if (status != "booked") pool.db.table("bookings").add(obj("session_id" to sid, "athlete_id" to aid, "status" to status,
            "late_minutes" to body.intOrNull("late_minutes")))
        call.reply(obj("ok" to true, "no_subscription" to false, "awards_removed" to removed, "awards_kept" to kept))
    }
    post("sessions/{id}/comment") {
        call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        val body = call.body()
        val aid = body.need("athlete_id")
        val text = body.str("text")?.trim().orEmpty()
        pool.db.table("comments").removeIf { it.str("session_id") == s.str("id") && it.str("athlete_id") == aid }
        if (text.isNotEmpty()) {
            pool.db.table("comments").add(obj("session_id" to s.str("id"), "athlete_id" to aid, "text" to text))
            pool.notifyParents(s, "Комментарий тренера: $text", setOf(aid))
        }
        call.reply(obj("comment" to text.ifEmpty { null }, "notified" to text.isNotEmpty()))
    }
    post("sessions/{id}/announce") {
        call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        call.reply(obj("ok" to true, "notified" to pool.notifyParents(s, call.body().need("text"))))
    }
    post("sessions/{id}/cancel") {
        val me = call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        if (started(s)) conflict("Тренировка уже прошла — отменить её нельзя")
        val reason = call.body().need("reason")
        pool.db.table("sessions").update(s.str("id")!!, mapOf("status" to "canceled", "cancel_reason" to reason))
        // The admin's journal lists the cancellation and can undo it.
        pool.db.table("audit").add(obj("action" to "session.cancel", "title" to "Отмена тренировки: ${s.str("group_name")} ${s.str("date")}",
            "actor_name" to fullName(me.user), "who" to "staff", "payload" to obj("session_id" to s.str("id")), "can_undo" to true))
        pool.notifyParents(s, "Тренировка отменена: $reason")
        call.ok()
    }
    post("sessions/{id}/restore") {
        call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        if (s.str("status") != "canceled") conflict("Тренировка не отменена")
        if (started(s)) conflict("Тренировка уже прошла — вернуть её в расписание нельзя")
        pool.db.table("sessions").update(s.str("id")!!, mapOf("status" to "planned", "cancel_reason" to null))
        pool.notifyParents(s, "Тренировка возвращена в расписание")
        // The bookings of the session's roster come back with it.
        call.reply(obj("restored" to pool.groupAthletes(s.str("group_id")!!).size))
    }
    post("sessions/{id}/move") {
        call.staff(pool, *staff)
        val s = pool.session(call.parameters["id"]!!)
        if (s.str("status") == "canceled") conflict("Отменённую тренировку перенести нельзя")
        val body = call.body()
        val at = runCatching { Instant.parse(body.need("starts_at")) }.getOrNull() ?: badRequest("Не разобрали время")
        if (at <= Instant.now()) conflict("Перенести можно только на будущее время")
        val local = at.atZone(poolZone)
        pool.db.table("sessions").update(s.str("id")!!, mapOf("date" to local.toLocalDate().toString(),
            "starts_at" to at.toString(), "ends_at" to at.plusSeconds(45 * 60).toString(),
            "moved_from" to instantOf(s.str("date")!!, s.str("starts_at")), "move_reason" to body.str("reason")))
        val notified = pool.notifyParents(s, "Тренировка перенесена")
        call.reply(obj("notified" to notified, "lane" to s.intOrNull("lane"), "lane_changed" to false))
    }

    post("awards") {
        call.staff(pool, *staff)
        val body = call.body()
        val sid = body.need("session_id")
        val aid = body.need("athlete_id")
        val mark = pool.markOf(sid, aid)?.str("status")
        if (mark != "attended" && mark != "late") conflict("Награду дают только тем, кто был на тренировке")
        call.reply(pool.db.table("awards").add(body.without("id") + mapOf("spent" to false)))
    }
    delete("awards/{id}") {
        call.staff(pool, *staff)
        val award = pool.db.table("awards")[call.parameters["id"]!!] ?: notFound()
        if (award.bool("spent")) conflict("Награда уже ушла в кубок")
        pool.db.table("awards").remove(award.str("id")!!)
        call.ok()
    }

    get("groups/{id}/members") {
        call.staff(pool, *staff)
        val id = call.parameters["id"]!!
        pool.db.table("groups")[id] ?: notFound()
        call.reply(obj("items" to pool.groupAthletes(id).map { pool.member(it) }, "pay_month" to LocalDate.now(poolZone).toString().take(7)))
    }
    patch("groups/{id}/capacity") {
        call.staff(pool, *staff)
        val id = call.parameters["id"]!!
        val capacity = call.body().intOrNull("capacity")?.takeIf { it in 1..60 } ?: badRequest("Наполняемость — от 1 до 60")
        val g = pool.db.table("groups").update(id, mapOf("capacity" to capacity)) ?: notFound()
        call.reply(pool.groupOut(g))
    }
    get("groups/{id}/register") {
        call.staff(pool, *staff)
        val g = pool.db.table("groups")[call.parameters["id"]!!] ?: notFound()
        val from = call.request.queryParameters["from"].orEmpty()
        val to = call.request.queryParameters["to"] ?: "9999"
        val sessions = pool.db.table("sessions").find { it.str("group_id") == g.str("id") && it.str("date")!! >= from && it.str("date")!! < to }
        val ids = sessions.map { it.str("id") }.toSet()
        val members = pool.groupAthletes(g.str("id")!!)
        // Children who left the group in this period or later are listed too, as gone, with the day they left.
        val gone = pool.db.table("athletes").find { it !in members && !it.bool("archived") }.mapNotNull { a ->
            a.stays().lastOrNull { it.str("id") == g.str("id") }?.str("left_on")?.takeIf { it >= from }
                ?.let { obj("id" to a.str("id"), "full_name" to fullName(a), "member" to false, "planned" to true, "left_on" to it) }
        }
        call.reply(obj(
            "group" to obj("id" to g.str("id"), "name" to g.str("name")),
            "sessions" to sessions.map { pool.sessionOut(it) },
            "athletes" to members.map { obj("id" to it.str("id"), "full_name" to fullName(it), "member" to true) } + gone,
            "marks" to pool.db.table("bookings").find { it.str("session_id") in ids },
        ))
    }
    // The one dashboard/remind (admin's missing list, money's payment reminders, the coach): once a day per child and kind.
    post("dashboard/remind") {
        call.staff(pool, *staff, "accountant")
        val body = call.body()
        val kind = body.need("kind")
        val today = LocalDate.now(poolZone).toString()
        var sent = 0
        var already = 0
        body["ids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty().forEach { aid ->
            val seen = pool.db.table("reminders").first { it.str("athlete_id") == aid && it.str("kind") == kind && it.str("day") == today }
            if (seen != null) { already++; return@forEach }
            val a = pool.db.table("athletes")[aid] ?: return@forEach
            val parent = a.str("parent_id") ?: return@forEach
            pool.db.table("reminders").add(obj("athlete_id" to aid, "kind" to kind, "day" to today))
            pool.db.table("athletes").update(aid, mapOf("reminded_$kind" to now()))
            if (kind == "payment") pool.notify(parent, "payment", "Оплата абонемента", "Напоминаем об оплате за этот месяц.")
            else pool.notify(parent, "remind", "Напоминание", when (kind) {
                "cert" -> "Принесите справку для бассейна или загрузите её в приложении."
                "docs" -> "Заполните анкету ребёнка в приложении."
                "absent" -> pool.lastMissed(aid)?.let { "${fullName(a)} пропустил(а) тренировку $it." }
                else -> null
            } ?: "Загляните в приложение бассейна.")
            sent++
        }
        call.reply(obj("sent" to sent, "already" to already))
    }

    get("substitutions") {
        val me = call.staff(pool, *staff)
        call.reply(obj("items" to pool.db.table("substitutions").find {
            (it.str("from_coach_id") == me.id && !it.bool("hidden_from")) || (it.str("to_coach_id") == me.id && !it.bool("hidden_to"))
        }.map { sub ->
            // A moved session takes its hand-over along to the new date.
            val s = pool.db.table("sessions")[sub.str("session_id")!!] ?: return@map sub
            sub + mapOf("date" to s.str("date"), "starts_at" to instantOf(s.str("date")!!, s.str("starts_at")))
        }))
    }
    get("substitutions/free") {
        val me = call.staff(pool, *staff)
        call.reply(obj("items" to pool.db.users.find { "coach" in it.roles() && it.str("id") != me.id && !it.bool("deleted") }
            .map { obj("id" to it.str("id"), "name" to listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ")) }))
    }
    post("substitutions") {
        val me = call.staff(pool, *staff)
        val body = call.body()
        val s = pool.session(body.need("session_id"))
        val to = pool.db.users[body.need("coach_id")] ?: notFound("Тренера нет")
        if (started(s)) conflict("Тренировка уже прошла")
        call.reply(pool.db.table("substitutions").add(obj("session_id" to s.str("id"), "date" to s.str("date"), "group_name" to s.str("group_name"),
            "starts_at" to instantOf(s.str("date")!!, s.str("starts_at")), "from_coach_id" to me.id, "from_coach_name" to fullName(me.user),
            "to_coach_id" to to.str("id"), "to_coach_name" to fullName(to), "status" to "pending")))
    }
    post("substitutions/{id}/{action}") {
        val me = call.staff(pool, *staff)
        val action = call.parameters["action"]!!
        val table = pool.db.table("substitutions")
        val sub = table[call.parameters["id"]!!] ?: notFound()
        val id = sub.str("id")!!
        when (action) {
            "accept", "decline" -> {
                if (sub.str("to_coach_id") != me.id) forbidden()
                if (sub.str("status") != "pending") conflict("Передача уже решена")
                table.update(id, mapOf("status" to if (action == "accept") "accepted" else "declined"))
                if (action == "accept") pool.db.table("sessions").update(sub.str("session_id")!!, mapOf(
                    "coach_id" to me.id, "coach_name" to fullName(me.user), "substituted_from" to sub.str("from_coach_name")))
            }
            "hide" -> table.update(id, mapOf(if (sub.str("to_coach_id") == me.id) "hidden_to" to true else "hidden_from" to true))
            else -> notFound()
        }
        call.ok()
    }
    post("substitutions/hide-finished") {
        val me = call.staff(pool, *staff)
        val table = pool.db.table("substitutions")
        val done = table.find { it.str("status") != "pending" && (it.str("from_coach_id") == me.id || it.str("to_coach_id") == me.id) }
        done.forEach { table.update(it.str("id")!!, mapOf(if (it.str("to_coach_id") == me.id) "hidden_to" to true else "hidden_from" to true)) }
        call.reply(obj("hidden" to done.size))
    }
    delete("substitutions/{id}") {
        val me = call.staff(pool, *staff)
        val table = pool.db.table("substitutions")
        val sub = table[call.parameters["id"]!!] ?: notFound()
        if (sub.str("from_coach_id") != me.id) forbidden()
        if (sub.str("status") != "pending") conflict("Передача уже решена")
        table.update(sub.str("id")!!, mapOf("status" to "canceled"))
        call.ok()
    }

    // A child of my groups as a chat row (with its «coach» branch's last message), or null when
    // the child is not mine or [q] (child's or parent's surname, group) does not find it.
    fun chatRow(me: Caller, a: JsonObject, q: String? = null): JsonObject? {
        val groups = pool.myGroups(me).associateBy { it.str("id") }
        val group = a["groups"]?.jsonArray?.mapNotNull { it as? JsonObject }?.firstOrNull { it.str("id") in groups } ?: return null
        val words = listOfNotNull(a.str("last_name"), a.str("parent_id")?.let { pool.db.users[it] }?.str("last_name"), groups[group.str("id")]?.str("name"))
        if (q != null && (q.isEmpty() || words.none { it.lowercase().contains(q) })) return null
        val last = pool.db.table("branch").find { it.str("kind") == "coach" && it.str("athlete_id") == a.str("id") }.lastOrNull()
        return obj("id" to a.str("id"), "name" to "${fullName(a)} · ${group.str("name")}", "athlete_id" to a.str("id"),
            "athlete_name" to fullName(a), "waiting" to (last != null && !last.bool("from_staff")), "last_text" to last?.str("body"),
            "last_at" to last?.str("created_at"))
    }
    // Переписка с родителем — ветка «coach» чата ребёнка: все дети моих групп, недавние разговоры сверху.
    get("chat/coach") {
        val me = call.staff(pool, *staff)
        val rows = pool.db.table("athletes").all().mapNotNull { a -> chatRow(me, a) }.sortedByDescending { it.str("last_at").orEmpty() }
        call.reply(obj("items" to rows, "waiting" to rows.count { it.bool("waiting") }))
    }
    // Поиск собеседников: дети моих групп по фамилии ребёнка, фамилии родителя или группе.
    get("chat/search") {
        val me = call.staff(pool, *staff)
        val q = call.request.queryParameters["q"].orEmpty().trim().lowercase()
        call.reply(obj("items" to pool.db.table("athletes").all().mapNotNull { a -> chatRow(me, a, q) }))
    }
    get("chat/staff") {
        val me = call.staff(pool, *staff)
        call.reply(obj("items" to pool.db.table("staff_chat").find { it.str("coach_id") == me.id }.map { pool.messageOut(it, me) }))
    }
    post("chat/staff") {
        val me = call.staff(pool, *staff)
        pool.db.table("staff_chat").add(obj("coach_id" to me.id, "body" to call.body().need("text"), "author_id" to me.id,
            "author" to fullName(me.user), "from_staff" to false))
        call.ok()
    }
    get("chat/peers") {
        val me = call.staff(pool, *staff)
        call.reply(obj("items" to pool.db.users.find { "coach" in it.roles() && it.str("id") != me.id }.map { u ->
            obj("coach_id" to u.str("id"), "name" to fullName(u), "unread" to 0)
        }))
    }
    get("chat/peer/{id}") {
        val me = call.staff(pool, *staff)
        val pair = setOf(me.id, call.parameters["id"]!!)
        call.reply(obj("items" to pool.db.table("peer_chat").find { setOf(it.str("from"), it.str("to")) == pair }
            .map { pool.messageOut(it, me) }))
    }
    post("chat/peer/{id}") {
        val me = call.staff(pool, *staff)
        pool.db.table("peer_chat").add(obj("from" to me.id, "to" to call.parameters["id"], "author_id" to me.id, "body" to call.body().need("text")))
        call.ok()
    }

    // «Не ходят»: ни разу не пришедшие (без отметок «был» на прошедших тренировках) и подряд пропустившие
    // по отметкам, и сообщения тренера администратору.
    get("coach/absence-flags") {
        val me = call.staff(pool, *staff)
        val items = pool.myGroups(me).flatMap { g ->
            val held = pool.db.table("sessions").find { it.str("group_id") == g.str("id") && started(it) && it.str("status") != "canceled" }
                .sortedByDescending { instantOf(it.str("date")!!, it.str("starts_at")) }
            pool.groupAthletes(g.str("id")!!).mapNotNull { a ->
                // Only the trainings since the child joined the group count.
                val joined = a["groups"]?.jsonArray?.mapNotNull { it as? JsonObject }?.firstOrNull { it.str("id") == g.str("id") }?.str("since")
                val past = held.filter { joined == null || it.str("date")!! >= joined }
                val marks = past.map { pool.markOf(it.str("id")!!, a.str("id")!!)?.str("status") }
                val came = past.filterIndexed { i, _ -> marks[i] == "attended" || marks[i] == "late" }
                val never = came.isEmpty() && past.size >= 2
                val missed = if (never) past.size else marks.filterNotNull().takeWhile { it == "missed" }.size
                if (missed < 2) return@mapNotNull null
                val report = pool.db.table("absence_reports").find { it.str("athlete_id") == a.str("id") && it.str("status") == "open" }.lastOrNull()
                obj("athlete_id" to a.str("id"), "name" to fullName(a), "kind" to if (never) "never" else "streak", "missed" to missed,
                    "lessons" to past.size, "since" to past.last().str("date"), "last_attended" to came.firstOrNull()?.str("date"),
                    "reason" to if (never) "ни разу не пришёл(ла), тренировок: $missed" else "пропустил(а) подряд: $missed",
                    "groups" to listOf(obj("id" to g.str("id"), "name" to g.str("name"))),
                    "report" to report?.let { obj("by_me" to (it.str("coach_id") == me.id), "coach_name" to it.str("coach_name"), "created_at" to it.str("created_at")) })
            }
        }
        call.reply(obj("items" to items))
    }
    get("coach/absence-reports") {
        val me = call.staff(pool, *staff)
        call.reply(obj("items" to pool.db.table("absence_reports").find { it.str("coach_id") == me.id }))
    }
    post("coach/absence-reports") {
        val me = call.staff(pool, *staff)
        val body = call.body()
        val a = pool.db.table("athletes")[body.need("athlete_id")] ?: notFound("Ребёнка нет")
        call.reply(pool.db.table("absence_reports").add(obj("athlete_id" to a.str("id"), "child_name" to fullName(a),
            "note" to body.str("note"), "coach_id" to me.id, "coach_name" to fullName(me.user), "status" to "open", "by_me" to true)))
    }

    // Персональные тренировки: ключ «Заботы» и ручные записи.
    get("me/personal/summary") {
        val me = call.staff(pool, *staff)
        val key = pool.db.table("personal_keys").first { it.str("coach_id") == me.id }
        val coming = pool.db.table("personal").find { b ->
            b.str("coach_id") == me.id && (runCatching { Instant.parse(b.str("starts_at")) }.getOrNull() ?: Instant.MIN) > Instant.now()
        }
        call.reply(obj("connected" to (key != null), "upcoming" to coming.size))
    }
    get("me/personal") {
        val me = call.staff(pool, *staff)
        call.reply(obj("remote" to (pool.db.table("personal_keys").first { it.str("coach_id") == me.id } != null),
            "bookings" to pool.db.table("personal").find { it.str("coach_id") == me.id }.sortedBy { it.str("starts_at") }))
    }
    put("me/personal/key") {
        val me = call.staff(pool, *staff)
        val key = call.body().need("key")
        pool.db.table("personal_keys").removeIf { it.str("coach_id") == me.id }
        pool.db.table("personal_keys").add(obj("coach_id" to me.id, "key" to key))
        call.ok()
    }
    delete("me/personal/key") {
        val me = call.staff(pool, *staff)
        pool.db.table("personal_keys").removeIf { it.str("coach_id") == me.id }
        call.ok()
    }
    post("me/personal/bookings") {
        val me = call.staff(pool, *staff)
        val body = call.body()
        val row = pool.db.table("personal").add(body + mapOf("coach_id" to me.id, "source" to "manual"))
        call.reply(pool.db.table("personal").update(row.str("id")!!, mapOf("ext_id" to row.str("id")))!!)
    }
    put("me/personal/bookings/{id}") {
        val me = call.staff(pool, *staff)
        val row = pool.db.table("personal")[call.parameters["id"]!!]?.takeIf { it.str("coach_id") == me.id } ?: notFound()
        call.reply(pool.db.table("personal").update(row.str("id")!!, call.body().toMap())!!)
    }

    // Сообщение группе: уходит родителям всех записанных.
    post("group-chat/{groupId}") {
        val me = call.staff(pool, *staff)
        val g = pool.db.table("groups")[call.parameters["groupId"]!!] ?: notFound("Группы нет")
        val text = call.body().need("text")
        pool.db.table("group_chat").add(obj("group_id" to g.str("id"), "author_id" to me.id, "author" to fullName(me.user), "body" to text))
        pool.groupAthletes(g.str("id")!!).mapNotNull { it.str("parent_id") }.distinct().forEach {
            pool.notify(it, "group_chat", g.str("name").orEmpty(), text, mapOf("type" to "group_chat"))
        }
        call.ok()
    }

    // Телефон входа и сброс пароля родителя: staff/users/{id}/phone and password-reset are served by staffRoutes,
    // which lets a coach through for the families of the coach's groups (coachMayKeep).

    // Дорожки чаши на день: тренировки групп по дорожкам, мои — с пометкой.
    get("dashboard/pool-lanes") {
        val me = call.staff(pool, *staff)
        val day = call.request.queryParameters["day"] ?: LocalDate.now(poolZone).toString()
        val coaches = pool.db.users.find { "coach" in it.roles() }
        val mark = { id: String? -> coaches.firstOrNull { it.str("id") == id }?.let { fullName(it).take(2) } }
        val items = pool.db.table("sessions").find { it.str("date") == day && it.str("status") != "canceled" }.map { s ->
            val g = pool.db.table("groups")[s.str("group_id")!!]
            val start = instantOf(day, s.str("starts_at")).let { Instant.parse(it).atZone(poolZone).toLocalTime().toString().take(5) }
            val end = instantOf(day, s.str("ends_at") ?: s.str("starts_at")).let { Instant.parse(it).atZone(poolZone).toLocalTime().toString().take(5) }
            obj("kind" to "group", "start_time" to start, "end_time" to end, "lane" to s.intOrNull("lane"), "title" to s.str("group_name"),
                "span" to (g?.intOrNull("lanes") ?: 1), "mine" to (g?.str("coach_id") == me.id), "coach_mark" to mark(g?.str("coach_id")),
                "group_name" to s.str("group_name"))
        }
        call.reply(obj("day" to day, "lanes" to 4, "items" to items,
            "marks" to coaches.map { obj("mark" to fullName(it).take(2), "name" to fullName(it)) }))
    }

    // Календарь тренера: ссылка-подписка, чужие календари занятости, «поверх занятости».
    fun Pool.calendarOf(me: Caller): JsonObject {
        val cal = db.table("coach_calendar")[me.id] ?: db.table("coach_calendar").add(obj("id" to me.id, "allow_over_busy" to false))
        return obj("link" to cal["link"], "allow_over_busy" to cal.bool("allow_over_busy"),
            "busy" to db.table("busy_calendars").find { it.str("coach_id") == me.id })
    }
    get("me/calendar") { val me = call.staff(pool, *staff); call.reply(pool.calendarOf(me)) }
    post("me/calendar/link") {
        val me = call.staff(pool, *staff)
        pool.calendarOf(me)
        val token = (1..24).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
        pool.db.table("coach_calendar").update(me.id, mapOf("link" to obj("url" to "https://pool.example/cal/$token.ics")))
        call.ok()
    }
    post("me/calendar/over-busy") {
        val me = call.staff(pool, *staff)
        pool.calendarOf(me)
        pool.db.table("coach_calendar").update(me.id, mapOf("allow_over_busy" to call.body().bool("allow")))
        call.reply(pool.calendarOf(me))
    }
    post("me/calendar/busy") {
        val me = call.staff(pool, *staff)
        val url = call.body().need("url")
        if (!url.startsWith("http")) badRequest("Нужна ссылка https://…")
        call.reply(pool.db.table("busy_calendars").add(obj("coach_id" to me.id, "url" to url, "title" to url.substringAfter("//").substringBefore('/'),
            "status" to "ok", "events_count" to 0, "last_sync_at" to now())))
    }
    delete("me/calendar/busy/{id}") {
        val me = call.staff(pool, *staff)
        pool.db.table("busy_calendars").removeIf { it.str("id") == call.parameters["id"] && it.str("coach_id") == me.id }
        call.ok()
    }
    post("me/calendar/busy/{id}/sync") {
        val me = call.staff(pool, *staff)
        val row = pool.db.table("busy_calendars")[call.parameters["id"]!!]?.takeIf { it.str("coach_id") == me.id } ?: notFound()
        call.reply(pool.db.table("busy_calendars").update(row.str("id")!!, mapOf("last_sync_at" to now()))!!)
    }

    // Анкета тренера: черновик, отправка на согласование, ссылка на персональные.
    fun Pool.profileOf(me: Caller): JsonObject {
        val p = db.table("coach_profiles")[me.id] ?: db.table("coach_profiles").add(obj("id" to me.id,
            "draft" to obj("full_name" to fullName(me.user)), "personal" to obj("enabled" to false)))
        return obj("profile" to p["profile"], "profile_updated_at" to p["profile_updated_at"], "pending" to p["pending"],
            "last_decision" to p["last_decision"], "draft" to p["draft"], "personal" to p["personal"],
            "specializations" to obj("kids" to "Дети", "adults" to "Взрослые", "sport" to "Спорт"))
    }
    get("me/coach-profile") { val me = call.staff(pool, *staff); call.reply(pool.profileOf(me)) }
    post("me/coach-profile") {
        val me = call.staff(pool, *staff)
        pool.profileOf(me)
        val data = call.body()["data"] as? JsonObject ?: badRequest("Нет анкеты")
        val pending = pool.db.table("profile_requests").add(obj("coach_id" to me.id, "data" to data))
        pool.db.table("coach_profiles").update(me.id, mapOf("draft" to data, "pending" to obj("id" to pending.str("id"), "data" to data, "created_at" to now())))
        call.reply(obj("ok" to true, "id" to pending.str("id")))
    }
    put("me/coach-profile/personal") {
        val me = call.staff(pool, *staff)
        val was = pool.profileOf(me)["personal"] as? JsonObject ?: obj()
        val body = call.body()
        val next = was + listOfNotNull(
            body["enabled"]?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.let { "enabled" to it },
            body.str("url")?.let { "url" to it },
        ).toMap() + mapOf("enabled_by_self" to true)
        pool.db.table("coach_profiles").update(me.id, mapOf("personal" to next))
        call.reply(obj("personal" to next))
    }
}
