/*
 * Pairs a list of twin candidates with an optional message that is null by default.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.TwinCandidate

data class TwinsFound(
    val twins: List<TwinCandidate>,
    val message: String? = null,
)
