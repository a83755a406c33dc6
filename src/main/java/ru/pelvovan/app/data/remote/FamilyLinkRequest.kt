/*
 * Body naming one user id, withUserId, to link with.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyLinkRequest(@SerialName("with_user_id") val withUserId: String)
