package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody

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
