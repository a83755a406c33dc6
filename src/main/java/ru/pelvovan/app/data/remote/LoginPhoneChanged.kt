/*
 * Result of a login phone change: the new phone and an optional released account.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginPhoneChanged(
    val phone: String = "",
    val released: ReleasedAccount? = null,
)
