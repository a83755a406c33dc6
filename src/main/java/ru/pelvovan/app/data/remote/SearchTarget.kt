/*
 * Where a search hit leads. Every field is optional, so an empty JSON object decodes to the same
 * empty target that SearchHit uses as its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchTarget(
    val part: String? = null,
    val kind: String? = null,
    val id: String? = null,
    val tab: String? = null,
    val q: String? = null,
    val action: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("athlete_ids") val athleteIds: List<String> = emptyList(),
    val guest: Boolean = false,
    val about: String? = null,
    val name: String? = null,
)
