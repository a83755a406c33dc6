/*
 * Account name and phone; name is nullable, phone defaults to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReleasedAccount(
    val name: String? = null,
    val phone: String = "",
)
