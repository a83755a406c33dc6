package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Instant

// Absence follow-ups: a coach reports an athlete's absence, lists their own reports,
// resolves a report and fetches the absence flags.

const val ABSENCE_CLOSED = "closed"
const val ABSENCE_TRANSFERRED = "transferred"

const val ABSENCE_WILL_ATTEND = "will_attend"
const val ABSENCE_NEVER = "never"

const val ABSENCE_SEEN = "seen"
const val ABSENCE_NOTE = "note"
const val ABSENCE_STREAK = "streak"

/**
 * Parses an ISO instant; an unparseable stamp yields null instead of throwing.
 */
internal fun instantOrNull(value: String): Instant? =
    runCatching { Instant.parse(value) }.getOrNull()

/**
 * body() throws, not returns null, when the payload doesn't match the return type.
 */
suspend fun ApiService.absenceFlags(): AbsenceFlagsResponse =
    client.get("coach/absence-flags").body()

suspend fun ApiService.reportAbsence(
    athleteId: String,
    note: String?,
): AbsenceReportSent =
    client.post("coach/absence-reports") {
        // A blank note is sent as null.
        setBody(AbsenceReportRequest(athleteId, note?.trim()?.ifEmpty { null }))
    }.body()

suspend fun ApiService.myAbsenceReports(): CoachAbsenceReports =
    client.get("coach/absence-reports").body()

/**
 * Unlike the other calls, this path has no coach/ prefix.
 */
suspend fun ApiService.resolveAbsence(
    requestId: String,
    outcome: String,
    note: String?,
): AbsenceResolved =
    client.post("absence-reports/$requestId/resolve") {
        // As in reportAbsence, the note is trimmed and a whitespace-only note becomes null: "  "
        // sends null, " late " sends "late".
        setBody(AbsenceResolveRequest(outcome, note?.trim()?.ifEmpty { null }))
    }.body()
