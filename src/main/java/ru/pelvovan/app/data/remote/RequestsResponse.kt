/*
 * Wraps the list of PoolRequest entries, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RequestsResponse(val items: List<PoolRequest> = emptyList())
