/*
 * Reply listing Group entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(val items: List<Group> = emptyList())
