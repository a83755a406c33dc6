/*
 * List of MissingRow entries, empty when the items key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MissingResponse(val items: List<MissingRow> = emptyList())
