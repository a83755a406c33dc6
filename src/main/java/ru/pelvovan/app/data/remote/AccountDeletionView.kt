/*
 * Says whether the account can be deleted, with optional refusal text and a list of warnings; an
 * empty JSON object decodes as not deletable with no warnings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionView(
    @SerialName("can_delete") val canDelete: Boolean = false,
    val refusal: String? = null,
    val warnings: List<String> = emptyList(),
)
