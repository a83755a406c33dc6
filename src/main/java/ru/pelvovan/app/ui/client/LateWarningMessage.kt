/*
 * Warns the coach that a visit will be late by some minutes and returns the text to show the user.
 * If the visit is marked canceled, that mark is first removed with unwarn, then the late warning
 * is sent. Any makeup credit that this removal revoked is appended to the text.
 */
package ru.pelvovan.app.ui.client

import java.util.Locale
import java.util.concurrent.CancellationException

import ru.pelvovan.app.data.remote.UnwarnResponse
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.data.remote.WarnRequest
import ru.pelvovan.app.data.remote.userMessage

internal class LateWarningMessage(
    private val minutes: Int,
    private val visit: Visit,
    private val model: ClientViewModel,
) {
    suspend operator fun invoke(): String {
        val answer = "Тренер предупреждён: опоздаете на $minutes мин."
        if (visit.status == "canceled") {
            // If unwarn throws, the exception propagates and no late warning is sent.
            val got = model.api.unwarn(visit.bookingId)
            val lost = if (got.makeupRevoked) " Восстановление по справке, вернувшееся за этот пропуск, снова снято с баланса." else ""
            try {
                model.api.warn(visit.bookingId, WarnRequest(category = "late", minutes = minutes))
            } catch (error: CancellationException) {
                // Cancellation is rethrown rather than turned into a user message.
                throw error
            } catch (error: Exception) {
                // The reason's first letter is lowercased and trailing periods are dropped, so it
                // reads mid-sentence.
                val reason = userMessage(error).replaceFirstChar { it.lowercase() }.trimEnd('.')
                // Throws IllegalStateException telling the user the cancel mark was removed but
                // the lateness report failed.
                error("«Не придёт» снято, ребёнок снова записан, а об опоздании сообщить не вышло: $reason.$lost")
            }
            return answer + lost
        }
        // Visits that are not canceled need no unwarn, and failures here propagate unchanged.
        model.api.warn(visit.bookingId, WarnRequest(category = "late", minutes = minutes))
        return answer
    }
}
