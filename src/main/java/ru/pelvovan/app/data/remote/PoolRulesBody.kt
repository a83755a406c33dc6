/*
 * Wraps the rules form under a value key for sending.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolRulesBody(
    val value: PoolRulesForm,
)
