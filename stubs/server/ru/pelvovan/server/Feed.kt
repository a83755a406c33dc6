// Stand-in for the pool's API server: notifications, push devices and uploaded files.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonObject

/** Adds a notification to [userId]'s feed. */
fun Pool.notify(
    userId: String,
    type: String,
    title: String,
    body: String = "",
    data: Map<String, String> = emptyMap(),
    attachmentId: String? = null,
): JsonObject = db.table("notifications").add(
    obj("user_id" to userId, "type" to type, "title" to title, "body" to body, "data" to data,
        "attachment_id" to attachmentId, "read_at" to null),
)

/** Staff users who hold any of [roles]. */
fun Pool.usersWith(vararg roles: String): List<JsonObject> =
    db.users.find { u -> !u.bool("deleted") && u.roles().any { it in roles } }

fun Route.feedRoutes(pool: Pool) {
    val feed = pool.db.table("notifications")
    fun mine(userId: String) = feed.find { it.str("user_id") == userId }.reversed()
    fun markRead(rows: List<JsonObject>) =
        rows.filter { it["read_at"].isNullish() }.forEach { feed.update(it.id, mapOf("read_at" to now())) }

    get("notifications") {
        val me = call.caller(pool)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 30
        val items = mine(me.id)
        call.reply(obj("items" to items.take(limit), "unread" to items.count { it["read_at"].isNullish() }))
    }
    get("notifications/unread-count") {
        val me = call.caller(pool)
        call.reply(obj("count" to mine(me.id).count { it["read_at"].isNullish() }))
    }
    for (path in listOf("notifications/read", "notifications/read-all")) post(path) {
        markRead(mine(call.caller(pool).id))
        call.ok()
    }
    post("notifications/{id}/read") {
        val me = call.caller(pool)
        markRead(mine(me.id).filter { it.id == call.parameters["id"] })
        call.ok()
    }
    delete("notifications/{id}") {
        val me = call.caller(pool)
        val row = feed[call.parameters["id"]!!]?.takeIf { it.str("user_id") == me.id } ?: notFound()
        feed.remove(row.id)
        call.ok()
    }
    post("notifications/clear") {
        val me = call.caller(pool)
        val all = call.body().bool("all")
        val removed = feed.removeIf { it.str("user_id") == me.id && (all || !it["read_at"].isNullish()) }
        call.reply(obj("ok" to true, "removed" to removed))
    }
    // Push devices: stored per user, removed by token.
    val devices = pool.db.table("devices")
    for (path in listOf("notifications/devices", "notifications/device-token")) post(path) {
        val me = call.caller(pool)
        val body = call.body()
        val token = body.str("token") ?: body.need("fcm_token")
        devices.removeIf { it.str("token") == token }
        devices.add(body + mapOf("token" to token, "user_id" to me.id))
        call.ok()
    }
    post("notifications/devices/remove") {
        val token = call.body().need("token")
        devices.removeIf { it.str("token") == token }
        call.ok()
    }

    // Files: any signed-in user uploads and reads; the bytes stay in memory.
    val files = pool.db.table("files")
    post("files") {
        val me = call.caller(pool)
        var kind = "other"
        var upload: Triple<String, String, ByteArray>? = null
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> if (part.name == "kind") kind = part.value
                is PartData.FileItem -> upload = Triple(
                    part.originalFileName ?: "file",
                    part.contentType?.toString() ?: "application/octet-stream",
                    part.provider().readRemaining().readByteArray(),
                )
                else -> Unit
            }
            part.dispose()
        }
        val (name, mime, bytes) = upload ?: badRequest("Файл не получен")
        val row = files.add(obj("name" to name, "mime" to mime, "size" to bytes.size, "kind" to kind, "owner_id" to me.id))
        pool.blobs[row.id] = bytes
        call.reply(row)
    }
    get("files/{id}") {
        call.caller(pool)
        val row = files[call.parameters["id"]!!] ?: notFound("Файл не найден")
        call.respondBytes(pool.blobs[row.id] ?: ByteArray(0), ContentType.parse(row.str("mime")!!))
    }
}
