/*
 * Same fields as Nomination: code and title are required, icon and rule optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NominationForm(
    val code: String,
    val title: String,
    val icon: String? = null,
    val rule: String? = null,
)
