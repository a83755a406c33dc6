/*
 * Reply with a group's Session list, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupSessionsResponse(val sessions: List<Session> = emptyList())
