/*
 * List of chat branches, empty when the items key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatBranchList(
    val items: List<ChatBranch> = emptyList(),
)
