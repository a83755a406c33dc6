/*
 * Wraps the blog rubric endpoints as suspend extensions on ApiService, each making one Ktor
 * request and decoding the reply with body(). Rename and restore share one PATCH path and differ
 * only in which BlogRubricPatch field they fill.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Blog rubric endpoints under `blog/rubrics`. */
suspend fun ApiService.blogRubrics(all: Boolean = false): BlogRubricsResponse =
    client.get("blog/rubrics") { if (all) parameter("all", "1") }.body()

suspend fun ApiService.addBlogRubric(title: String): BlogRubricSaved =
    client.post("blog/rubrics") { setBody(BlogRubricTitle(title)) }.body()

suspend fun ApiService.renameBlogRubric(id: String, title: String): BlogRubricSaved =
    client.patch("blog/rubrics/$id") { setBody(BlogRubricPatch(title = title)) }.body()

/**
 * Uses the same PATCH as rename, but sends archiveRestore instead of a title.
 */
suspend fun ApiService.restoreBlogRubric(id: String): BlogRubricSaved =
    client.patch("blog/rubrics/$id") {
        setBody(BlogRubricPatch(archiveRestore = true))
    }.body()

suspend fun ApiService.deleteBlogRubric(id: String): BlogRubricRemoved =
    client.delete("blog/rubrics/$id").body()

/**
 * Sends the rubric ids as one list, and gets back a BlogRubricsResponse, the same type that
 * blogRubrics returns.
 */
suspend fun ApiService.orderBlogRubrics(ids: List<String>): BlogRubricsResponse =
    client.post("blog/rubrics/order") { setBody(BlogRubricOrder(ids)) }.body()

/**
 * A null id becomes an explicit JSON null instead of being left out; for example, null gives
 * JsonNull and "7" gives the string "7".
 */
internal fun rubricIdJson(id: String?): JsonElement =
    if (id == null) JsonNull else JsonPrimitive(id)
