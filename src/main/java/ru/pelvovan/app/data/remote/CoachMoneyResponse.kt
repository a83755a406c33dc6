/*
 * Deserializes a list of CoachMoney items, defaulting to empty when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachMoneyResponse(val items: List<CoachMoney> = emptyList())
