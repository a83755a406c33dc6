/*
 * List of makeup credits, empty when the items key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MakeupCreditsResponse(val items: List<MakeupCredit> = emptyList())
