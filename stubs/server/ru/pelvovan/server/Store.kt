// Stand-in for the pool's API server: the in-memory state, seeded from one JSON file.
package ru.pelvovan.server

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Rows of one kind, each a JSON object with an "id"; ids run on from the seed's. With an empty
 *  [prefix] the ids are JSON numbers (1, 2, …), otherwise strings ("u1", "u2", …). */
class Table(private val prefix: String) {
    private val rows = LinkedHashMap<String, JsonObject>()
    private val next = AtomicLong(1)

    @Synchronized fun all(): List<JsonObject> = rows.values.toList()

    @Synchronized operator fun get(id: String): JsonObject? = rows[id]

    fun find(test: (JsonObject) -> Boolean): List<JsonObject> = all().filter(test)

    fun first(test: (JsonObject) -> Boolean): JsonObject? = all().firstOrNull(test)

    /** Stores [row], giving it an id and a creation time when it has none. */
    @Synchronized fun add(row: JsonObject): JsonObject {
        val id = (row["id"] as? JsonPrimitive)?.content ?: "$prefix${next.getAndIncrement()}"
        id.removePrefix(prefix).toLongOrNull()?.let { n -> if (n >= next.get()) next.set(n + 1) }
        val key: Any = if (prefix.isEmpty()) id.toLong() else id
        val stored = row + mapOf("id" to key, "created_at" to (row["created_at"] ?: now()))
        rows[id] = stored
        return stored
    }

    /** Merges [changes] into the row; null when there is no such row. */
    @Synchronized fun update(id: String, changes: Map<String, Any?>): JsonObject? {
        val row = rows[id] ?: return null
        return (row + changes).also { rows[id] = it }
    }

    @Synchronized fun remove(id: String): JsonObject? = rows.remove(id)

    @Synchronized fun removeIf(test: (JsonObject) -> Boolean): Int {
        val gone = rows.filterValues(test).keys.toList()
        gone.forEach(rows::remove)
        return gone.size
    }
}

fun now(): String = Instant.now().toString()

/** All tables by name; a table the seed lacks starts empty on first use. */
class Db(seed: JsonObject) {
    private val tables = HashMap<String, Table>()

    init {
        for ((name, rows) in seed) {
            if (rows !is JsonArray) continue
            rows.forEach { table(name).add(it.jsonObject) }
        }
    }

    @Synchronized fun table(name: String): Table =
        tables.getOrPut(name) { Table(if (name in NUMERIC) "" else name.take(1)) }

    val users get() = table("users")

    companion object {
        /** Tables whose ids the app reads as numbers. */
        private val NUMERIC = setOf("notifications", "messages", "branch")

        fun load(path: String): Db {
            val text = File(path).takeIf { it.isFile }?.readText()
                ?: Db::class.java.getResourceAsStream("/seed.json")?.reader()?.readText()
                ?: error("Seed file not found: $path")
            return Db(json.parseToJsonElement(text).jsonObject)
        }
    }
}
