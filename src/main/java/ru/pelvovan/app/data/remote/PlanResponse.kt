/*
 * Wraps a list of GroupSlot entries; a missing items key decodes as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlanResponse(val items: List<GroupSlot> = emptyList())
