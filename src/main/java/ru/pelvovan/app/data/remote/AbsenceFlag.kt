package ru.pelvovan.app.data.remote

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.core.design.poolDate

/**
 * A flagged athlete with the state of the alert about them.
 *
 * `report` is an alert that is still open.
 * `handled` is the handled row for the alert, if there is one.
 * `last_answer` is the last answer given to the alert, if one came; its
 * `outcome` can be `note` or `seen`.
 */
@Serializable
data class AbsenceFlag(
    @SerialName("athlete_id") val athleteId: String,
    val name: String = "",
    /** Every group the athlete attends. */
    val groups: List<AbsenceGroupRef> = emptyList(),
    /** Kind of the flag, e.g. "streak"; null when there is nothing to report. */
    val kind: String? = null,
    val missed: Int = 0,
    val lessons: Int = 0,
    val since: String? = null,
    @SerialName("last_attended") val lastAttended: String? = null,
    // Free text reason, null if none was given.
    val reason: String? = null,
    val report: AbsencePending? = null,
    val handled: AbsenceHandled? = null,
    @SerialName("last_answer") val lastAnswer: AbsenceAnswer? = null,
) {
    /**
     * The last answer is a `note` or `seen` given on or after the start of the
     * current opening: the last attendance for a streak, [since] otherwise.
     * Without a known start the answer counts as current.
     */
    private val noteAnsweredThisTime: Boolean get() {
        val a = lastAnswer ?: return false
        if (a.outcome != "note" && a.outcome != "seen") return false
        // An answer without a readable time never counts as this time's answer.
        val pool = a.at?.let { poolDate(it) } ?: return false
        val opening = (if (kind == "streak") lastAttended else since) ?: return true
        // Compared as strings: take(10) keeps the first ten characters, the date part of a
        // timestamp, so this orders correctly only when both are year-first, zero-padded dates.
        return pool >= opening.take(10)
    }

    /**
     * The alert was handled more than a minute after the last answer. With no
     * answer, or no readable answer time, a handled alert counts as handled
     * after it; with no readable handled time it does not.
     */
    val handledAfterAnswer: Boolean get() {
        val h = handled ?: return false
        val a = lastAnswer ?: return true
        val answered = a.at?.let { instantOrNull(it) } ?: return true
        val handledAt = h.at?.let { instantOrNull(it) } ?: return false
        // Strictly more than a minute, so handling 40 seconds after the answer does not count as
        // after it.
        return handledAt > answered + 1.toDuration(DurationUnit.MINUTES)
    }

    /** Whether the last answer applies to the alert that is open now. */
    val answerIsCurrent: Boolean get() {
        val a = lastAnswer ?: return false
        // An open report or later handling means the answer belongs to an earlier alert.
        if (report != null || handledAfterAnswer) return false
        // Other outcomes count only once a handled row exists.
        return if (a.outcome == "note" || a.outcome == "seen") noteAnsweredThisTime
        else handled != null
    }

    // Flagged, with no open report, no handled row and no note answered this time.
    val needsReport: Boolean get() =
        kind != null && report == null && handled == null && !noteAnsweredThisTime
}
