/*
 * Media helpers on ApiService: checks run on the client before upload, plus HTTP calls for media
 * posts, attachment files and photo consent. mediaIsPhoto decides the kind, and mediaSizeRefusal
 * uses that kind to pick a limit and build a refusal text with mediaSizeText. Attachments are
 * reached in two ways: mediaFileBytes downloads the whole body, while mediaFileSource sends a
 * one-byte probe and gives a player the URL, the authorization header and the mime.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import ru.pelvovan.app.PickedFile

/**
 * The limits are in binary megabytes, so the photo limit is 10,485,760 bytes.
 */
const val MEDIA_PHOTO_BYTES = 10L * 1024 * 1024
const val MEDIA_VIDEO_BYTES = 50L * 1024 * 1024

const val MEDIA_SIZE_NOTE = "Фото до 10 МБ, видео до 50 МБ (около минуты)"

/** Размер для людей: ≥1 MB — с десятыми, иначе целыми KB. */
fun mediaSizeText(bytes: Long): String =
    if (bytes < 1_048_576) "${maxOf(1, (bytes + 512) / 1024)} КБ"
    else "${(bytes * 10 + 524_288) / 1_048_576 / 10},${(bytes * 10 + 524_288) / 1_048_576 % 10} МБ"

/** Без явного MIME решает расширение: mp4/mov — видео, остальное — фото. */
private val MEDIA_VIDEO_EXT = setOf("mp4", "mov")

/**
 * The MIME prefix wins over the extension. A "clip.MOV" file sent as application/octet-stream
 * lowercases to "mov" and counts as video, and a name with no dot gives "" and counts as photo.
 */
fun mediaIsPhoto(file: PickedFile): Boolean = when {
    file.mime.startsWith("image/") -> true
    file.mime.startsWith("video/") -> false
    else -> file.name.substringAfterLast('.', "").lowercase() !in MEDIA_VIDEO_EXT
}

/** Причина отказа файлу до отправки, либо null. */
fun mediaSizeRefusal(file: PickedFile): String? {
    val isPhoto = mediaIsPhoto(file)
    val limit = if (isPhoto) MEDIA_PHOTO_BYTES else MEDIA_VIDEO_BYTES
    val size = file.bytes.size.toLong()
    // The check is inclusive, so a photo of exactly 10,485,760 bytes passes.
    if (size <= limit) return null
    val name = file.name.ifBlank { "файл" }
    // These numbers are written by hand and must be kept in step with the two byte limits.
    val kind = if (isPhoto) "10" else "50"
    // Example: 15,728,640 bytes gives (157,286,400 + 524,288) / 1,048,576 = 150, which is shown as
    // "15,0 МБ".
    return "«$name» — ${mediaSizeText(size)}, это больше $kind МБ. Такой файл не отправить."
}

/** В одном сообщении не больше стольких файлов. */
const val MEDIA_MAX_FILES = 5

/** Тайм-аут загрузки и скачивания медиа — 10 минут. */
const val MEDIA_UPLOAD_TIMEOUT_MS = 10 * 60_000L

/** kind загрузки медиа-файлов. */
const val MEDIA_FILE_KIND = "coach_media"

/**
 * The count in this text must match MEDIA_MAX_FILES.
 */
const val MEDIA_TOO_MANY = "Больше 5 файлов в одно сообщение не помещается — остальное отправьте вторым."

suspend fun ApiService.mediaList(groupId: String? = null, sessionId: String? = null): MediaList =
    client.get("media") {
        // Null filters are left out of the query rather than sent empty.
        groupId?.let { parameter("group_id", it) }
        sessionId?.let { parameter("session_id", it) }
    }.body()

/** Загрузка медиа-файла с длинным тайм-аутом. */
suspend fun ApiService.uploadMediaFile(file: PickedFile): UploadedFile =
    uploadFile(file, MEDIA_FILE_KIND, MEDIA_UPLOAD_TIMEOUT_MS)

suspend fun ApiService.createMedia(body: MediaCreateRequest): MediaCreated =
    client.post("media") { setBody(body) }.body()

suspend fun ApiService.revokeMedia(id: String): MediaRevoked =
    client.delete("media/$id").body()

/**
 * The body is an empty JSON object, not an empty body.
 */
suspend fun ApiService.hideMedia(id: String): MediaHidden =
    client.post("media/$id/hide") { setBody("{}") }.body()

/** Байты файла вложения и его mime. */
suspend fun ApiService.mediaFileBytes(
    postId: String,
    attachmentId: String,
): Pair<ByteArray, String> {
    val response = client.get("media/$postId/files/$attachmentId") {
        timeout { requestTimeoutMillis = MEDIA_UPLOAD_TIMEOUT_MS }
    }
    // Content-Type parameters such as charset are stripped below, leaving the bare mime.
    val mime = response.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
    return response.body<ByteArray>() to mime.substringBefore(';').trim()
}

/**
 * Источник вложения для плеера: URL файла и заголовок авторизации. Mime берётся
 * из ответа на Range-запрос первого байта.
 */
suspend fun ApiService.mediaFileSource(postId: String, attachmentId: String): MediaFileSource {
    val response = client.get("media/$postId/files/$attachmentId") {
        // The first-byte range keeps the probe small, since only its headers and request are used.
        header(HttpHeaders.Range, "bytes=0-0")
    }
    // The header is taken from the request actually sent, so the player can repeat it. If there is
    // none, the map is empty.
    val authorization = response.request.headers[HttpHeaders.Authorization]
    val mime = response.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
    return MediaFileSource(
        response.request.url.toString(),
        authorization?.let { mapOf(HttpHeaders.Authorization to it) }.orEmpty(),
        mime.substringBefore(';').trim(),
    )
}

suspend fun ApiService.groupPhotoConsent(groupId: String): GroupPhotoConsent =
    client.get("groups/$groupId/photo-consent").body()

suspend fun ApiService.answerPhotoConsent(consent: Boolean, athleteId: String? = null): PhotoConsentAnswer =
    client.post("photo-consent") { setBody(PhotoConsentRequest(consent, athleteId)) }.body()

suspend fun ApiService.photoConsentList(state: String): PhotoConsentPage =
    client.get("photo-consent") { parameter("state", state) }.body()
