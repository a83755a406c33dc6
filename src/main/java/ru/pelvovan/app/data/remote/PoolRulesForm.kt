/*
 * Rules as sent; media is a list of strings, not objects.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolRulesForm(
    val items: List<PoolRule>,
    val media: List<String>,
)
