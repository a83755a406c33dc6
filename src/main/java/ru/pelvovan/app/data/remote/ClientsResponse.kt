/*
 * Wrapper for client rows, empty when items is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClientsResponse(val items: List<ClientRow> = emptyList())
