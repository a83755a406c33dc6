/*
 * Request that marks call-list rows as handled: a kind plus ids sent as athlete_ids, both
 * required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttentionHandledRequest(val kind: String, @SerialName("athlete_ids") val athleteIds: List<String>)
