package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Подпись сообщений техподдержки. */
const val SUPPORT_SIGNATURE = "Техподдержка"

/** Максимум файлов в одном обращении. */
const val SUPPORT_MAX_FILES = 6

/** История чата техподдержки. */
suspend fun ApiService.supportChat(): SupportPage = client.get("chat/support").body()

/**
 * Создаёт обращение в техподдержку. Одно вложение уходит отдельным полем,
 * несколько — списком.
 */
suspend fun ApiService.supportAsk(text: String, attachmentIds: List<String> = emptyList()): ChatActionResponse =
    client.post("chat/support") {
        // The request shape depends on the attachment count; the list is sent as given, with no
        // check against SUPPORT_MAX_FILES here.
        setBody(
            when (attachmentIds.size) {
                // With no attachments only the question is set, so neither attachment field
                // carries a value.
                0 -> SupportAskRequest(question = text)
                // Exactly one attachment goes in the singular attachmentId field rather than as a
                // one-element list; the list field is used only from two attachments up.
                1 -> SupportAskRequest(question = text, attachmentId = attachmentIds[0])
                else -> SupportAskRequest(question = text, attachmentIds = attachmentIds)
            }
        )
    }.body()

/** Непрочитанные обращения. */
suspend fun ApiService.supportUnread(): SupportUnread = client.get("chat/support/unread").body()

/** Список обращений техподдержки. */
suspend fun ApiService.supportThreads(): SupportThreadList = client.get("chat/support/threads").body()

/** Получатели обращения в техподдержку. */
suspend fun ApiService.supportRecipients(): SupportRecipients = client.get("chat/support/recipients").body()

/** Написать в техподдержку; без запроса уходит пустое тело. */
suspend fun ApiService.supportWrite(request: SupportWriteRequest?): SupportWriteAnswer =
    client.post("chat/support/write") { setBody(request) }.body()

/** Обращения, ожидающие ответа. */
suspend fun ApiService.supportWaiting(): SupportWaiting = client.get("chat/support/waiting").body()

/** Диалог техподдержки с пользователем [clientId]. */
suspend fun ApiService.supportThread(clientId: String): SupportThreadPage =
    client.get("chat/support/$clientId").body()

/** Ответ пользователю [clientId]; пустой список вложений не отправляется. */
suspend fun ApiService.supportReply(
    clientId: String,
    text: String,
    attachmentIds: List<String> = emptyList(),
): ChatActionResponse =
    client.post("chat/support/$clientId") {
        // An empty list becomes null, so attachmentIds is never set to an empty list.
        setBody(SupportReplyRequest(message = text, attachmentIds = attachmentIds.ifEmpty { null }))
    }.body()

/** Меняет статус обращения [clientId]. */
suspend fun ApiService.supportSetStatus(clientId: String, status: String): SupportStatusResponse =
    client.post("chat/support/$clientId/status") { setBody(SupportStatusRequest(status)) }.body()

/** Пересылает обращение [clientId]. */
suspend fun ApiService.supportForward(clientId: String): SupportForwardResponse =
    client.post("chat/support/$clientId/forward").body()
