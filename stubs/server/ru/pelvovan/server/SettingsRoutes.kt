// Stand-in for the pool's API server: «Настройки бассейна» (texts, water, directions, prices,
// closures) and the site announcements seen from the admin.
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

private val TEXTS = listOf("pool_info", "pool_timeline", "pool_checklist", "pool_rules")

private val REASONS = linkedMapOf(
    "sanitary" to "Санитарный день", "heating" to "Работы на теплосети",
    "filters" to "Замена фильтров", "other" to "Другая причина",
)

private fun JsonElement?.number(): Double? = (this as? JsonPrimitive)?.content?.replace(',', '.')?.toDoubleOrNull()

/** Ids of uploaded files as `{id, mime}` items. */
private fun Pool.mediaOf(ids: List<String>): List<JsonObject> =
    ids.map { obj("id" to it, "mime" to (db.table("files")[it]?.str("mime") ?: "image/jpeg")) }

/** A saved form becomes the content the app reads back: numbers parsed, media ids expanded. */
private fun Pool.content(key: String, form: JsonObject): JsonObject {
    val media = mediaOf(form.strings("media_ids").ifEmpty { form.strings("media") })
    return when (key) {
        "pool_info" -> form.without("media_ids") + listOf("length_m", "lanes", "free_swim_per_lane", "depth_from_m", "depth_to_m")
            .associateWith { form[it].number() } + mapOf("media" to media)
        "pool_timeline" -> form + mapOf(
            "stages" to jsonOf((form["stages"] as? JsonArray).orEmpty().map { s ->
                s.jsonObject + mapOf("minutes" to s.jsonObject["minutes"].number()?.toInt())
            }),
            "media" to media,
        )
        else -> form + mapOf("media" to media)
    }
}

private fun Pool.directions(): JsonObject =
    obj("directions" to db.table("directions").all().sortedBy { (it["sort"] as? JsonPrimitive)?.doubleOrNull ?: 0.0 })

private fun Pool.direction(form: JsonObject): Map<String, Any?> = mapOf(
    "title" to form.str("title"), "description" to form.str("description").orEmpty(),
    "active" to ((form["active"] as? JsonPrimitive)?.content != "false"),
    "link_title" to form.str("link_title"), "link_url" to form.str("link_url"),
    "media" to mediaOf(form.strings("media_ids")),
)

/** Sessions the closure would cancel: planned ones whose date falls in the period. */
private fun Pool.hit(body: JsonObject): List<JsonObject> {
    val from = body.need("starts_at").take(10)
    val to = body.need("ends_at").take(10)
    return db.table("sessions").find { it.str("status") != "canceled" && it.str("date").orEmpty() in from..to }
}

private fun Pool.families(sessions: List<JsonObject>): Int {
    val groups = sessions.mapNotNull { it.str("group_id") }.toSet()
    return db.table("athletes").find { a ->
        (a["groups"] as? JsonArray).orEmpty().any { (it as? JsonObject)?.str("id") in groups }
    }.mapNotNull { it.str("parent_id") }.toSet().size
}

/** A closure's bound as an instant: the app sends a bare date for a whole day (the start of the day, or
 *  for the end its last minute) and "date T time" by hours, both on the pool's clock. */
private fun bound(value: String, end: Boolean): String {
    val zone = ZoneId.of("Asia/Novosibirsk")
    if (value.length == 10) return LocalDate.parse(value).atTime(if (end) LocalTime.of(23, 59, 59) else LocalTime.MIN).atZone(zone).toInstant().toString()
    return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrElse { LocalDateTime.parse(value).atZone(zone).toInstant() }.toString()
}

private fun reasonWord(body: JsonObject): String =
    if (body.str("reason") == "other") body.str("reason_text").orEmpty() else REASONS[body.str("reason")].orEmpty()

/** This school year (from September) and the next, each saved or with the tariff's prices. */
private fun Pool.prices(): JsonObject {
    val now = LocalDate.now().let { if (it.monthValue >= 9) it.year else it.year - 1 }
    return obj("current" to now, "years" to listOf(now, now + 1).map { y ->
        db.table("prices")["$y"] ?: obj("school_year" to y, "label" to "$y/${(y + 1) % 100}", "first_child" to 4000, "other_children" to 3500, "saved" to false)
    })
}

private fun Pool.profileRow(id: String): JsonObject =
    db.table("coach_profiles")[id] ?: db.table("coach_profiles").add(obj("id" to id, "personal" to obj("enabled" to false)))

private fun Pool.coaches(): JsonObject = obj(
    "items" to db.users.find { "coach" in it.roles() }.map { u ->
        val p = profileRow(u.str("id")!!)
        obj("user_id" to u.str("id"), "name" to listOfNotNull(u.str("last_name"), u.str("first_name")).joinToString(" "), "phone" to u.str("phone"), "profile" to p["profile"],
            "pending" to p["pending"], "personal" to p["personal"], "profile_updated_at" to p["profile_updated_at"])
    },
    "specializations" to obj("kids" to "Дети", "adults" to "Взрослые", "sport" to "Спорт"),
)

/** Decides a coach's submitted profile: approved (as sent or with the admin's edits) or returned. */
private fun Pool.decide(requestId: String, profile: JsonElement?, note: String?) {
    val coach = db.table("profile_requests")[requestId]?.str("coach_id") ?: notFound("Анкета не найдена")
    val changes = mutableMapOf<String, Any?>("pending" to null, "last_decision" to obj("status" to if (note == null) "approved" else "returned", "admin_note" to note, "at" to now()))
    if (note == null) changes += mapOf("profile" to profile, "profile_updated_at" to now())
    db.table("coach_profiles").update(coach, changes)
}

fun Route.settingsRoutes(pool: Pool) {
    val db = pool.db
    val texts = { db.table("pool_settings") }
    get("pool-settings") {
        call.staff(pool, "admin", "owner")
        val rows = TEXTS.associateWith { texts()[it] }
        call.reply(obj(
            *TEXTS.map { it to (rows[it]?.get("value") ?: obj()) }.toTypedArray(),
            "updated" to rows.filterValues { it != null }.mapValues { (_, r) -> obj("at" to r!!.str("updated_at"), "by_name" to r.str("by_name")) },
            "water" to (texts()["water"]?.get("value") ?: obj("temp_c" to null, "measured" to false, "min_c" to 10, "max_c" to 40)),
            "directions" to pool.directions()["directions"],
            "pending_profiles" to db.table("coach_profiles").find { !it["pending"].isNullish() }.size,
        ))
    }
    for (key in TEXTS) put("pool-settings/$key") {
        val who = call.staff(pool, "admin", "owner")
        val form = call.body()["value"] as? JsonObject ?: badRequest("Нет формы")
        val row = obj("id" to key, "value" to pool.content(key, form), "updated_at" to now(), "by_name" to who.user.str("first_name"))
        if (texts().update(key, row) == null) texts().add(row)
        call.ok()
    }
    put("pool-settings/water") {
        val who = call.staff(pool, "admin", "owner")
        val body = call.body()
        val t = body["temp_c"].number() ?: badRequest("Температура — числом")
        if (t < 10 || t > 40) badRequest("От 10 до 40 °C")
        val water = obj("temp_c" to body.str("temp_c"), "measured" to true, "updated_at" to now(),
            "updated_by" to who.user.str("first_name"), "min_c" to 10, "max_c" to 40)
        val row = obj("id" to "water", "value" to water)
        if (texts().update("water", row) == null) texts().add(row)
        call.reply(obj("ok" to true, "water" to water))
    }

    get("pool-settings/directions") { call.staff(pool, "admin", "owner"); call.reply(pool.directions()) }
    post("pool-settings/directions") {
        call.staff(pool, "admin", "owner")
        val sort = db.table("directions").all().size + 1
        db.table("directions").add(obj("sort" to sort) + pool.direction(call.body()))
        call.reply(pool.directions())
    }
    patch("pool-settings/directions/{id}") {
        call.staff(pool, "admin", "owner")
        db.table("directions").update(call.id(), pool.direction(call.body())) ?: notFound()
        call.reply(pool.directions())
    }
    delete("pool-settings/directions/{id}") {
        call.staff(pool, "admin", "owner")
        db.table("directions").remove(call.id()) ?: notFound()
        call.reply(pool.directions())
    }
    post("pool-settings/directions/order") {
        call.staff(pool, "admin", "owner")
        call.body().strings("ids").forEachIndexed { i, id -> db.table("directions").update(id, mapOf("sort" to jsonOf(i + 1))) }
        call.reply(pool.directions())
    }

    get("pool-settings/prices") { call.staff(pool, "admin", "owner"); call.reply(pool.prices()) }
    put("pool-settings/prices/{year}") {
        val who = call.staff(pool, "admin", "owner")
        val y = call.id("year").toIntOrNull() ?: badRequest("Год — числом")
        val row = call.body() + mapOf("id" to jsonOf("$y"), "school_year" to jsonOf(y), "label" to jsonOf("$y/${(y + 1) % 100}"),
            "saved" to jsonOf(true), "updated_at" to jsonOf(now()), "updated_by" to jsonOf(who.user.str("first_name")))
        if (db.table("prices").update("$y", row) == null) db.table("prices").add(row)
        call.reply(pool.prices())
    }

    get("pool-settings/closures") {
        call.staff(pool, "admin", "owner")
        call.reply(obj("items" to db.table("closures").all().reversed(), "reasons" to REASONS))
    }
    post("pool-settings/closures/preview") {
        call.staff(pool, "admin", "owner")
        val body = call.body()
        val hit = pool.hit(body)
        call.reply(obj("sessions" to hit.size, "families" to pool.families(hit),
            "message" to "В связи с «${reasonWord(body)}» бассейн не работает. Тренировки в эти дни отменены."))
    }
    post("pool-settings/closures") {
        val who = call.staff(pool, "admin", "owner")
        val body = call.body()
        val hit = pool.hit(body)
        hit.forEach { db.table("sessions").update(it.str("id")!!, mapOf("status" to jsonOf("canceled"))) }
        val notify = body.bool("notify_existing")
        val families = if (notify) pool.families(hit) else 0
        val row = db.table("closures").add(body + mapOf(
            "starts_at" to bound(body.need("starts_at"), false), "ends_at" to bound(body.need("ends_at"), true), "notify" to jsonOf(notify), "sessions_canceled" to jsonOf(hit.size),
            "created_by_name" to jsonOf(who.user.str("first_name")),
        ))
        call.reply(obj("id" to row.str("id"), "sessions_canceled" to hit.size, "notified" to families))
    }
    delete("pool-settings/closures/{id}") {
        call.staff(pool, "admin", "owner")
        db.table("closures").update(call.id(), mapOf("canceled_at" to jsonOf(now()))) ?: notFound()
        call.ok()
    }

    get("pool-settings/site/announcements") {
        call.staff(pool, "admin", "owner")
        call.reply(obj("items" to db.table("announcements").find { it.str("title") != null }.map { a ->
            a + mapOf("state" to jsonOf("live"), "preview" to a)
        }))
    }

    get("pool-settings/coaches") { call.staff(pool, "admin", "owner"); call.reply(pool.coaches()) }
    put("pool-settings/coaches/{id}") {
        call.staff(pool, "admin", "owner")
        val data = call.body()["data"] as? JsonObject ?: badRequest("Нет анкеты")
        pool.profileRow(call.id())
        db.table("coach_profiles").update(call.id(), mapOf("profile" to data, "profile_updated_at" to now()))
        call.ok()
    }
    put("pool-settings/coaches/{id}/personal") {
        val who = call.staff(pool, "admin", "owner")
        val was = pool.profileRow(call.id())["personal"] as? JsonObject ?: obj()
        val body = call.body()
        val enabled = (body["enabled"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
        val next = was + listOfNotNull(
            enabled?.let { "enabled" to it },
            enabled?.let { "enabled_at" to now() },
            body.str("url")?.let { "url" to it.ifBlank { null } },
        ).toMap() + mapOf("enabled_by_self" to false, "enabled_by_name" to who.user.str("first_name"))
        db.table("coach_profiles").update(call.id(), mapOf("personal" to next))
        call.reply(obj("personal" to next))
    }
    post("pool-settings/coach-requests/{id}/approve") {
        call.staff(pool, "admin", "owner")
        val sent = call.body()["data"]?.takeUnless { it.isNullish() }
        pool.decide(call.id(), sent ?: db.table("profile_requests")[call.id()]?.get("data"), null)
        call.ok()
    }
    post("pool-settings/coach-requests/{id}/reject") {
        call.staff(pool, "admin", "owner")
        pool.decide(call.id(), null, call.body().str("admin_note").orEmpty())
        call.ok()
    }
}
