/*
 * New client form. Birth year, the child's last and first name, and the parent phone are required.
 * Parent names, group, comment and child are optional, and consent defaults to false unless the
 * caller sets it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewClientRequest(
    @SerialName("birth_year") val birthYear: Int,
    @SerialName("child_last") val childLast: String,
    @SerialName("child_first") val childFirst: String,
    @SerialName("parent_phone") val parentPhone: String,
    @SerialName("parent_last") val parentLast: String? = null,
    @SerialName("parent_first") val parentFirst: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val consent: Boolean = false,
    val comment: String? = null,
    val child: String? = null,
)
