/*
 * Broadcast body: athlete ids sent as athlete_ids and the message text, both required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BroadcastRequest(@SerialName("athlete_ids") val athleteIds: List<String>, val text: String)
