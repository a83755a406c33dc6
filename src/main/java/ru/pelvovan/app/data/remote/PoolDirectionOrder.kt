/*
 * Direction ids in the order to store; list position is the order sent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolDirectionOrder(
    val ids: List<String>,
)
