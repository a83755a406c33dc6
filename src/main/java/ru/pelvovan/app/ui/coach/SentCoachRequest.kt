package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachSignupCreated

/** A request just sent, for the success dialog: the child's name and the server's answer. */
data class SentCoachRequest(
    val childName: String,
    val created: CoachSignupCreated,
    val resubmitted: Boolean,
)
