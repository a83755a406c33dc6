/*
 * Immutable value with an athlete's id and name, plus optional coach, about, session and booking
 * fields.
 */
package ru.pelvovan.app.ui.client

data class CoachWrite(
    val athleteId: String,
    val athleteName: String,
    val coachName: String? = null,
    val about: String? = null,
    val sessionId: String? = null,
    val bookingId: String? = null
)
