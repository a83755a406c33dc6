/*
 * Result of sending one mark: server response, refusal with reason, or queued.
 */
package ru.pelvovan.app.data.local

import ru.pelvovan.app.data.remote.MarkResponse

/** Исход отправки одной отметки. */
sealed interface MarkOutcome {
    data class Sent(val response: MarkResponse) : MarkOutcome
    data class Refused(val why: String) : MarkOutcome
    data object Queued : MarkOutcome
}
