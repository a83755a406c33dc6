/*
 * Reply to account deletion; the optional erase_at string maps to eraseAt and is null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleted(@SerialName("erase_at") val eraseAt: String? = null)
