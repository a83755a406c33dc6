package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

const val POOL_ARTICLE_BLOCKS_MAX = 200
const val POOL_ARTICLE_IMAGES_MAX = 30
const val POOL_MEDIA_MAX = 10

/** Допустимые MIME-типы медиа. */
val POOL_MEDIA_MIMES = setOf("image/jpeg", "image/png", "video/mp4", "video/quicktime")

/**
 * Throws if the response cannot be read as PoolSettingsResponse.
 */
suspend fun ApiService.poolSettings(): PoolSettingsResponse = client.get("pool-settings").body()

/**
 * Each settings section has its own PUT path, and the form is sent wrapped in its body type rather
 * than directly.
 */
suspend fun ApiService.savePoolInfo(value: PoolInfoForm): PoolOk =
    client.put("pool-settings/pool_info") { setBody(PoolInfoBody(value)) }.body()

suspend fun ApiService.savePoolTimeline(value: PoolTimelineForm): PoolOk =
    client.put("pool-settings/pool_timeline") { setBody(PoolTimelineBody(value)) }.body()

// Suspending helpers that send PUT requests to save the pool checklist, rules and water settings.
suspend fun ApiService.savePoolChecklist(value: PoolChecklistForm) = client.put("pool-settings/pool_checklist") { setBody(PoolChecklistBody(value)) }.body<PoolOk>()
suspend fun ApiService.savePoolRules(value: PoolRulesForm) = client.put("pool-settings/pool_rules") { setBody(PoolRulesBody(value)) }.body<PoolOk>()
/**
 * The temperature goes out as the given String, and the reply decodes as PoolWaterResponse rather
 * than PoolOk.
 */
suspend fun ApiService.savePoolWater(tempC: String) = client.put("pool-settings/water") { setBody(PoolWaterBody(tempC)) }.body<PoolWaterResponse>()

suspend fun ApiService.addPoolDirection(body: PoolDirectionRequest): PoolDirectionsResponse = client.post("pool-settings/directions") { setBody(body) }.body()

/**
 * Uses the same request body as add, but PATCHes the existing direction identified by id.
 */
suspend fun ApiService.editPoolDirection(id: String, body: PoolDirectionRequest): PoolDirectionsResponse = client.patch("pool-settings/directions/$id") {
    setBody(body)
}.body()

/** The path as given: the client's default request puts the base URL before it. */
private fun pathUrl(path: String): String = path

// Pool directions
suspend fun ApiService.poolDirections(): PoolDirectionsResponse =
    client.get(pathUrl("pool-settings/directions")).body()
suspend fun ApiService.createPoolDirection(title: String): PoolDirectionsResponse =
    client.post(pathUrl("pool-settings/directions")) {
        // The JSON content type lets Ktor content negotiation choose the serializer for the object
        // given to setBody.
        contentType(ContentType.Application.Json)
        setBody(CreatePoolDirectionRequest(title))
    }.body()
suspend fun ApiService.updatePoolDirection(id: String, title: String): PoolDirectionsResponse =
    client.put(pathUrl("pool-settings/directions/$id")) {
        contentType(ContentType.Application.Json)
        setBody(UpdatePoolDirectionRequest(title))
    }.body()
suspend fun ApiService.deletePoolDirection(id: String): PoolDirectionsResponse =
    client.delete("pool-settings/directions/$id").body()
/**
 * Ids are sent in list order, with duplicates and empty lists passed through unchanged.
 */
suspend fun ApiService.orderPoolDirections(ids: List<String>): PoolDirectionsResponse =
    client.post("pool-settings/directions/order") {
        setBody(PoolDirectionOrder(ids))
    }.body()

// Blog articles
suspend fun ApiService.poolArticles(): PoolArticlesResponse =
    client.get("blog/articles").body()

// Paths are relative; the client's default request supplies the base URL.

suspend fun ApiService.poolArticle(id: String): PoolArticle =
    client.get("blog/articles/$id").body()

/**
 * The result is decoded from the server's response, not copied from the request.
 */
suspend fun ApiService.addPoolArticle(body: PoolArticleRequest): PoolArticleSaved =
    client.post("blog/articles") {
        // Serialization and content type come from the client's setup; none is set here.
        setBody(body)
    }.body()

// ApiService extension functions for pool blog articles. Each one sends a request through the
// service's client and decodes the typed response body.

suspend fun ApiService.savePoolArticle(id: String, body: PoolArticleRequest): PoolArticleSaved =
    client.put("blog/articles/$id") { setBody(body) }.body()

/**
 * The id is placed straight into the path, so it must not contain a slash.
 */
suspend fun ApiService.deletePoolArticle(id: String): PoolOk =
    client.delete("blog/articles/$id").body()

/**
 * The whole list goes in one PoolArticleOrder body, so its order is what gets posted; an empty
 * list is still sent.
 */
suspend fun ApiService.orderPoolArticles(ids: List<String>): PoolArticlesResponse =
    client.post("blog/articles/order") { setBody(PoolArticleOrder(ids)) }.body()

/**
 * A missing price becomes an explicit JSON null rather than being left out, so the key stays
 * present.
 */
fun priceJson(value: Double?): JsonElement =
    value?.let { JsonPrimitive(it) } ?: JsonNull

suspend fun ApiService.poolPrices(): PoolPricesResponse = client.get("pool-settings/prices").body()

/**
 * The year is sent in the path, not in the body.
 */
suspend fun ApiService.savePoolPrices(year: Int, body: PoolPricesRequest): PoolPricesResponse =
    client.put("pool-settings/prices/$year") { setBody(body) }.body()

suspend fun ApiService.poolCoaches(): PoolCoachesResponse = client.get("pool-settings/coaches").body()

/** Creates or updates a pool coach profile. */
suspend fun ApiService.savePoolCoach(userId: String, data: CoachProfileData): PoolOk =
    client.put("pool-settings/coaches/$userId") {
        // The profile data is wrapped in CoachProfileRequest; the bare data object is never sent.
        setBody(CoachProfileRequest(data))
    }.body()

/** Saves a coach's personal data. */
suspend fun ApiService.savePoolCoachPersonal(userId: String, body: CoachPersonalRequest): CoachPersonalSaved =
    client.put("pool-settings/coaches/$userId/personal") {
        // The request body is sent as given, with no wrapping.
        setBody(body)
    }.body()

// These functions approve or reject coach profile requests and load the pool closures,
// each sending a request through the API service's HTTP client and reading the reply.
suspend fun ApiService.approveCoachProfile(requestId: String, body: PoolCoachDecision): PoolOk =
    client.request { method = HttpMethod.Post; url("pool-settings/coach-requests/$requestId/approve"); setBody(body) }.body()

/**
 * Unlike approve, reject builds the PoolCoachDecision itself, setting only adminNote, so both
 * endpoints receive the same body type; a null note is passed through unchanged.
 */
suspend fun ApiService.rejectCoachProfile(requestId: String, note: String?): PoolOk =
    client.request { method = HttpMethod.Post; url("pool-settings/coach-requests/$requestId/reject"); setBody(PoolCoachDecision(adminNote = note)) }.body()

/**
 * A GET with no body; the reply is decoded straight into PoolClosuresResponse.
 */
suspend fun ApiService.poolClosures(): PoolClosuresResponse = client.request { url("pool-settings/closures"); method = HttpMethod.Get }.body()

/** Превью эффекта закрытия (без записи). */
suspend fun ApiService.previewPoolClosure(body: PoolClosureRequest): PoolClosurePreview =
    client.post("pool-settings/closures/preview") { setBody(body) }.body()

/** Закрыть бассейн; возвращает id записи для отмены. */
suspend fun ApiService.closePool(body: PoolClosureRequest): PoolClosureCreated =
    client.post("pool-settings/closures") { setBody(body) }.body()

/** Отменить закрытие. */
suspend fun ApiService.reopenPool(closureId: String): PoolOk =
    client.delete("pool-settings/closures/$closureId").body()
