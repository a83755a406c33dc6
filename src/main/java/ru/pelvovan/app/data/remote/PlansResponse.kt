/*
 * Wraps the list of PlanItem entries; items defaults to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(val items: List<PlanItem> = emptyList())
