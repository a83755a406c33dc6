// Stand-in for the pool's API server: second parents, photo consent, the media feed and the
// public pool pages.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive

private fun inviteToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))

fun Route.familyRoutes(pool: Pool) {
    val db = pool.db
    val athletes = db.table("athletes")
    val invites = db.table("invites")
    fun name(id: String?) = db.users[id.orEmpty()]?.let { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") }

    // Second parents: the main parent invites by a one-time token; the invitee accepts it.
    get("me/guardians") {
        val me = call.caller(pool)
        val own = pool.athletesOf(me.id).filter { it.str("parent_id") == me.id }
        val asks = db.table("guardian_requests")
        call.reply(obj(
            "guardians" to own.flatMap { a ->
                a.strings("guardian_ids").map { obj("id" to "${a.id}-$it", "athlete_id" to a.id, "user_id" to it, "name" to name(it), "phone" to db.users[it]?.str("phone")) }
            },
            "invites" to own.flatMap { a -> invites.find { it.str("athlete_id") == a.id && !it.bool("used") }.map { it.without("token") } },
            "requests" to asks.find { r -> r.str("status") == "pending" && own.any { it.id == r.str("athlete_id") } },
            "asked" to asks.find { it.str("user_id") == me.id && it.str("status") == "pending" }
                .map { it + mapOf("expired" to (it.str("expires_at")!! < Instant.now().toString())) },
        ))
    }
    post("me/athletes/{id}/guardian-invites") {
        val me = call.caller(pool)
        val athlete = pool.athleteFor(me, call.parameters["id"])
        if (athlete.str("parent_id") != me.id) forbidden("Приглашать может только основной родитель")
        val token = inviteToken()
        val row = invites.add(call.body() + mapOf("athlete_id" to athlete.id, "by" to me.id, "token" to token,
            "expires_at" to Instant.now().plus(7, ChronoUnit.DAYS).toString()))
        call.reply(row + mapOf("link" to "pool://guardian#$token", "url" to "https://club.example/invite/#$token",
            "text" to "Приглашение видеть ${athlete.str("first_name")} в приложении бассейна: https://club.example/invite/#$token"))
    }
    delete("me/guardian-invites/{id}") {
        val me = call.caller(pool)
        val row = invites[call.parameters["id"]!!]?.takeIf { it.str("by") == me.id } ?: notFound("Приглашение не найдено")
        invites.remove(row.id)
        call.ok()
    }
    post("me/guardian-invites/accept") {
        val me = call.caller(pool)
        val token = call.body().need("token")
        val invite = invites.first { it.str("token") == token && !it.bool("used") }
            ?.takeIf { it.str("expires_at")!! > Instant.now().toString() } ?: notFound("Приглашение не найдено или устарело")
        val athlete = athletes[invite.str("athlete_id")!!] ?: notFound("Спортсмен не найден")
        if (athlete.str("parent_id") == me.id) badRequest("Это ваш ребёнок: приглашение — для второго родителя", "same_person")
        athletes.update(athlete.id, mapOf("guardian_ids" to (athlete.strings("guardian_ids") + me.id).distinct()))
        invites.update(invite.id, mapOf("used" to true, "used_by" to me.id))
        pool.notify(invite.str("by")!!, "guardian_joined", "Второй родитель подключён", "${name(me.id)} — ${athlete.str("first_name")}")
        call.reply(obj("ok" to true, "athlete_id" to athlete.id, "athlete_name" to athlete.str("first_name")))
    }
    delete("me/athletes/{id}/guardians/{userId}") {
        val me = call.caller(pool)
        val athlete = pool.athleteFor(me, call.parameters["id"])
        val userId = call.parameters["userId"]!!
        if (athlete.str("parent_id") != me.id && userId != me.id) forbidden()
        athletes.update(athlete.id, mapOf("guardian_ids" to athlete.strings("guardian_ids") - userId))
        call.ok()
    }

    // Photo consent: for one child, or for all of the caller's children when none is named.
    post("photo-consent") {
        val me = call.caller(pool)
        val body = call.body()
        val consent = body["consent"] ?: badRequest("Не указан ответ")
        val targets = body.str("athlete_id")?.let { listOf(pool.athleteFor(me, it)) } ?: pool.athletesOf(me.id)
        targets.forEach { athletes.update(it.id, mapOf("photo_consent" to consent, "photo_consent_at" to now())) }
        pool.clientAudit(me, "photo.consent", if ((consent as? JsonPrimitive)?.content == "true") "Съёмка: разрешили" else "Съёмка: отказались",
            targets.joinToString(", ") { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") })
        call.reply(obj("ok" to true, "consent" to consent, "athletes" to targets.map { it.id }))
    }

    // Media feed: coaches post to a group; parents of its children see it and may hide a post.
    val media = db.table("media")
    fun visible(me: Caller) = media.find { post ->
        me.id !in post.strings("hidden_by") && !post.bool("revoked") &&
            (me.role in OFFICE || pool.athletesOf(me.id).any { post.str("group_id") in it.groupIds() })
    }
    get("media") {
        val me = call.caller(pool)
        val q = call.request.queryParameters
        call.reply(obj("items" to visible(me).filter { p ->
            (q["group_id"] == null || p.str("group_id") == q["group_id"]) && (q["session_id"] == null || p.str("session_id") == q["session_id"])
        }.reversed()))
    }
    post("media") {
        val me = call.staff(pool, "coach", "admin", "owner")
        val body = call.body()
        val group = db.table("groups")[body.need("group_id")] ?: notFound("Группа не найдена")
        val row = media.add(body.without("id") + mapOf("author_id" to me.id, "author_name" to name(me.id)))
        val parents = db.table("athletes").find { group.id in it.groupIds() }.flatMap { listOfNotNull(it.str("parent_id")) + it.strings("guardian_ids") }.distinct()
        parents.forEach { pool.notify(it, "media", "Новые фото и видео", group.str("name").orEmpty(), mapOf("type" to "media", "postId" to row.id)) }
        call.reply(obj("ok" to true, "id" to row.id, "recipients" to parents.size))
    }
    post("media/{id}/hide") {
        val me = call.caller(pool)
        val post = visible(me).firstOrNull { it.id == call.parameters["id"] } ?: notFound("Публикация не найдена")
        media.update(post.id, mapOf("hidden_by" to post.strings("hidden_by") + me.id))
        call.reply(obj("ok" to true, "hidden" to true))
    }
    delete("media/{id}") {
        val me = call.caller(pool)
        val post = media[call.parameters["id"]!!]?.takeIf { it.str("author_id") == me.id || me.role in OFFICE } ?: notFound("Публикация не найдена")
        media.update(post.id, mapOf("revoked" to true))
        call.reply(obj("ok" to true, "revoked" to true))
    }
    get("media/{id}/files/{fileId}") {
        val me = call.caller(pool)
        visible(me).firstOrNull { it.id == call.parameters["id"] } ?: notFound("Публикация не найдена")
        val file = db.table("files")[call.parameters["fileId"]!!] ?: notFound("Файл не найден")
        call.respondBytes(pool.blobs[file.id] ?: ByteArray(0), ContentType.parse(file.str("mime")!!))
    }

    // Public pages, no sign-in: pool info and site announcements.
    get("public/site") {
        call.reply(obj("pool_info" to (db.table("site")["pool_info"] ?: obj()), "groups" to pool.publicGroups()))
    }
    get("public/pool") {
        // A notice's version follows its text, so an edited notice shows again after it was closed.
        call.reply(obj("announcements" to db.table("announcements").find { it.bool("on_site") }.map {
            it + mapOf("version" to (it.str("version") ?: "${it.str("id")}-${(it.str("title") + it.str("text")).hashCode()}"))
        }))
    }
}
