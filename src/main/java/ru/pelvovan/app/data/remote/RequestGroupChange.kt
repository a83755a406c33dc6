/*
 * Body carrying the target group_id; it is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestGroupChange(@SerialName("group_id") val groupId: String)
