/*
 * Visit list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VisitsResponse(val items: List<Visit> = emptyList())
