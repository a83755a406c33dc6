/*
 * Sessions offered for a makeup, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MakeupSlotsResponse(val items: List<Session> = emptyList())
