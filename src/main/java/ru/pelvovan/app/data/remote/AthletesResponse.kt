/*
 * List wrapper for athletes; an absent items key decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AthletesResponse(val items: List<Athlete> = emptyList())
