/*
 * Busy-slot reply that pairs a message with its details; both keys are required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaBusyAsk(
    val message: String,
    val details: SaunaBusyDetails,
)
